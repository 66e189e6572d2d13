/*
 * Turns a Spring Data Sort into an SQL ORDER BY fragment using a statement's result maps. It walks
 * each result map, recursing into nested ones with a dotted property prefix, and records the
 * column for every property the Sort names. It then joins those columns with their directions in
 * the Sort's own order.
 */
package de.garrinor.persistence.repositories.mybatis;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;

public class SortHelper {

    public static String generateOrderByClause(Sort sort, MappedStatement ms) {
	String orderBy = "";

	// suche alle sort-informationen raus
	HashMap<Order, String> foundSortEntries = new HashMap<Order, String>();

	if (sort != null && ms != null) {

	    for (ResultMap rm : ms.getResultMaps()) {
		// orderBy is still empty here, so it serves as the empty starting prefix.
		generateOrderByClauseFromResultMap(sort, ms, rm, orderBy, foundSortEntries);
	    }

	    // gehe durch die sort objekte und suche die passenden mybatis columns
	    // raus

	    for (Order s : sort) {
		// Sort properties with no mapped column are skipped: with columns n and c mapped, orders
		// on name ASC and address.city DESC give "n ASC, c DESC".
		if (foundSortEntries.get(s) != null) {
		    if (!StringUtils.isEmpty(orderBy)) {
			orderBy += ", ";
		    }
		    orderBy += foundSortEntries.get(s) + " " + s.getDirection().toString();
		}
	    }
	}
	return orderBy;
    }

    public static void generateOrderByClauseFromResultMap(Sort sort, MappedStatement ms, ResultMap rm, String propertyPrefix, HashMap<Order, String> foundSortEntries) {

	for (ResultMapping resultMapping : rm.getResultMappings()) {

	    if (StringUtils.isNotEmpty(resultMapping.getNestedResultMapId())) {
		// A nested map for property address turns its city mapping into the sort key address.city.
		generateOrderByClauseFromResultMap(sort, ms, ms.getConfiguration().getResultMap(resultMapping.getNestedResultMapId()), propertyPrefix + resultMapping.getProperty() + ".",
			foundSortEntries);
	    } else {
		// hole property und column

		if (StringUtils.isNotEmpty(resultMapping.getProperty()) && StringUtils.isNotEmpty(resultMapping.getColumn())) {
		    Order order = sort.getOrderFor(propertyPrefix + resultMapping.getProperty());
		    if (order != null) {
			foundSortEntries.put(order, resultMapping.getColumn());
		    }
		}
	    }
	}
    }
}
