/*
 * Provides MyBatis-backed storage of job parameters keyed by job id, with transactions declared on
 * the class through @Transactional. Parameters flagged as internal are never written: insert and
 * update return them unchanged before any check runs. insert expects a parameter without an id,
 * calls newId() on it and writes a map of its fields plus the job id. update and delete work on a
 * parameter that already has an id.
 */
package de.garrinor.xmljobs.job.repositories.mybatis;

import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.repositories.JobParameterRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Implementation of the JobParameterRepository using the MyBatis persistence Layer.
 */
@Transactional
public class MyBatisJobParameterRepository extends SqlSessionDaoSupport implements JobParameterRepository {

	private static final Logger log = LoggerFactory.getLogger(MyBatisJobParameterRepository.class);
	
	private static final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.JobParameterMapper";
	
	/**
	 * List all Parameters for a specified XmlJob ID
	 * @param jobId the ID of the Job to list the parameters
	 */
	@Override
	public List<JobParameter> listByJob(String jobId) {
		log.debug(String.format("listByJob(%s)", jobId));
		Assert.notNull(jobId, "jobId must not be null.");		
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("jobId", jobId);
		return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll",
				parameter);
	}
	
	/**
	 * Insert a new Parameter for a specified XmlJob ID
	 * @param jobParameter to insert
	 */
	@Override
	public JobParameter insert(JobParameter jobParameter, String jobId) {
		
		// This check runs before the assertions, so an internal parameter is returned even if it
		// has an id, while a null parameter falls through to the notNull assertion.
		if (jobParameter != null && jobParameter.isInternalParameter()) {
			return jobParameter;
		}
		
		log.debug(String.format("insert(%s, %s)", jobParameter, jobId));
		Assert.notNull(jobParameter, "jobParameter must not be null.");
		// A parameter that already has an id is rejected here, so an existing parameter cannot be
		// inserted twice; newId() then supplies the id.
		Assert.isNull(jobParameter.getId(), "jobParameter.getId() must be null.");
		Assert.notNull(jobId, "jobId must not be null.");
		jobParameter.newId();
		
		// A map is sent instead of the parameter because the job id arrives as a separate argument
		// and has to travel as the jobId key next to the parameter's own fields.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("id", jobParameter.getId());
		values.put("name", jobParameter.getName());
		values.put("persistentValue", jobParameter.getPersistentValue());
		values.put("typeName", jobParameter.getTypeName());
		values.put("jobId", jobId);
		getSqlSession().insert(MAPPER_NAMESPACE + ".insert", values);
		return jobParameter;
	}

	/**
	 * Update an existing Parameter
	 * @param jobParameter to update
	 */
	@Override
	public JobParameter update(JobParameter jobParameter) {
		
		// Same internal-parameter shortcut as insert: nothing is written and the argument is
		// returned as it is.
		if (jobParameter != null && jobParameter.isInternalParameter()) {
			return jobParameter;
		}
		
		log.debug(String.format("update(%s)", jobParameter));
		Assert.notNull(jobParameter, "jobParameter must not be null.");
		Assert.notNull(jobParameter.getId(), "jobParameter.getId() must not be null.");
		// The parameter object itself is the statement input, so the update statement reads its
		// properties directly.
		getSqlSession().update(MAPPER_NAMESPACE + ".update", jobParameter);
		return jobParameter;
	}

	/**
	 * Delete a Parameter
	 * @param jobParameter to delete.
	 */
	@Override
	public void delete(JobParameter jobParameter) {
		// No internal-parameter check happens here; the delete runs for any non-null parameter
		// with an id.
		log.debug(String.format("delete(%s)", jobParameter));
		Assert.notNull(jobParameter, "jobParameter must not be null.");
		Assert.notNull(jobParameter.getId(), "jobParameter.getId() must not be null.");
		getSqlSession().delete(MAPPER_NAMESPACE + ".delete", jobParameter.getId());
	}

}
