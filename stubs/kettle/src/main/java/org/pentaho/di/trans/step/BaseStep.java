// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.trans.step;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/**
 * A running step. In place of the hops of a transformation, the rows for getRow are given with
 * setInputRowMeta and addInputRow; putRow and putError collect into getOutputRows and getErrorRows.
 * An error row is the row followed by the number of errors, the descriptions, the field names and
 * the codes.
 */
public class BaseStep extends Variables implements StepInterface {

	protected boolean first = true;
	protected LogChannel log;

	private final StepMeta stepMeta;
	private RowMetaInterface inputRowMeta;
	private final Deque<Object[]> inputRows = new ArrayDeque<>();
	private final List<Object[]> outputRows = new ArrayList<>();
	private final List<Object[]> errorRows = new ArrayList<>();
	private long linesRead;

	public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		this.stepMeta = stepMeta;
		this.log = new LogChannel(stepMeta.getName());
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return true;
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		return false;
	}

	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	}

	/**
	 * The next input row, or null when there is none left.
	 */
	public Object[] getRow() throws KettleException {
		Object[] row = inputRows.poll();
		if (row != null) {
			linesRead++;
		}
		return row;
	}

	public void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException {
		outputRows.add(row);
	}

	public void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions, String fieldNames,
			String errorCodes) throws KettleStepException {
		Object[] errorRow = Arrays.copyOf(row, row.length + 4);
		errorRow[row.length] = nrErrors;
		errorRow[row.length + 1] = errorDescriptions;
		errorRow[row.length + 2] = fieldNames;
		errorRow[row.length + 3] = errorCodes;
		errorRows.add(errorRow);
	}

	public void setOutputDone() {
	}

	public RowMetaInterface getInputRowMeta() {
		return inputRowMeta;
	}

	public void setInputRowMeta(RowMetaInterface inputRowMeta) {
		this.inputRowMeta = inputRowMeta;
	}

	public void addInputRow(Object[] row) {
		inputRows.add(row);
	}

	public List<Object[]> getOutputRows() {
		return outputRows;
	}

	public List<Object[]> getErrorRows() {
		return errorRows;
	}

	public String getStepname() {
		return stepMeta.getName();
	}

	public StepMeta getStepMeta() {
		return stepMeta;
	}

	public boolean checkFeedback(long lines) {
		return false;
	}

	public long getLinesRead() {
		return linesRead;
	}

	public void logError(String message) {
		log.logError(message);
	}

	public void logError(String message, Throwable e) {
		log.logError(message + ": " + e);
	}
}
