/*
 * Expands a collection held by a parent row into child rows without any REST call. The fragment's
 * nested list expression is evaluated against the parent row with the global script parameters.
 * Each element becomes a JsonDataRow carrying the fragment's reference parameters and the parent
 * row, and is handed to the callback in collection order. A null result is only logged, and an
 * undefined expression does nothing.
 */
package de.garrinor.core.exporter.generator.rest;

import de.garrinor.core.exporter.generator.AbstractDataRow;
import de.garrinor.core.exporter.generator.DataRow;
import de.garrinor.core.exporter.generator.DataRowProviderCallbackHandler;
import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerService;
import de.garrinor.domain.data.xml.exporter.Fragment;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NestedListIterator {

	private static final Logger log = LoggerFactory.getLogger(NestedListIterator.class);

	private XmlTypeObjectTransformerService typeTransformer;

	public NestedListIterator(XmlTypeObjectTransformerService typeTransformer) {
		this.typeTransformer = typeTransformer;
	}

	public boolean isNestedListDefined(Fragment fragment) {
		return StringUtils.isNotEmpty(fragment.getNestedListExpression());
	}

	public void iterateList(Fragment fragment, DataRow parentDataRow, Map<String, Object> globalScriptParams,
			DataRowProviderCallbackHandler callBackHandler) {
		if (isNestedListDefined(fragment)) {
			// The parent must be an AbstractDataRow and the expression must yield a Collection, or
			// these casts throw ClassCastException.
			AbstractDataRow row = (AbstractDataRow) parentDataRow;
			Collection<Object> coll = (Collection<Object>) row.getObjectByExpression(fragment.getNestedListExpression(),
					globalScriptParams);
			if (coll != null) {
				log.debug("Processing NestedList for baseElement: " + fragment.getBaseElement());
				for (Object object : coll) {
					callBackHandler.handleRow(new JsonDataRow(object, fragment.getReferenceParameters(), parentDataRow,
							typeTransformer));
				}
			} else {
				log.debug("NestedList is null for baseElement: " + fragment.getBaseElement());
			}
		}
	}
}
