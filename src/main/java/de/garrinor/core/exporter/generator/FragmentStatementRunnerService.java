/*
 * Contract for running a fragment's statement for a parent row with global script params, passing
 * resulting rows to the callback handler; cleanUpResources releases held resources.
 */
package de.garrinor.core.exporter.generator;

import de.garrinor.domain.data.xml.exporter.Fragment;

import java.util.Map;

public interface FragmentStatementRunnerService {

	void executeFragmentStatement (
			Fragment fragment,
			DataRow parentDataRow,
			Map<String, Object> globalScriptParams,
			DataRowProviderCallbackHandler callbackHandler) throws ExtendedStatementPreprocessorException;

	/** Cleanup resources (connections, file handles etc.)
	 */

	void cleanUpResources ();
}
