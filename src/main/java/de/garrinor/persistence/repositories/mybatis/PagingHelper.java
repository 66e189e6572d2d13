/*
 * Connects Spring Data paging with MyBatis. One method puts paging parameters into a mapper
 * parameter map, and the other builds a Page from the result list.
 */
package de.garrinor.persistence.repositories.mybatis;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class PagingHelper {
	
	public static void convertPageRequestToMyBatis(Map<String, Object> targetMap, Pageable pageable) {
		// A null pageable leaves the map untouched, so pagingEnabled stays unset.
		if (pageable != null) {
			targetMap.put("pagingEnabled", true);
			targetMap.put("pagesize", pageable.getPageSize());
			targetMap.put("offset", pageable.getOffset());
		}
	}
	
	public static <E> Page<E> createPageResult(List<E> resultList, Pageable pageable) {	    
	    
	    // The total defaults to the list size, and a MaxRowCountArrayList supplies its ROW_COUNT
	    // value instead: 20 rows with a count of 345 give a page of 20 out of 345.
	    int maxRowCount = resultList.size();
	    
	    if(resultList != null && resultList instanceof MaxRowCountArrayList<?>) {
		maxRowCount = ((MaxRowCountArrayList<E>)resultList).getMaxRowCount();
	    }
	    
		return new PageImpl<E>(resultList, pageable, maxRowCount);
	}

}
