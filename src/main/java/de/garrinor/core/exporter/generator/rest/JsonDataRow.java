/*
 * Wraps one JSON object, parsed into a Map, as a data row for the XML exporter. A value is looked
 * up by key, or by evaluating a custom expression against the raw row and the evaluated reference
 * parameters. Non-null results are turned into XML text by the shared type transformer; null stays
 * null. Rows of type DeletedEntityRowHashMap answer only for the key names they accept.
 */
package de.garrinor.core.exporter.generator.rest;

import de.garrinor.core.exporter.generator.AbstractDataRow;
import de.garrinor.core.exporter.generator.DataRow;
import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerService;
import de.garrinor.core.exporter.generator.rest.deleted.DeletedEntityRowHashMap;
import de.garrinor.domain.data.xml.exporter.ConversionHint;
import de.garrinor.domain.data.xml.exporter.ReferenceParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonDataRow extends AbstractDataRow implements DataRow {

	private XmlTypeObjectTransformerService typeTransformer;

	/**
	 * True for rows from deleted-entities processing; the runner then skips all child fragments of
	 * such a row.
	 */
	public Boolean getIsDeletedRow() {
		return row instanceof DeletedEntityRowHashMap;
	}

	public JsonDataRow(Object row, List<ReferenceParameter> referenceParameterDefinitions, DataRow parentDataRow,
			XmlTypeObjectTransformerService typeTransformer) {
		super(row, referenceParameterDefinitions, parentDataRow);
		this.typeTransformer = typeTransformer;
	}

	@Override
	public String getXmlCompatibleData(String name, String customValueExpression, ConversionHint conversionHint) {
		Object value = null;

		if (StringUtils.isNotEmpty(customValueExpression)) {
			Map<String, Object> expressionValues = new HashMap<>();
			expressionValues.put("row", row);
			expressionValues.put("evaluatedReferenceParameterValues", evaluatedReferenceParameterValues);
			value = getObjectByExpression(customValueExpression, expressionValues);
		} else {
			value = getObject(name);
		}

		return value != null ? typeTransformer.transformToXmlType(value, conversionHint) : null;
	}

	@Override
	protected Object getObject(String name) {
		// A name the deleted-row map rejects reads as null without looking into the map.
		if (getIsDeletedRow() && !((DeletedEntityRowHashMap) row).isValidKeyName(name)) {
			return null;
		}

		// The row must be a Map, or this cast throws ClassCastException.
		return ((Map<String, Object>) row).get(name);
	}
}
