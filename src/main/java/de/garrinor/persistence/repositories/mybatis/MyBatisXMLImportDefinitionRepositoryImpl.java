/*
 * Loads XML import definitions through MyBatis. Every query runs the listAll statement of one
 * mapper namespace, each with a different parameter map. findByIdentifier can then replace each
 * referenced file resource with one fetched from the file resource repository. Both collaborators
 * are set through setters; the cache switch only takes effect in initDao, so it must be set before
 * that runs.
 */
package de.garrinor.persistence.repositories.mybatis;

import de.garrinor.domain.data.xml.XMLImportDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.XMLImportDefinitionRepository;

import java.util.Collection;
import java.util.HashMap;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.util.Assert;

public class MyBatisXMLImportDefinitionRepositoryImpl extends SqlSessionDaoSupport implements XMLImportDefinitionRepository {
	
	private final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.XMLImportDefinitionMapper";
    private FileResourceRepository fileResourceRepository;
    /**
     * A Boolean, so leaving it unset (null) keeps caching as configured.
     */
    private Boolean disableCache;
    
    public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }
    
    public void setDisableCache(Boolean disableCache) {
      this.disableCache = disableCache;
    }

	@Override
	public Collection<XMLImportDefinition> listAll() {
		return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll");
	}

	@Override
	public Collection<XMLImportDefinition> listAllByContext(String context) {
		Assert.notNull(context,"context cant be null.");
		// The context is upper-cased before it is passed to the statement.
		return getSqlSession().selectList(MAPPER_NAMESPACE + ".listAll",new HashMap<String, Object>(){{put("context",context.toUpperCase());}});
	}

	@Override
	public XMLImportDefinition findByIdentifier(String identifier,String context,String version,boolean loadResources) {
		Assert.notNull(context,"context cant be null.");
		Assert.notNull(version,"version cant be null.");
		Assert.notNull(identifier,"identifier cant be null.");
		// Uses the same listAll statement, narrowed by three upper-cased parameters. MyBatis
		// selectOne returns null for no row and throws if the query yields more than one.
		XMLImportDefinition def = getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll",new HashMap<String, Object>(){
            {
              put("context",context.toUpperCase());
              put("identifier",identifier.toUpperCase());
              put("version",version.toUpperCase());
            }
          });
		// With no match or with loadResources false, the definition comes back as the mapper built
		// it. Otherwise each non-null resource reference is replaced by findById on its id, which
		// is up to four lookups. fileResourceRepository must be set whenever this path finds a
		// resource.
		if(def!=null){		
			if(def.getXsdFileResource()!=null && loadResources){
				def.setXsdFileResource(fileResourceRepository.findById(def.getXsdFileResource().getId()));
			}
			if(def.getXsltFileResource()!=null && loadResources){
                def.setXsltFileResource(fileResourceRepository.findById(def.getXsltFileResource().getId()));
            }
			if(def.getResponseTransformFileResource()!=null && loadResources){
                def.setResponseTransformFileResource(fileResourceRepository.findById(def.getResponseTransformFileResource().getId()));
            }
			if(def.getPostScriptFileResource()!=null && loadResources){
                def.setPostScriptFileResource(fileResourceRepository.findById(def.getPostScriptFileResource().getId()));
            }
		}
		return def;
	}
	
	@Override
	protected void initDao() throws Exception {
	  // Boolean.TRUE.equals treats null as false. Turning caching off changes the MyBatis
	  // configuration the session belongs to, not just this repository's statements.
	  if (Boolean.TRUE.equals(disableCache)) {
        getSqlSession().getConfiguration().setCacheEnabled(false);
       }
	  super.initDao();
	}

}
