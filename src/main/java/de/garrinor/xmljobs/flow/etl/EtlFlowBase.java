/*
 * Builds the parameter map handed to ETL jobs from a flow context, merging job execution metadata
 * with user-supplied job parameters.
 */
package de.garrinor.xmljobs.flow.etl;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EtlFlowBase {
   
   protected Map<String, String> extractParameters(FlowContext flowContext) {
      // Execution fields go in first and job parameters after, so a job parameter named, say,
      // BSS_JOB_NAME overwrites the execution's job name; null context parts are skipped.
      Map<String, String> parameterMap = new HashMap<String, String>();
      
      JobExecution jobExecution = flowContext.getJobExecution();
      if (jobExecution != null) {
         parameterMap.put("BSS_JOB_CLASS_ID", jobExecution.getJobId());
         parameterMap.put("BSS_JOB_INSTANCE_ID", jobExecution.getUuid());
         parameterMap.put("BSS_JOB_NAME", jobExecution.getJobName());
      }
      
      List<JobParameter> jobParameters = flowContext.getJobParameters();
      if (jobParameters != null) {
         for (JobParameter jobParameter : jobParameters) {
            parameterMap.put(jobParameter.getName(), jobParameter.getValue());
         }
      }
      
      return parameterMap;
   }
   
}
