/*
 * Wraps a statement text with a flag for extended processing, an optional view name and a flag for
 * including deleted entities. The fields are fixed after construction.
 */
package de.garrinor.domain.data.xml.exporter;

import org.apache.commons.lang.StringUtils;

import lombok.Getter;

@Getter
public class StatementType {

	private String statement;
	private boolean allowExtendedStatementProcessing = false;
	private String viewName;
	private boolean queryDeletedEntities;

	/**
	 * A blank or null statement leaves the field null. Otherwise the text is trimmed, for example
	 * "  select 1 " becomes "select 1".
	 */
	public StatementType(String statement, boolean allowExtendedStatementProcessing, String viewName, boolean queryDeletedEntities) {
		super();
		if (StringUtils.isNotBlank(statement)) {
			this.statement = statement.trim();
		}
		this.allowExtendedStatementProcessing =   allowExtendedStatementProcessing;
		this.viewName = viewName;
		this.queryDeletedEntities = queryDeletedEntities;
	}

	/**
	 * viewName and queryDeletedEntities are not part of this text.
	 */
	@Override
	public String toString() {
		return "StatementType [statement=" + statement + ", allowExtendedStatementProcessing=" + allowExtendedStatementProcessing + "]"; //$NON-NLS-1$ //$NON-NLS-2$

	}

}
