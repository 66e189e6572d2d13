/*
 * Holder for the outcome of one ETL run. MultiEtlFlow fills exactly one side: the Result on
 * success or the exception on failure, with the other left null.
 */
package de.garrinor.xmljobs.flow.etl;

import de.garrinor.etl.EtlExecutionException;

import org.pentaho.di.core.Result;

public class EtlExecutionResult {
   
   private Result result;
   private EtlExecutionException etlExecutionException;
   
   public Result getResult() {
      return result;
   }
   
   public void setResult(Result result) {
      this.result = result;
   }
   
   public EtlExecutionException getEtlExecutionException() {
      return etlExecutionException;
   }
   
   public void setEtlExecutionException(EtlExecutionException etlExecutionException) {
      this.etlExecutionException = etlExecutionException;
   }
   
   public EtlExecutionResult(Result result, EtlExecutionException etlExecutionException) {
      this.result = result;
      this.etlExecutionException = etlExecutionException;
   }
}
