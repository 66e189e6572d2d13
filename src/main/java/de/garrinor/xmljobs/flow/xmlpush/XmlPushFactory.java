/*
 * Creates the XML push flow classes and the actions they use. Each method returns a new instance
 * built with its no-arg constructor, so nothing is shared between calls and the caller wires the
 * objects together through their setters.
 */
package de.garrinor.xmljobs.flow.xmlpush;

import de.garrinor.xmljobs.flow.JobBreakCondition;
import de.garrinor.xmljobs.flow.action.FilePushAction;
import de.garrinor.xmljobs.flow.action.GroovyAction;
import de.garrinor.xmljobs.flow.action.QueryAction;
import de.garrinor.xmljobs.flow.action.SoapPushAction;
import de.garrinor.xmljobs.flow.action.SqlFunctionAction;
import de.garrinor.xmljobs.flow.action.WriterAction;
import de.garrinor.xmljobs.flow.action.XmlExportAction;

/**
 * Holds no state, so one instance can serve any number of calls.
 */
public class XmlPushFactory {

	public XmlPushFlow createXmlPushFlow() {
		return new XmlPushFlow();
	}

	public SqlFunctionAction createSqlFunctionAction() {
		return new SqlFunctionAction();
	}

	public JobBreakCondition createBreakCondition() {
		return new JobBreakCondition();
	}

	public QueryAction createQueryAction() {
		return new QueryAction();
	}

	public IdsPushFlow createIdsPushFlow() {
		return new IdsPushFlow();
	}

	public XmlExportAction createXmlExportAction() {
		return new XmlExportAction();
	}

	public WriterAction createWriterAction() {
		return new WriterAction();
	}

	public FilePushAction createFilePushAction() {
		return new FilePushAction();
	}

	public SoapPushAction createSoapPushAction() {
		return new SoapPushAction();
	}

	public GroovyAction createGroovyAction() {
		return new GroovyAction();
	}

}
