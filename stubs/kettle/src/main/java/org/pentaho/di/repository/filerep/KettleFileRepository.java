// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.repository.filerep;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.w3c.dom.Node;

/**
 * A repository of job files in a base directory. loadJob reads &lt;base dir&gt;/&lt;name&gt;.kjb:
 * the job's name and its declared parameters. Step attributes are kept in memory.
 */
public class KettleFileRepository implements Repository {

	private KettleFileRepositoryMeta repositoryMeta;
	// "<step id>/<nr>/<code>" -> value
	private final Map<String, String> stepAttributes = new HashMap<>();

	public void init(KettleFileRepositoryMeta repositoryMeta) {
		this.repositoryMeta = repositoryMeta;
	}

	public void connect(String username, String password) throws KettleException {
	}

	/**
	 * Returns an empty directory with no children, while Kettle builds the tree from the folders
	 * under the base directory.
	 */
	public RepositoryDirectoryInterface loadRepositoryDirectoryTree() {
		return new RepositoryDirectoryInterface() {
		};
	}

	/**
	 * The directory, monitor and version label are ignored, unlike Kettle, which finds the file
	 * under the given directory and also loads the job's entries and hops.
	 */
	public JobMeta loadJob(String jobname, RepositoryDirectoryInterface directory, Object monitor, String versionLabel) throws KettleException {
		File file = new File(repositoryMeta.getBaseDirectory(), jobname + ".kjb");
		try {
			Node job = XMLHandler.getSubNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file), "job");
			JobMeta jobMeta = new JobMeta(XMLHandler.getTagValue(job, "name"));
			Node parameters = XMLHandler.getSubNode(job, "parameters");
			for (int i = 0; i < XMLHandler.countNodes(parameters, "parameter"); i++) {
				Node parameter = XMLHandler.getSubNodeByNr(parameters, "parameter", i);
				jobMeta.addParameterDefinition(XMLHandler.getTagValue(parameter, "name"),
						XMLHandler.getTagValue(parameter, "default_value"), XMLHandler.getTagValue(parameter, "description"));
			}
			return jobMeta;
		} catch (KettleException e) {
			throw e;
		} catch (Exception e) {
			throw new KettleException("Unable to load job " + file, e);
		}
	}

	@Override
	public String getStepAttributeString(ObjectId idStep, String code) {
		return getStepAttributeString(idStep, 0, code);
	}

	@Override
	public String getStepAttributeString(ObjectId idStep, int nr, String code) {
		return stepAttributes.get(idStep.getId() + "/" + nr + "/" + code);
	}

	@Override
	public int countNrStepAttributes(ObjectId idStep, String code) {
		int count = 0;
		while (stepAttributes.containsKey(idStep.getId() + "/" + count + "/" + code)) {
			count++;
		}
		return count;
	}

	@Override
	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value) {
		saveStepAttribute(idTransformation, idStep, 0, code, value);
	}

	@Override
	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value) {
		saveStepAttribute(idTransformation, idStep, 0, code, value ? "Y" : "N");
	}

	@Override
	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value) {
		stepAttributes.put(idStep.getId() + "/" + nr + "/" + code, value);
	}
}
