/*
 * Stores and loads XML job definitions through MyBatis. Every read uses the one mapped statement
 * "listAll", and the keys put into its parameter map select what it returns. The two single-item
 * lookups then attach the job's parameters from the job parameter repository. When asked, they
 * also swap the flow file resource for a full load from the file resource repository. update
 * writes the definition row and then matches its parameters by name against the stored ones. Both
 * collaborators are set through setters and must be set before findById, findByIdentifier or
 * update run.
 */
package de.garrinor.xmljobs.job.repositories.mybatis;

import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.domain.XmlJobDefinition;
import de.garrinor.xmljobs.job.repositories.JobParameterRepository;
import de.garrinor.xmljobs.job.repositories.JobRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * implements JobRepository
 */
@Transactional
public class MyBatisJobRepository extends SqlSessionDaoSupport implements JobRepository {
    private static final Logger log = LoggerFactory.getLogger(MyBatisJobRepository.class);

    /**
     * Every statement id is this prefix plus "." plus the statement name, so it must match the
     * namespace declared in the mapper.
     */
    private static final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.XmlJobDefinitionMapper";

    /**
     * Null until its setter runs; only dereferenced when loadResources is true and a flow file
     * resource is present.
     */
    private FileResourceRepository fileResourceRepository;

    /**
     * Null until its setter runs; both lookups and update call it for any found or given
     * definition.
     */
    private JobParameterRepository jobParameterRepository;

    public void setFileResourceRepository(final FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }

