/*
 * Stores and queries job execution history through MyBatis statements in the
 * JobExecutionHistoryEntryMapper namespace, using the SqlSession that SqlSessionDaoSupport
 * provides. findById, the detailed listing and the search all share the listAll statement, keyed
 * either by jobId or by id. The search filters those rows in Java through
 * HistorySearchResultHandler. Methods that assert their inputs throw IllegalArgumentException when
 * a required value is null.
 */
package de.garrinor.xmljobs.job.repositories.mybatis;

import de.garrinor.xmljobs.job.domain.JobExecutionHistoryEntry;
import de.garrinor.xmljobs.job.repositories.JobExecutionHistoryEntryRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class MyBatisJobExecutionHistoryEntryRepository extends SqlSessionDaoSupport
		implements JobExecutionHistoryEntryRepository {
	
	private static final Logger log = LoggerFactory.getLogger(MyBatisJobExecutionHistoryEntryRepository.class);
	
	private static final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.JobExecutionHistoryEntryMapper";

	@Override
	public List<JobExecutionHistoryEntry> listByJob(String jobId, boolean withDetails, int limit) {
		log.debug("listByJob({})", jobId);
		Assert.notNull(jobId, "jobId must not be null.");		
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("jobId", jobId);
		// withDetails chooses listAll over listSimple, and RowBounds(0, limit) returns at most
		// limit rows starting from the first.
		return getSqlSession().selectList(MAPPER_NAMESPACE + (withDetails ? ".listAll" : ".listSimple"),
				parameter, new RowBounds(0, limit));
	}

	@Override
	public void insert(JobExecutionHistoryEntry entry) {
		log.debug("insert({})", entry);
		Assert.notNull(entry, "JobExecutionHistoryEntry must not be null.");
		Assert.notNull(entry.getJobId(), "JobId must not be null.");
		// The caller has to supply the id; unlike the queue repository, this insert does not
		// generate one.
		Assert.notNull(entry.getId(), "Id must not be null.");
		getSqlSession().insert(MAPPER_NAMESPACE + ".insert", entry);
	}

	@Override
	public void delete(JobExecutionHistoryEntry entry) {
		log.debug("delete({})", entry);
		Assert.notNull(entry, "JobExecutionHistoryEntry must not be null.");
		Assert.notNull(entry.getId(), "JobExecutionHistoryEntry.getId() must not be null.");
		getSqlSession().delete(MAPPER_NAMESPACE + ".delete", entry.getId());
	}

	@Override
	public JobExecutionHistoryEntry findById(String entryId) {
		log.debug("findById({})", entryId);
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("id", entryId);
		// Only the id key is set. selectOne returns null when no row matches and throws when more
		// than one row comes back.
		return getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll",
				parameter);
	}

	@Override
	public void deleteByJobId(String jobId) {
		log.debug("deleteByJobId({})", jobId);
		Assert.notNull(jobId, "jobId must not be null.");
		getSqlSession().delete(MAPPER_NAMESPACE + ".deleteByJob", jobId);
	}

	@Override
	public List<JobExecutionHistoryEntry> searchForEntries(String jobId, String searchText, int limit) {
		log.debug("searchForEntries({})", jobId);
		Assert.notNull(jobId, "jobId must not be null.");		
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("jobId", jobId);
		List<JobExecutionHistoryEntry> result = new ArrayList<JobExecutionHistoryEntry>(); 
		// Every entry of the job is streamed to the handler, which adds the matches to result and
		// stops the fetch at limit; result is complete once select returns.
		getSqlSession().select(MAPPER_NAMESPACE + ".listAll", parameter, new HistorySearchResultHandler(result, searchText, limit));
		return result;		
	}

}
