// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

/**
 * A running step: init, then processRow until it returns false, then dispose.
 */
public interface StepInterface {

	boolean init(StepMetaInterface smi, StepDataInterface sdi);

	boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

	void dispose(StepMetaInterface smi, StepDataInterface sdi);
}
