/*
 * Runtime data holder for a Pentaho Kettle step; its public outputRowMeta field carries the layout
 * of the step's output rows.
 */
package de.garrinor.etl.dms;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class CmisStepData  extends BaseStepData implements StepDataInterface{
	
	 public RowMetaInterface outputRowMeta;
	 
	 /**
	     * Creates a new <code>CmisStepData</code> instance.
	     */
	    public CmisStepData() {
	        super();
		
}
}
