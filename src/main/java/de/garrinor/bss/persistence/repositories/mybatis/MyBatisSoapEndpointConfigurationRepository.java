/*
 * Reads endpoint configurations through MyBatis using the bssSqlSessionFactory. When asked, it
 * replaces each referenced file resource with the full one fetched by id from
 * FileResourceRepository. The session factory must be injected before Spring's DAO initialisation
 * runs initDao, which can switch MyBatis caching off.
 */
package de.garrinor.bss.persistence.repositories.mybatis;

import de.garrinor.bss.domain.SoapEndpointConfiguration;
import de.garrinor.bss.persistence.repositories.SoapEndpointConfigurationRepository;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.util.HashMap;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class MyBatisSoapEndpointConfigurationRepository extends SqlSessionDaoSupport implements SoapEndpointConfigurationRepository {

	private final String MAPPER_NAMESPACE = "de.garrinor.bss.mybatis.sqlmaps.SoapEndpointConfigurationMapper";
	
	private FileResourceRepository fileResourceRepository;
	
	//
	// - BEGIN: Injection
	//
	
	@Autowired
	public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}
	
	@Override
	@Resource(name="bssSqlSessionFactory")
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		super.setSqlSessionFactory(sqlSessionFactory);
	}
	
	// - END
	
	
	private Boolean disableCache = false;
	
	public void setDisableCache(Boolean disableCache) {
		this.disableCache = disableCache;
	}

	@Override
	public SoapEndpointConfiguration findByServiceName(String serviceName,
			boolean loadResources) 
	{
	    Assert.notNull(serviceName, "serviceName cant be null.");
	    
	    // Runs the mapped listAll statement with the name as its only parameter; selectOne returns
	    // null for no row and throws if more than one row comes back.
	    SoapEndpointConfiguration conf = getSqlSession().selectOne(MAPPER_NAMESPACE+".listAll", new HashMap<String, Object>() {{ put("serviceName", serviceName); }});
	    
	    // A resource is reloaded only when loadResources is true and the mapped row referenced
	    // one; its id is what findById is given.
	    if(conf != null) {
		    if(conf.getXsdFileResource() != null && loadResources) {
		    	conf.setXsdFileResource(fileResourceRepository.findById(conf.getXsdFileResource().getId()));
		    }
		    if(conf.getWsdlFileResource() != null && loadResources) {
		    	conf.setWsdlFileResource(fileResourceRepository.findById(conf.getWsdlFileResource().getId()));
		    }
		    if(conf.getGroovyEndpointImplResource() != null && loadResources) {
		    	conf.setGroovyEndpointImplResource(fileResourceRepository.findById(conf.getGroovyEndpointImplResource().getId()));	    	
		    }    
	    }
	    
		return conf;
	}
	
	@Override
	protected void initDao() throws Exception {
		// Runs during afterPropertiesSet, so setDisableCache only takes effect if it is called
		// before the bean is initialised; the switch changes the Configuration shared by every
		// session of this factory.
		if(disableCache) getSqlSession().getConfiguration().setCacheEnabled(false);

		super.initDao();
	}

}
