/*
 * Loads ETL job definitions through the MyBatis statement listAll of the EtlJobDefinitionMapper
 * namespace, using the session factory named etlSqlSessionFactory. Both find methods build a
 * parameter map with the keys that listAll filters on and pass it to findOne. findOne selects a
 * single row, then swaps the zip resource, which carries only its id, for the full resource loaded
 * from the FileResourceRepository. list passes an empty map, so each definition comes back with
 * only the resource id set.
 */
package de.garrinor.etl.persistence.repositories.mybatis;

import de.garrinor.etl.domain.EtlJobDefinition;
import de.garrinor.etl.persistence.repositories.EtlJobDefinitionRepository;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Statement listAll selects the definitions matching the keys of its parameter map (id, or
 * context, identifier and version; none for all), with only the id of the zip resource.
 */
@Component
public class MyBatisEtlJobDefinitionRepository extends SqlSessionDaoSupport implements EtlJobDefinitionRepository {

	private final String MAPPER_NAMESPACE = "de.garrinor.etl.mybatis.sqlmaps.EtlJobDefinitionMapper";

	private FileResourceRepository fileResourceRepository;

	@Autowired
	public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}

	/**
	 * Overridden only to pick the ETL session factory by bean name. SqlSessionDaoSupport needs
	 * this set before getSqlSession can be used.
	 */
	@Override
	@Resource(name = "etlSqlSessionFactory")
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		super.setSqlSessionFactory(sqlSessionFactory);
	}

	@Override
	public EtlJobDefinition findById(String id) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", id);
		return findOne(params);
	}

	@Override
	public EtlJobDefinition findByContextAndIdentifierAndVersion(String context, String identifier, String version) {
		Map<String, Object> params = new HashMap<>();
		params.put("context", context);
		params.put("identifier", identifier);
		params.put("version", version);
		return findOne(params);
	}

	@Override
	public List<EtlJobDefinition> list() {
		return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll", new HashMap<String, Object>());
	}

	/**
	 * MyBatis selectOne raises an error when more than one row matches, so the keys passed in must
	 * identify a single definition. A definition without a zip resource is returned as it is, and
	 * a missing row gives null.
	 */
	private EtlJobDefinition findOne(Map<String, Object> params) {
		EtlJobDefinition def = getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll", params);
		if (def != null && def.getKettleRepoZipFileResource() != null) {
			def.setKettleRepoZipFileResource(fileResourceRepository.findById(def.getKettleRepoZipFileResource().getId()));
		}
		return def;
	}
}
