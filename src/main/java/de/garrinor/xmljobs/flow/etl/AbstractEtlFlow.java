/*
 * Base for flows that run one ETL job per execution and leave the handling of the outcome to
 * subclasses. Spring calls setApplicationContext first, which looks up the EtlService. execute
 * then asks the subclass for the job, runs it under the current job id and passes the Result or
 * the EtlExecutionException back to a subclass hook.
 */
package de.garrinor.xmljobs.flow.etl;

import de.garrinor.etl.EtlExecutionException;
import de.garrinor.etl.EtlJobToRun;
import de.garrinor.etl.EtlService;
import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.XmlFlow;

import org.pentaho.di.core.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class AbstractEtlFlow extends EtlFlowBase implements XmlFlow, ApplicationContextAware {
   
   private static final Logger log = LoggerFactory.getLogger(AbstractEtlFlow.class);
   
   protected ApplicationContext applicationContext;
   
   protected EtlService etlService;
   
   public abstract void doHandleResult(FlowContext flowContext, Result result);
   
   public abstract void doHandleEtlException(FlowContext flowContext, EtlExecutionException etlException);
   
   public abstract EtlJobToRun doProvideEtlJobToRun(FlowContext flowContext);
   
   @Override
   public void execute(FlowContext flowContext) {
      try {
         EtlJobToRun etlJob = doProvideEtlJobToRun(flowContext);
         
         Result res = etlService.executeEtlJob(etlJob.getContext(), etlJob.getIdentifier(), etlJob.getVersion(),
               etlJob.getParameters(), flowContext.getJobExecution().getJobId());
         
         doHandleResult(flowContext, res);
      } catch (EtlExecutionException e) {
         log.error(e.getMessage(), e);
         doHandleEtlException(flowContext, e);
      }
   }
   
   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
      
      // etlService stays null until Spring calls this, so execute must not run before context
      // injection.
      etlService = applicationContext.getBean(EtlService.class);
   }
   
   
}
