package de.garrinor.core.exporter.generator;

import java.util.Map;

import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

public class ExtendedStatementPreprocessorMvel2 implements ExtendedStatementPreprocessor {

	public String preprocess (String baseStatement, Map<String, Object> params) throws ExtendedStatementPreprocessorException {
		String processedStatement = baseStatement;
		try {
			// The template is compiled anew on every call; any compile or runtime failure is
			// rethrown with the MVEL message appended.
			CompiledTemplate compTemplate = TemplateCompiler.compileTemplate(baseStatement);
			processedStatement = (String)TemplateRuntime.execute(compTemplate, params);
			return processedStatement;
		}
		catch (Exception e) {
			throw new ExtendedStatementPreprocessorException("Statement preprocessing failed. " +
					e.getMessage(), e);
		}
	}
}
