/*
 * Describes one part of the output: a base element, the statement that supplies its rows, and the
 * mappings and reference parameters applied to each row. processedStatement and processedParams
 * hold a prepared form of the statement, and an optional entity data source can replace the plain
 * statement.
 */
package de.garrinor.domain.data.xml.exporter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class Fragment {

	private String baseElement;
	private StatementType statement;
	private String processedStatement = null;
	private Map<String, Object> processedParams;
	private List<Mapping> mappings = new ArrayList<>();
	private List<ReferenceParameter> referenceParameters = new ArrayList<>();
	private List<String> usedQueryParameters;
	private boolean containerElement;
	private String nestedListExpression;

	private CubaDatasource cubaDatasource;

	/**
	 * A blank or null name is ignored, so an earlier value stays. Otherwise surrounding whitespace
	 * is removed, for example " order " becomes "order".
	 */
	public void setBaseElement(String baseElement) {
		if (StringUtils.isNotBlank(baseElement)) {
			this.baseElement = baseElement.trim();
		}
	}

	@Override
	public String toString() {
		return MessageFormat.format("Fragment [baseElement={0}, statement={1}, mappings={2}, referenceParameters={3}, containerElement={4},statement={5},nestedListExpression={6}]", baseElement, statement, mappings, referenceParameters, containerElement, statement, nestedListExpression); //$NON-NLS-1$

	}

}
