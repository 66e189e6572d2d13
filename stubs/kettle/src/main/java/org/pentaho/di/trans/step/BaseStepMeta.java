// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;

/**
 * Settings of a step, stored as XML or in a repository.
 */
public class BaseStepMeta {

	/**
	 * Left unset, as in Kettle, where only getLog() creates it.
	 */
	protected LogChannel log;

	public LogChannel getLog() {
		if (log == null) {
			log = new LogChannel(getClass().getSimpleName());
		}
		return log;
	}

	public String getXML() throws KettleException {
		return "";
	}

	public void readRep(Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases) throws KettleException {
	}

	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep) throws KettleException {
	}

	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
	}
}
