/*
 * Describes one kind of import file and tests whether a file belongs to it. matches checks the
 * name against an optional wildcard and, when both a base tag and an XPath are set, parses that
 * tag's fragment and evaluates the XPath as a boolean. The chosen configuration then supplies the
 * import definition and the default parameters. It also delegates the lookup of the importing user
 * to UserParameters.
 */
package de.garrinor.xmljobs.flow.fileimport;

import com.mycila.xmltool.XMLTag;

import de.garrinor.core.xml.partialdom.PartialDomService;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.XMLImportDefinition;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;

public class ImportConfiguration {
   
   /**
    * Case-insensitive wildcard on the file name; null accepts every name.
    */
   private String fileNameWildCard;
   
   /**
    * Only used together with xPathExpression; if either is null the content is not checked.
    */
   private String baseTag;
   
   private String xPathExpression;
   
   private XMLImportDefinition xmlImportDefinition;
   
   private UserParameters userParameters;
   
   /**
    * Starts empty so getDefaultParameters never returns null unless a caller sets null.
    */
   private Map<String, String> defaultParameters = new HashMap<String, String>();
   
   private PartialDomService partialDomService;
   
   /**
    * Both checks must pass: for example with "*.XML" the file "orders.xml" passes the name test
    * and is then parsed only if base tag and XPath are set.
    */
   public boolean matches(File file) {
      boolean result = true;
      
      if (fileNameWildCard != null) {
         result = result && FilenameUtils.wildcardMatch(file.getName(), fileNameWildCard, IOCase.INSENSITIVE);
      }
      
      // The file is parsed only when the name check has passed. Any error, such as a
      // missing base tag giving a null tag, is rethrown as XmlJobsException.
      if (result && baseTag != null && xPathExpression != null) {
         
         FileInputStream inputStream = null;
         try {
            inputStream = createFileInputStream(file);
            
            Set<String> baseTags = new HashSet<String>();
            baseTags.add(baseTag);
            
            Map<String, XMLTag> doms = partialDomService.createDoms(inputStream, baseTags);
            
            XMLTag tag = doms.get(baseTag);
            result = result && tag.rawXpathBoolean(xPathExpression);
         } catch (Exception e) {
            throw new XmlJobsException(e);
         } finally {
            IOUtils.closeQuietly(inputStream);
         }
         
      }
      
      return result;
   }
   
   /**
    * Returns null when no user rules are configured; otherwise UserParameters either returns a
    * verified user or throws.
    */
   public User findUser(File file) {
      if (userParameters != null) {
         return userParameters.findUser(file);
      }
      
      return null;
   }
   
   /**
    * Package-private hook and the only place where matches opens the file.
    */
   FileInputStream createFileInputStream(File file) throws FileNotFoundException {
      return new FileInputStream(file);
   }
   
   public void setFileNameWildCard(String fileNameWildCard) {
      this.fileNameWildCard = fileNameWildCard;
   }
   
   public void setBaseTag(String baseTag) {
      this.baseTag = baseTag;
   }
   
   public void setXPathExpression(String xPathExpression) {
      this.xPathExpression = xPathExpression;
   }
   
   public void setXmlImportDefinition(XMLImportDefinition xmlImportDefinition) {
      this.xmlImportDefinition = xmlImportDefinition;
   }
   
   public XMLImportDefinition getXmlImportDefinition() {
      return xmlImportDefinition;
   }
   
   public Map<String, String> getDefaultParameters() {
      return defaultParameters;
   }
   
   public void setDefaultParameters(Map<String, String> defaultParameters) {
      this.defaultParameters = defaultParameters;
   }
   
   public void setPartialDomService(PartialDomService partialDomService) {
      this.partialDomService = partialDomService;
   }
   
   public void setUserParameters(UserParameters userParameters) {
      this.userParameters = userParameters;
   }
   
}
