/*
 * Base for flows that run several ETL jobs in sequence, each behind an optional boolean on/off
 * parameter. Spring injects the EtlService through setApplicationContext. Subclasses call
 * runEtlJobAndWaitForResult per job, which sets the progress text, runs the job under the current
 * job id and wraps the outcome so one failing job does not abort the flow.
 */
package de.garrinor.xmljobs.flow.etl;

import de.garrinor.etl.EtlExecutionException;
import de.garrinor.etl.EtlJobToRun;
import de.garrinor.etl.EtlService;
import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.job.domain.JobParameter;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class MultiEtlFlow extends EtlFlowBase implements XmlFlow, ApplicationContextAware {
   
   private static final Logger log = LoggerFactory.getLogger(AbstractEtlFlow.class);
   
   protected ApplicationContext applicationContext;
   
   protected EtlService etlService;
   
   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
      
      etlService = applicationContext.getBean(EtlService.class);
   }
   
   /**
    * Returns null when the job is skipped, a result holding the Result on success, or one holding
    * the exception on failure; callers must tell the three apart.
    */
   public EtlExecutionResult runEtlJobAndWaitForResult(FlowContext context, EtlJobToRun etlJob,
         String jobParamForActivationCheck, String progressInfoText) {
      // A job runs when no activation parameter is named (null or empty) or when that parameter is
      // set on; any other value skips it.
      if (isEtlJobActive(context, jobParamForActivationCheck) || StringUtils.isEmpty(jobParamForActivationCheck)) {
         
         try {
            log.info("Running ETL Job [{}]", etlJob);
            if (StringUtils.isNotBlank(progressInfoText)) {
               context.setProgressText(progressInfoText);
            }
            
            Result res = etlService.executeEtlJob(etlJob.getContext(), etlJob.getIdentifier(), etlJob.getVersion(),
                  etlJob.getParameters(), context.getJobExecution().getJobId());
            
            // The progress text is reset on both the success and the failure path, so a finished
            // job never leaves its text showing.
            if (StringUtils.isNotBlank(progressInfoText)) {
               context.resetProgressText();
            }
            
            return new EtlExecutionResult(res, null);
         } catch (EtlExecutionException e) {
            if (StringUtils.isNotBlank(progressInfoText)) {
               context.resetProgressText();
            }
            
            log.error(e.getMessage(), e);
            return new EtlExecutionResult(null, e);
         }
         
      } else {
         log.warn("ETL Job [{}] is not active and wont be executed.", etlJob);
      }
      
      return null;
   }
   
   /**
    * Matches the first parameter with this name and type BOOLEAN; the value counts as on for
    * "true" in any case or "1", so "TRUE" is on and "yes" is off.
    */
   protected boolean isEtlJobActive(FlowContext context, String parameterName) {
      if (parameterName != null) {
         for (JobParameter param : context.getJobParameters()) {
            if (StringUtils.equals(param.getName(), parameterName)) {
               if (StringUtils.equals(param.getTypeName(), "BOOLEAN")) {
                  return (StringUtils.equalsIgnoreCase(param.getValue(), "true") || StringUtils.equalsIgnoreCase(
                        param.getValue(),
                        "1"));
               }
            }
         }
      }
      return false;
   }
   
}
