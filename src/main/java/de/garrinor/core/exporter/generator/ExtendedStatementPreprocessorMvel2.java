/*
 * Expands a statement as an MVEL template. It compiles baseStatement on every call, runs it with
 * params as variables and returns the text. Any compile or runtime exception is wrapped with the
 * cause's message appended.
 */
package de.garrinor.core.exporter.generator;

import java.util.Map;

import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

public class ExtendedStatementPreprocessorMvel2 implements ExtendedStatementPreprocessor {

	public String preprocess (String baseStatement, Map<String, Object> params) throws ExtendedStatementPreprocessorException {
		try {
			CompiledTemplate compTemplate = TemplateCompiler.compileTemplate(baseStatement);
			return (String)TemplateRuntime.execute(compTemplate, params);
		}
		catch (Exception e) {
			throw new ExtendedStatementPreprocessorException("Statement preprocessing failed. " +
					e.getMessage(), e);
		}
	}
}
