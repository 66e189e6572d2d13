/*
 * Reads legacy users through MyBatis, building a parameter map per call and running a statement
 * from the LegacyUserMapper namespace. Lookups by id, by login credentials or by AD GUID all share
 * the selectUser statement and differ only in the keys the map holds. Permission checks run count
 * statements whose Long result is turned into a Boolean. The SQL session comes from
 * SqlSessionDaoSupport, so a session factory or template must be set before any query runs.
 */
package de.garrinor.persistence.repositories.mybatis;

import de.garrinor.domain.auth.User;
import de.garrinor.ip1.persistence.repositories.LegacyUserRepository;
import de.garrinor.ip1.persistence.repositories.LegacyUserRequirements;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class MyBatisLegacyUserRepositoryImpl extends SqlSessionDaoSupport
		implements LegacyUserRepository {

	private final String MAPPER_NAMESPACE_DEFAULT = "de.garrinor.mybatis.sqlmaps.LegacyUserMapper";
	private String mapperNameSpace = MAPPER_NAMESPACE_DEFAULT;
@Override
public Boolean isUserSuperAdmin(final User u) {
	// Each query passes an anonymous HashMap subclass whose instance initializer fills the keys
	// before selectOne receives the map; the captured parameters are final so the initializer can
	// read them.
	Long count = getSqlSession().selectOne(mapperNameSpace + ".isUserSuperAdmin", new HashMap<String, Object>() {{		
		put("id", u.getId());
	}});
	
	// Only an exact count of one means super admin; a count of two or more gives false, just like
	// zero.
	return count == 1L;
}
@Override
public User findUser(final String domain,final String loginName,final String hashedPassword, final LegacyUserRequirements requirements) {
		return getSqlSession().selectOne(mapperNameSpace + ".selectUser", new HashMap<String, Object>() {{
			put("domain", domain);
			put("login", loginName);
			put("password", hashedPassword);
			// A null requirements object adds no filter keys. The user key name is wrapped in a
			// one-element array so "method" has the same array shape that isUserAllowedForContext
			// passes. Flags are only put when true, so an absent key stands for not required.
			if(requirements != null){
				if(StringUtils.isNotEmpty(requirements.getUserKeyName()))
						put("method", new String[]{requirements.getUserKeyName()});
				if(StringUtils.isNotEmpty(requirements.getContextName()))
					put("permittedModule", requirements.getContextName());
				if(requirements.isPersonalRequired())
					put("isPersonalRequired", requirements.isPersonalRequired());
				if(requirements.isADVRequired())
					put("isADVRequired", requirements.isADVRequired());
			}
		}});
	}
	
	@Override
	public User findUser(final String adGuid,final LegacyUserRequirements requirements) {
		return getSqlSession().selectOne(mapperNameSpace + ".selectUser", new HashMap<String, Object>() {{
			// Same optional filters as the login overload, but the user is selected by AD GUID
			// instead of domain, login and password.
			put("adguid",adGuid);
			if(requirements != null){
				if(StringUtils.isNotEmpty(requirements.getUserKeyName()))
						put("method", new String[]{requirements.getUserKeyName()});
				if(StringUtils.isNotEmpty(requirements.getContextName()))
					put("permittedModule", requirements.getContextName());
				if(requirements.isPersonalRequired())
					put("isPersonalRequired", requirements.isPersonalRequired());
				if(requirements.isADVRequired())
					put("isADVRequired", requirements.isADVRequired());
			}			
		}});
	}
	
	public Iterable<User> findAll() {
		return getSqlSession().selectList(mapperNameSpace + ".listAll");
	}

	public Iterable<User> findAll(Sort sort) {
		throw new UnsupportedOperationException();
	}

	public Page<User> findAll(Pageable pageable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User save(User entity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User findOne(final String id) {
		return getSqlSession().selectOne(mapperNameSpace + ".selectUser", new HashMap<String, Object>() {{
			// The id must be numeric: "42" becomes Integer 42, while a non-numeric id throws
			// NumberFormatException before any query runs. exists goes through this method and
			// shares the rule.
			put("id", Integer.valueOf(id));
		}});
	}

	@Override
	public boolean exists(String id) {		
		return (findOne(id) != null);
	}

	public long count() {
		return getSqlSession().selectOne(mapperNameSpace + ".countAll");
	}

	@Override
	public void delete(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(User entity) {
		throw new UnsupportedOperationException();

	}

	public void delete(Iterable<? extends User> entities) {
		throw new UnsupportedOperationException();
	}

	public void deleteAll() {
		throw new UnsupportedOperationException();
	}

	public Iterable<User> findAll(Iterable<String> ids) {
		return null;
	}

	public <S extends User> Iterable<S> save(Iterable<S> entities) {
		return null;
	}
	@Override
	public Boolean isUserAllowedForContext(final User u,final String contextName, final String[] userKeyNames) {
		Long count=getSqlSession().selectOne(mapperNameSpace + ".isUserAllowedForContext", new HashMap<String, Object>() {{
			put("id", u.getId());
			//list of user key names
			put("method", userKeyNames);
			put("permittedModule", contextName);
		}});
				
		// Any positive count grants access, e.g. two matching rows for the context still give
		// true.
		return count > 0;
	

	}

}
