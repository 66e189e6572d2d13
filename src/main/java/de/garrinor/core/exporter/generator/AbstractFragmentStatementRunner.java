/*
 * Base for statement runners that prepare a fragment's statement once and cache it on the
 * fragment. Work is done only while no processed statement is cached. It runs the preprocessor
 * only if the statement allows extended processing, then trims the result. The return value tells
 * whether processing happened on this call.
 */
package de.garrinor.core.exporter.generator;

import de.garrinor.domain.data.xml.exporter.Fragment;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractFragmentStatementRunner implements
		FragmentStatementRunnerService {

	/**
	 * It is not assigned here, so it must be set before a fragment that allows extended processing
	 * reaches preProcessStatement.
	 */
	protected ExtendedStatementPreprocessor extendedStatementPreprocessor;


	protected boolean preProcessStatement(String statement, Fragment fragment,
			Map<String, Object> globalScriptParams) {
		boolean statementProcessed = false;
		// trimToNull turns a blank result into null, so a statement made only of whitespace stays
		// uncached and is processed again on the next call.
		if (StringUtils.isEmpty(fragment.getProcessedStatement())) {
			String processedStatement = statement;
			processedStatement = (fragment.getStatement().isAllowExtendedStatementProcessing()) ? extendedStatementPreprocessor
					.preprocess(processedStatement, globalScriptParams)
					: processedStatement;
			// remove leading and trailing spaces and line breaks
			processedStatement = StringUtils.trimToNull(processedStatement);
			// cache result for future use
			fragment.setProcessedStatement(processedStatement);
			statementProcessed = true;
		}
		return statementProcessed;
	}

}
