/*
 * Expands a statement as a StringTemplate 4 template whose expressions are delimited by prefix and
 * suffix, '<' and '>' by default. Each call builds a fresh group and template, so a setter change
 * takes effect on later calls. Every param becomes a template attribute. StringTemplate reports
 * errors to the listener methods here, which only log them, so such errors do not by themselves
 * make preprocess throw; only exceptions raised during the call are wrapped.
 */
package de.garrinor.core.exporter.generator;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.AutoIndentWriter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STErrorListener;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STWriter;
import org.stringtemplate.v4.misc.ErrorManager;
import org.stringtemplate.v4.misc.STMessage;

public class ExtendedStatementPreprocessorStringTemplate4 implements
		ExtendedStatementPreprocessor, STErrorListener {

	private static final Logger log = LoggerFactory
			.getLogger(ExtendedStatementPreprocessorStringTemplate4.class);

	private char prefix = '<';
	private char suffix = '>';

	public ExtendedStatementPreprocessorStringTemplate4() {
		super();
	}

	public String preprocess(String baseStatement, Map<String, Object> params)
			throws ExtendedStatementPreprocessorException {
		try {
			STGroup group = new STGroup(prefix, suffix);
			// Errors from compiling the template go through this listener and are only logged.
			group.errMgr = new ErrorManager(this);
			ST stringTemplateEngine = new ST(group, baseStatement);
			// params must not be null; the NullPointerException from entrySet would be wrapped
			// like any other failure.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				stringTemplateEngine.add(entry.getKey(), entry.getValue());
			}
			StringWriter out = new StringWriter();
			STWriter wr = new AutoIndentWriter(out);
			// no line wrapping
			wr.setLineWidth(-1);
			// Passing this as listener sends rendering errors to the logging methods below.
			stringTemplateEngine.write(wr, Locale.getDefault(), this);
			return out.toString();
		} catch (Exception e) {
			throw new ExtendedStatementPreprocessorException(
					"Statement preprocessing failed. " + e.getMessage(), e);
		}
	}

	public char getPrefix() {
		return prefix;
	}

	public void setPrefix(char prefix) {
		this.prefix = prefix;
	}

	public char getSuffix() {
		return suffix;
	}

	public void setSuffix(char suffix) {
		this.suffix = suffix;
	}

	@Override
	public void compileTimeError(STMessage msg) {
		log.error(msg.toString());
	}

	@Override
	public void runTimeError(STMessage msg) {
		log.error(msg.toString());
	}

	@Override
	public void IOError(STMessage msg) {
		log.error(msg.toString());
	}

	@Override
	public void internalError(STMessage msg) {
		log.error(msg.toString());
	}
}
