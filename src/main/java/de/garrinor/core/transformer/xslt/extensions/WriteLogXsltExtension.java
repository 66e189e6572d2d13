/*
 * Writes one protocol entry through the BssProtocolAdapter each time the extension element runs.
 * The user, the mandant domain, the running number, the reference codes and the adapter itself
 * come from properties of the shared TransformerInfo, which must be set before the stylesheet
 * runs. Entry details come from the element's attributes. reference-id, message, info1 to info4,
 * count1 to count4 and isDetail are evaluated as XPath, while action-id, remark, log-level,
 * reference-table and reference-object are taken literally. After each entry the running number is
 * advanced and stored back, so later entries in the same transformation get higher numbers.
 */
package de.garrinor.core.transformer.xslt.extensions;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.bss.adapter.BssProtocolEntryLevel;
import de.garrinor.core.transformer.xslt.AbstractJdbcXsltExtension;
import de.garrinor.core.transformer.xslt.TransformerInfo;
import de.garrinor.core.transformer.xslt.XPathXsltEvaluator;
import de.garrinor.domain.auth.Domain;
import de.garrinor.domain.auth.User;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Schreibt generische Protokolleinträge über den BssProtocolAdapter
 */
public class WriteLogXsltExtension extends AbstractJdbcXsltExtension {


    public void writeLog(XSLProcessorContext context, ElemExtensionCall extensionElement) throws TransformerException {
        TransformerInfo transformerInfo = this.getTransformerInfo();
        User user = new User();
        // insert-user and mandant must be present, because toString is called on whatever
        // getProperty returns.
        user.setId(transformerInfo.getProperty("insert-user").toString());
        user.setDomain(new Domain());
        user.getDomain().setId(transformerInfo.getProperty("mandant").toString());
        // lfd-nr must hold an Integer; it is the running number that the next entry carries.
        Integer lfdnr = (Integer) transformerInfo.getProperty("lfd-nr");
        BssProtocolAdapter bssProtocolAdapter =(BssProtocolAdapter) transformerInfo.getProperty("bssProtocolAdapter");
        String referenceId = XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "reference-id");
        // log-level is read literally, not as XPath. A missing or empty attribute counts as 0, and
        // non-numeric text makes parseInt throw NumberFormatException.
        int logLevel = Integer.parseInt(StringUtils.defaultIfEmpty(extensionElement.getAttribute("log-level"),"0"));
        // 2 maps to WARNING and 4 to ERROR; any other number, such as 0, 1 or 3, stays INFO.
        BssProtocolEntryLevel bssProtLevel = BssProtocolEntryLevel.INFO;
        if(logLevel==2){
            bssProtLevel = BssProtocolEntryLevel.WARNING;
        }
        else if (logLevel==4){
            bssProtLevel = BssProtocolEntryLevel.ERROR;
        }


        // An empty reference-id is sent as "-1". Counts are evaluated as doubles and truncated by
        // the int cast, so 2.9 becomes 2.
        bssProtocolAdapter.custom(bssProtLevel,
                extensionElement.getAttribute("action-id"),
                XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "message"),
                extensionElement.getAttribute("remark"),
                user,
                StringUtils.defaultIfEmpty(referenceId,"-1"),
                "",
                "",
                XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "info1"),
                XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "info2"),
                XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "info3"),
                XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "info4"),
                (int) XPathXsltEvaluator.evaluateXPathAttributeAsDouble(context, extensionElement, "count1"),
                (int) XPathXsltEvaluator.evaluateXPathAttributeAsDouble(context, extensionElement, "count2"),
                (int) XPathXsltEvaluator.evaluateXPathAttributeAsDouble(context, extensionElement, "count3"),
                (int) XPathXsltEvaluator.evaluateXPathAttributeAsDouble(context, extensionElement, "count4"),
                extensionElement.getAttribute("reference-table"),
                extensionElement.getAttribute("reference-object"),
                transformerInfo.getProperty("reference-code").toString(),
                transformerInfo.getProperty("reference-code0").toString(),
                lfdnr,
                XPathXsltEvaluator.evaluateXPathAttributeAsBool(context, extensionElement, "isDetail"));

        // The increment comes after the entry is written, so the entry keeps the old number. For
        // example, lfd-nr 5 is written and 6 is stored. Integer is immutable, so setProperty is
        // needed to keep the new value.
        lfdnr++;
        transformerInfo.setProperty("lfd-nr", lfdnr);
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#getExtensionNamespace()
     */
    @Override
    public String getExtensionNamespace() {
        return "http://www.garrinor.de/extensions/log";
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return false;
    }
}
