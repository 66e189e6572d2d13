/*
 * Resolves and verifies the user named inside an import file. findUser parses the file once for
 * the id and name base tags, reads each value with its XPath and looks the id up through the
 * authentication adapter. The user is accepted only if the stored name equals the file's name,
 * ignoring case; any other outcome throws XmlJobsException.
 */
package de.garrinor.xmljobs.flow.fileimport;

import com.mycila.xmltool.XMLTag;

import de.garrinor.bss.adapter.BssAuthenticationAdapter;
import de.garrinor.core.xml.partialdom.PartialDomService;
import de.garrinor.domain.auth.User;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class UserParameters {
   
   private String userIdBaseTag;
   
   private String userIdXPathExpression;
   
   private String userNameBaseTag;
   
   private String userNameXPathExpression;
   
   private PartialDomService partialDomService;
   
   private BssAuthenticationAdapter bssAuthenticationAdapter;
   
   public void setPartialDomService(PartialDomService partialDomService) {
      this.partialDomService = partialDomService;
   }
   
   public void setBssAuthenticationAdapter(BssAuthenticationAdapter bssAuthenticationAdapter) {
      this.bssAuthenticationAdapter = bssAuthenticationAdapter;
   }
   
   /**
    * Package-private hook and the only place where findUser opens the file.
    */
   FileInputStream createFileInputStream(File file) throws FileNotFoundException {
      return new FileInputStream(file);
   }
   
   public String getUserIdBaseTag() {
      return userIdBaseTag;
   }
   
   public void setUserIdBaseTag(String userIdBaseTag) {
      this.userIdBaseTag = userIdBaseTag;
   }
   
   public String getUserIdXPathExpression() {
      return userIdXPathExpression;
   }
   
   public void setUserIdXPathExpression(String userIdXPathExpression) {
      this.userIdXPathExpression = userIdXPathExpression;
   }
   
   public String getUserNameBaseTag() {
      return userNameBaseTag;
   }
   
   public void setUserNameBaseTag(String userNameBaseTag) {
      this.userNameBaseTag = userNameBaseTag;
   }
   
   public String getUserNameXPathExpression() {
      return userNameXPathExpression;
   }
   
   public void setUserNameXPathExpression(String userNameXPathExpression) {
      this.userNameXPathExpression = userNameXPathExpression;
   }
   
   public User findUser(File file) {
      FileInputStream fileInputStream = null;
      String userId = null;
      String userName = null;
      
      try {
         fileInputStream = createFileInputStream(file);
         
         Set<String> baseTags = new HashSet<String>();
         // When id and name share one base tag the set holds a single entry and both XPaths run on
         // the same fragment.
         baseTags.add(userIdBaseTag);
         baseTags.add(userNameBaseTag);
         
         Map<String, XMLTag> paritialDoms = partialDomService.createDoms(fileInputStream, baseTags);
         
         // A base tag missing from the file gives a null fragment; the resulting exception is
         // rewrapped below as XmlJobsException.
         userId = paritialDoms.get(userIdBaseTag).rawXpathString(userIdXPathExpression);
         userName = paritialDoms.get(userNameBaseTag).rawXpathString(userNameXPathExpression);
         
      } catch (Exception e) {
         throw new XmlJobsException(e);
      } finally {
         IOUtils.closeQuietly(fileInputStream);
      }
      
      User user = null;
      // The adapter is asked only when both values are non-empty; an empty id or name leaves user
      // null and leads straight to the exception.
      if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(userName)) {
         user = bssAuthenticationAdapter.findById(userId);
      }
      
      // Because of the null check first, userName is dereferenced only after a user was found for
      // a non-empty id and name; id "42" with name "smith" passes for a stored name "Smith".
      if (user == null || !userName.equalsIgnoreCase(user.getName())) {
         throw new XmlJobsException(String.format("User with id = '%s' and name = '%s' could not be found.", userId,
               userName));
      }
      
      return user;
   }
}
