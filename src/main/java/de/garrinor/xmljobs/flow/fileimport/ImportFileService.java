/*
 * Imports one file with the first configuration that matches it and runs a Groovy action for each
 * outcome. process finds the configuration, resolves the user, streams the file into the XML
 * import action, counts it on the job execution and then calls the success script. Any exception
 * in those steps goes to the exception script instead. Files with no matching configuration go to
 * the not-found script. The scripts read their inputs from a map under the fixed keys declared as
 * constants.
 */
package de.garrinor.xmljobs.flow.fileimport;

import de.garrinor.domain.auth.User;
import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.action.GroovyAction;
import de.garrinor.xmljobs.flow.action.XmlImportAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

class ImportFileService {
   
   /**
    * Keys under which the Groovy scripts find their inputs; renaming one breaks every script that
    * reads it.
    */
   private static final String PARAMETER_EXCEPTION = "exception";
   
   private static final String PARAMETER_FLOW_CONTEXT = "flowContext";
   
   private static final String PARAMETER_IMPORT_USER = "importUser";
   
   private static final String PARAMETER_IMPORT_RESPONSE = "importResponse";
   
   private static final String PARAMETER_IMPORT_DEFINITION = "importDefinition";
   
   private static final String PARAMETER_IMPORT_FILE = "importFile";
   
   private final XmlImportAction xmlImportAction;
   
   private final GroovyAction onImportSuccessfulGroovyAction;
   
   private final GroovyAction onImportNotFoundGroovyAction;
   
   private final GroovyAction onImportExceptionGroovyAction;
   
   public ImportFileService(XmlImportAction xmlImportAction, GroovyAction onImportSuccessfulGroovyAction,
         GroovyAction onImportNotFoundGroovyAction, GroovyAction onImportExceptionGroovyAction) {
      
      this.xmlImportAction = xmlImportAction;
      this.onImportSuccessfulGroovyAction = onImportSuccessfulGroovyAction;
      this.onImportNotFoundGroovyAction = onImportNotFoundGroovyAction;
      this.onImportExceptionGroovyAction = onImportExceptionGroovyAction;
   }
   
   /**
    * Exceptions in the import or in the success script are passed to the exception script and not
    * rethrown; only failures of the matching step or of the exception or not-found scripts leave
    * this method.
    */
   public void process(File file, List<ImportConfiguration> importConfigurations, FlowContext flowContext)
         throws Exception {
      
      // Can throw XmlJobsException from a content check, which happens before the try block and so
      // bypasses the exception script.
      ImportConfiguration importConfiguration = findImportConfiguration(file, importConfigurations);
      
      if (importConfiguration != null) {
         FileInputStream fileInputStream = null;
         // Declared outside the try so the exception script still receives the user when it was
         // resolved before the failure, or null otherwise.
         User user = null;
         
         try {
            user = importConfiguration.findUser(file);
            
            fileInputStream = createFileInputStream(file);
            String response = xmlImportAction.execute(fileInputStream, importConfiguration.getXmlImportDefinition(),
                  new HashMap<String, String>(importConfiguration.getDefaultParameters()), user, flowContext);
            // The stream is closed right after the import, before counting and scripting, and
            // closed again quietly in the failure and finally paths.
            IOUtils.closeQuietly(fileInputStream);
            
            // The item counters grow by one only after the import returned without an exception.
            flowContext.getJobExecution().addItems(1);
            flowContext.getJobExecution().addBlockItems(1);
            
            Map<String, Object> groovyParameters = new HashMap<String, Object>();
            groovyParameters.put(PARAMETER_IMPORT_FILE, file);
            groovyParameters.put(PARAMETER_IMPORT_DEFINITION, importConfiguration.getXmlImportDefinition());
            groovyParameters.put(PARAMETER_IMPORT_USER, user);
            groovyParameters.put(PARAMETER_IMPORT_RESPONSE, response);
            groovyParameters.put(PARAMETER_FLOW_CONTEXT, flowContext);
            
            onImportSuccessfulGroovyAction.execute(groovyParameters);
            
         } catch (Exception e) {
            IOUtils.closeQuietly(fileInputStream);
            
            Map<String, Object> groovyParameters = new HashMap<String, Object>();
            groovyParameters.put(PARAMETER_IMPORT_FILE, file);
            groovyParameters.put(PARAMETER_IMPORT_DEFINITION, importConfiguration.getXmlImportDefinition());
            groovyParameters.put(PARAMETER_IMPORT_USER, user);
            groovyParameters.put(PARAMETER_EXCEPTION, e);
            groovyParameters.put(PARAMETER_FLOW_CONTEXT, flowContext);
            
            onImportExceptionGroovyAction.execute(groovyParameters);
         } finally {
            IOUtils.closeQuietly(fileInputStream);
         }
         
      } else {
         // The not-found script gets only the file and the flow context, with no definition, user
         // or response.
         Map<String, Object> groovyParameters = new HashMap<String, Object>();
         groovyParameters.put(PARAMETER_IMPORT_FILE, file);
         groovyParameters.put(PARAMETER_FLOW_CONTEXT, flowContext);
         
         onImportNotFoundGroovyAction.execute(groovyParameters);
      }
   }
   
   /**
    * Order matters: the first matching configuration wins, and a matches call that throws stops
    * the search.
    */
   private ImportConfiguration findImportConfiguration(File file, List<ImportConfiguration> importConfigurations) {
      for (ImportConfiguration importConfiguration : importConfigurations) {
         if (importConfiguration.matches(file)) {
            return importConfiguration;
         }
      }
      return null;
   }
   
   FileInputStream createFileInputStream(File file) throws FileNotFoundException {
      return new FileInputStream(file);
   }
   
}