    public void setJobParameterRepository(final JobParameterRepository jobParameterRepository) {
        this.jobParameterRepository = jobParameterRepository;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.garrinor.xmljobs.job.repositories.JobRepository#listAll()
     */
    @Override
    public List<XmlJobDefinition> listAll() {

        // Uses the same statement as the filtered lookups but passes no parameter object.
        List<XmlJobDefinition> xmlJobDefinitions = getSqlSession().selectList(
                MAPPER_NAMESPACE + ".listAll");

        log.debug(String.format("listAll -> Found %d job definitions",
                xmlJobDefinitions.size()));

        return xmlJobDefinitions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.garrinor.xmljobs.job.repositories.JobRepository#listAllByContext(java.lang.String)
     */
    @Override
    public List<XmlJobDefinition> listAllByContext(final String context) {
        Assert.notNull(context, "context cant be null.");

        Map<String, Object> parameter = new HashMap<String, Object>();
        // The context is upper-cased, so "billing" and "Billing" send the same value "BILLING".
        parameter.put("context", context.toUpperCase());

        List<XmlJobDefinition> xmlJobDefinitions = getSqlSession().selectList(
                MAPPER_NAMESPACE + ".listAll",
                parameter);

        log.debug(String.format("listAllByContext(%s) -> Found %d job definitions",
                context,
                xmlJobDefinitions.size()));

        return xmlJobDefinitions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.garrinor.xmljobs.job.repositories.JobRepository#findById(java.lang.String, boolean)
     */
    @Override
    public XmlJobDefinition findById(final String id, final boolean loadResources) {
        // Logs before the null check, so a null id still shows up in the debug log.
        log.debug(String.format("findById(%s,%b)", id, loadResources));

        Assert.notNull(id, "id cannot be null.");

        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("id", id);

        // Uses selectOne, so MyBatis throws if the statement yields more than one row; no row
        // gives null.
        XmlJobDefinition xmlJobDefinition = getSqlSession().selectOne(
                MAPPER_NAMESPACE + ".listAll",
                parameter);

        // Parameters are only attached to a found definition; a miss returns null untouched.
        if (xmlJobDefinition != null) {
            xmlJobDefinition.setJobParameters(jobParameterRepository.listByJob(xmlJobDefinition
                    .getId()));
        }

        // The mapped resource is only used for its id; with loadResources it is replaced by the
        // full record, otherwise it stays as mapped.
        if (xmlJobDefinition != null && xmlJobDefinition.getFlowFileResource() != null
                && loadResources) {
            xmlJobDefinition.setFlowFileResource(fileResourceRepository.findById(xmlJobDefinition
                    .getFlowFileResource().getId()));
        }

        return xmlJobDefinition;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.garrinor.xmljobs.job.repositories.JobRepository#findByIdentifier(java.lang.String,
     * java.lang.String, java.lang.String, boolean)
     */
    @Override
    public XmlJobDefinition findByIdentifier(final String identifier, final String context,
            final String version, final boolean loadResources) {
        log.debug(String.format("findByIdentifier(%s,%s,%s,%b)",
                identifier,
                context,
                version,
                loadResources));

        Assert.notNull(context, "context cannot be null.");
        Assert.notNull(version, "version cannot be null.");
        Assert.notNull(identifier, "identifier cannot be null.");

        Map<String, Object> parameter = new HashMap<String, Object>();
        // Unlike the id in findById, all three keys are upper-cased before the query.
        parameter.put("identifier", identifier.toUpperCase());
        parameter.put("context", context.toUpperCase());
        parameter.put("version", version.toUpperCase());

        XmlJobDefinition xmlJobDefinition = getSqlSession().selectOne(
                MAPPER_NAMESPACE + ".listAll",
                parameter);

        if (xmlJobDefinition != null) {
            xmlJobDefinition.setJobParameters(jobParameterRepository.listByJob(xmlJobDefinition
                    .getId()));
        }

        if (xmlJobDefinition != null && xmlJobDefinition.getFlowFileResource() != null
                && loadResources) {
            xmlJobDefinition.setFlowFileResource(fileResourceRepository.findById(xmlJobDefinition
                    .getFlowFileResource().getId()));
        }

        return xmlJobDefinition;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.garrinor.xmljobs.job.repositories.JobRepository#update(de.garrinor.xmljobs.job.domain.XmlJobDefinition
     * )
     */
    @Override
    public XmlJobDefinition update(final XmlJobDefinition jobDefinition) {
        log.debug(String.format("update(%s)", jobDefinition));

        Assert.notNull(jobDefinition, "jobDefinition must not be null.");
        Assert.notNull(jobDefinition.getId(), "jobDefinition.getId() must not be null.");

        // The definition row is written first; parameter changes follow in the same transaction.
        getSqlSession().update(MAPPER_NAMESPACE + ".update", jobDefinition);

        // cleanup old Parameters
        List<JobParameter> jobParametersFromDB = jobParameterRepository
                .listByJob(jobDefinition.getId());

        // Keyed by parameter name. If two stored parameters share a name, the later one wins; the
        // earlier stays in the list and is deleted below.
        Map<String, JobParameter> jobParametersFromDBMap = new HashMap<String, JobParameter>();

        for (JobParameter jobParameter : jobParametersFromDB) {
            jobParametersFromDBMap.put(jobParameter.getName(), jobParameter);
        }

        // getJobParameters must not return null, or this loop throws.
        for (JobParameter jobParameter : jobDefinition.getJobParameters()) {
            JobParameter jobParameterFromDb = jobParametersFromDBMap.get(jobParameter.getName());

            if (jobParameterFromDb != null) {
                // Copies the stored id onto the incoming parameter so the update hits the existing
                // row.
                jobParameter.setId(jobParameterFromDb.getId());
                jobParameterRepository.update(jobParameter);

                // does not need to be removed
                jobParametersFromDB.remove(jobParameterFromDb);
            } else {
                // A name not yet stored becomes a new row tied to this job's id.
                jobParameterRepository.insert(jobParameter, jobDefinition.getId());
            }
        }

        // What is left are stored names the caller dropped. For example, stored {a,b} and incoming
        // {a,c} gives a updated, c inserted, b deleted.
        for (JobParameter jobParameter : jobParametersFromDB) {
            jobParameterRepository.delete(jobParameter);
        }

        // Returns the same instance, with ids copied onto any parameters that matched stored
        // names.
        return jobDefinition;
    }
}
