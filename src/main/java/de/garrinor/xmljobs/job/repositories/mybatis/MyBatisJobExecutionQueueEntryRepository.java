/*
 * Persists queued job executions through MyBatis statements in the JobExecutionQueueEntryMapper
 * namespace. insert gives the entry its id itself through newId(), while delete requires an id
 * that is already set. getLastOrderPos returns the result of the queryLastPos statement for a job.
 * Every method asserts its required arguments and throws IllegalArgumentException when one is
 * null.
 */
package de.garrinor.xmljobs.job.repositories.mybatis;

import de.garrinor.xmljobs.job.domain.JobExecutionQueueEntry;
import de.garrinor.xmljobs.job.repositories.JobExecutionQueueEntryRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class MyBatisJobExecutionQueueEntryRepository extends SqlSessionDaoSupport
		implements JobExecutionQueueEntryRepository {
	
	private static final Logger log = LoggerFactory.getLogger(MyBatisJobExecutionQueueEntryRepository.class);
	
	private static final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.JobExecutionQueueEntryMapper";

	@Override
	public List<JobExecutionQueueEntry> listByJob(String jobId) {
		log.debug("listByJob({})", jobId);
		Assert.notNull(jobId, "jobId must not be null.");		
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("jobId", jobId);
		return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll",
				parameter);
	}

	@Override
	public void insert(JobExecutionQueueEntry entry) {
		log.debug("insert({})", entry);
		Assert.notNull(entry, "JobExecutionQueueEntry must not be null.");
		Assert.notNull(entry.getJobId(), "JobId must not be null.");
		// newId() is called on every entry before the insert, so the stored id is the one it sets
		// and not one supplied by the caller.
		entry.newId();
		getSqlSession().insert(MAPPER_NAMESPACE + ".insert", entry);
	}

	@Override
	public void delete(JobExecutionQueueEntry entry) {
		log.debug("delete({})", entry);
		Assert.notNull(entry, "JobExecutionQueueEntry must not be null.");
		Assert.notNull(entry.getId(), "JobExecutionQueueEntry.getId() must not be null.");
		getSqlSession().delete(MAPPER_NAMESPACE + ".delete", entry.getId());
	}

	@Override
	public Integer getLastOrderPos(String jobId) {
		log.debug("getLastOrderPos({})", jobId);
		Assert.notNull(jobId, "jobId must not be null.");
		Integer result = getSqlSession().selectOne(MAPPER_NAMESPACE + ".queryLastPos", jobId);
		// A missing row or a null result becomes 0, so callers always receive a number, even for a
		// job with no queued entries.
		return result != null ? result : 0;
	}
	
}
