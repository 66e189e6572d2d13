// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.repository;

import org.pentaho.di.core.exception.KettleException;

/**
 * A store of jobs and transformations; here only the step attributes that steps save and read.
 */
public interface Repository {

	String getStepAttributeString(ObjectId idStep, String code) throws KettleException;

	String getStepAttributeString(ObjectId idStep, int nr, String code) throws KettleException;

	int countNrStepAttributes(ObjectId idStep, String code) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value) throws KettleException;
}
