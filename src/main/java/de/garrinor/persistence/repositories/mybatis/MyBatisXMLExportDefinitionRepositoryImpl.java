/*
 * Reads XML export definitions through MyBatis, and all three lookups run the same mapped
 * statement with different parameter maps. A single lookup can replace referenced file resources
 * with full copies from the injected file resource repository. It also resolves a REST datasource
 * name through JNDI. MyBatis caching is switched off during DAO initialisation when configured.
 */
package de.garrinor.persistence.repositories.mybatis;

import de.garrinor.domain.data.xml.DataProviderType;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.XMLExportDefinitionRepository;

import java.util.Collection;
import java.util.HashMap;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jndi.JndiTemplate;
import org.springframework.util.Assert;

public class MyBatisXMLExportDefinitionRepositoryImpl extends SqlSessionDaoSupport implements XMLExportDefinitionRepository {

    @Autowired
    private JndiTemplate jndiTemplate;

    private FileResourceRepository fileResourceRepository;
    /**
     * Each query appends ".listAll", so which filter applies depends only on the keys in the
     * parameter map.
     */
    private final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.XMLExportDefinitionMapper";

    // DI
    private Boolean disableCache;

    public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }

    public void setDisableCache(Boolean disableCache) {
        this.disableCache = disableCache;
    }

    @Override
    public Collection<XMLExportDefinition> listAll() {
        // No parameter object is passed, so the statement gets no filter keys.
        return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll");
    }

    @Override
    public Collection<XMLExportDefinition> listAllByContext(String context) {

        Assert.notNull(context, "context cant be null.");

        // The context is upper-cased before it is passed, so "sales" is sent as "SALES".
        return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll", new HashMap<String, Object>() {
            {
                put("context", context.toUpperCase());
            }
        });
    }

    @Override
    public XMLExportDefinition findByIdentifier(String identifier, String context, String version, boolean loadResources) {

        Assert.notNull(context, "context cant be null.");
        Assert.notNull(version, "version cant be null.");
        Assert.notNull(identifier, "identifier cant be null.");

        // selectOne returns null when no row matches and throws if several rows do. All three keys
        // are upper-cased.
        XMLExportDefinition def = getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll", new HashMap<String, Object>() {
            {
                put("identifier", identifier.toUpperCase());
                put("context", context.toUpperCase());
                put("version", version.toUpperCase());
            }
        });

        if (def != null) {

            // When loadResources is true, each referenced resource is replaced by findById on its
            // id. Otherwise the resource stays as the mapper loaded it.
            if (def.getMappingFileResource() != null && loadResources) {
                def.setMappingFileResource(fileResourceRepository.findById(def.getMappingFileResource().getId()));
            }

            if (def.getTemplateFileResource() != null && loadResources) {
                def.setTemplateFileResource(fileResourceRepository.findById(def.getTemplateFileResource().getId()));
            }

            if (def.getXsdFileResource() != null && loadResources) {
                def.setXsdFileResource(fileResourceRepository.findById(def.getXsdFileResource().getId()));
            }

            try {
                // Only REST JSON providers treat the stored value as a JNDI name. A stored
                // "rest/x" is looked up as "java:comp/env/rest/x".
                if (def.getDataProviderType() == DataProviderType.DPT_REST_JSON) {
                    def.setRestDatasourceUrl((String)jndiTemplate.lookup("java:comp/env/" + def.getRestDatasourceUrl()));
                }
            } catch (Exception e) {
                // lookup failed: the stored datasource value is kept as is
            }
        }

        return def;
    }

    @Override
    protected void initDao() throws Exception {

        // setDisableCache must run before this, because unboxing a null Boolean throws and aborts
        // initialisation.
        if (disableCache) {
            getSqlSession().getConfiguration().setCacheEnabled(false);
        }

        super.initDao();
    }
}
