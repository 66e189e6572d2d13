/*
 * Reads system setting sets through MyBatis, sending every query to the selectSystemSettingSet
 * statement with a map of code, parameter code and user keys. The typed getters for string,
 * integer and boolean values all delegate to getConfigIntern. It loads one setting set, takes its
 * single parameter value and converts it to the requested type. Whenever the value is missing,
 * ambiguous or unparsable, the caller's default is used instead.
 */
package de.garrinor.persistence.repositories.mybatis;

import de.garrinor.domain.auth.User;
import de.garrinor.domain.settings.SystemSettingParameter;
import de.garrinor.domain.settings.SystemSettingSet;
import de.garrinor.ip1.persistence.repositories.SystemSettingSetRepository;

import java.util.HashMap;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class MyBatisSystemSettingSetRepositoryImpl extends SqlSessionDaoSupport
		implements SystemSettingSetRepository {

	private final String MAPPER_NAMESPACE_DEF = "de.garrinor.mybatis.sqlmaps.SystemSettingSetMapper";
	private String mapperNameSpace = MAPPER_NAMESPACE_DEF;

	final static Logger log = LoggerFactory
			.getLogger(MyBatisSystemSettingSetRepositoryImpl.class);

	@Override
	public SystemSettingSet save(SystemSettingSet entity) {
		return null;
	}

	@Override
	public SystemSettingSet findOne(String id) {
		return null;
	}

	@Override
	public boolean exists(String id) {
		return false;
	}

	public Iterable<SystemSettingSet> findAll() {
		return null;
	}

	public long count() {
		return 0;
	}

	@Override
	public void delete(String id) {

	}

	@Override
	public void delete(SystemSettingSet entity) {

	}

	public void delete(Iterable<? extends SystemSettingSet> entities) {

	}

	public void deleteAll() {

	}

	@Override
	public SystemSettingSet findByCode(final String code, final User u) {
		// A null user fails with IllegalArgumentException from Spring's Assert before the query
		// runs; the same check guards findAllWithParameter and getConfigIntern.
		Assert.notNull(u);

		// selectOne expects at most one row; MyBatis throws TooManyResultsException when the
		// statement returns more.
		return getSqlSession().selectOne(
				mapperNameSpace + ".selectSystemSettingSet",
				new HashMap<String, Object>() {
					{
						put("code", code);						
						put("user", u);
					}
				});
	}

	@Override
	public Iterable<SystemSettingSet> findAllWithParameter(
			final String parameterCode, final User u) {
		Assert.notNull(u);

		return getSqlSession().selectList(
				mapperNameSpace + ".selectSystemSettingSet",
				new HashMap<String, Object>() {
					{						
						// Unlike findByCode this passes no code, only the parameter code, and both
						// mapper flags are always set to true here.
						put("parameterCode", parameterCode);						
						put("user", u);
						put("onlyCustomerSpecificSettings", true);
						put("isOrderByWert", true);
					}
				});
	}

	/**
	 * Selects which conversion getConfigIntern applies to the stored string value.
	 */
	private enum ParamType {
		STRING, INT, BOOL;
	}

	@Override
	public String getConfigString(String Verfahren, String Parameter,
			String defaultValue, User u) {
		Object result = getConfigIntern(Verfahren, Parameter, defaultValue, u,
				ParamType.STRING);
		// Any non-String result falls back to defaultValue. Since getConfigIntern returns either
		// the parsed value or this same default, the cast cannot fail.
		if (result != null && result instanceof String)
			return (String) result;
		else
			return defaultValue;
	}

	@Override
	public Integer getConfigInt(String Verfahren, String Parameter,
			Integer defaultValue, User u) {
		Object result = getConfigIntern(Verfahren, Parameter, defaultValue, u,
				ParamType.INT);
		if (result != null && result instanceof Integer)
			return (Integer) result;
		else
			return defaultValue;
	}

	@Override
	public Boolean getConfigBool(String Verfahren, String Parameter,
			Boolean defaultValue, User u) {
		Object result = getConfigIntern(Verfahren, Parameter, defaultValue, u,
				ParamType.BOOL);
		if (result != null && result instanceof Boolean)
			return (Boolean) result;
		else
			return defaultValue;
	}

	/**
	 * Returns the converted value of the single parameter found for code Verfahren and parameter
	 * Parameter. It returns defaultValue instead when no set is found, the set does not hold
	 * exactly one parameter, the value is null or the value cannot be parsed for the requested
	 * type.
	 */
	public Object getConfigIntern(final String Verfahren,
			final String Parameter, Object defaultValue, final User u,
			final ParamType type) {
		Assert.notNull(u);
		SystemSettingSet s = null;

		s = getSqlSession().selectOne(mapperNameSpace + ".selectSystemSettingSet",
				new HashMap<String, Object>() {
					{						
						put("code", Verfahren);						
						put("parameterCode", Parameter);
						put("user", u);
					}
				});

		if (s != null) {
			// Zero parameters and several parameters both count as not uniquely found and are only
			// logged as a warning.
			if (s.getParameters().size() == 1) {
				SystemSettingParameter p = s.getParameters().get(0);
				if (p.getValue() != null) {
					switch (type) {
					case STRING: {
						return p.getValue();
					}
					case INT: {
						try {
							// E.g. "42" gives 42, while "4.2" or " 42" fails parsing, logs an
							// error and returns the default.
							return Integer.valueOf(p.getValue());
						} catch (NumberFormatException e) {
							log.error(String.format(
									"Parameter %s/%s: kein gültiger Wert für Integer: %s",
									Verfahren, Parameter, p.getValue()));
							return defaultValue;
						}
					}
					case BOOL: {
						// textual values such as "true"/"false" are accepted besides numeric ones
						if ("true".equalsIgnoreCase(p.getValue()) || "false".equalsIgnoreCase(p.getValue()))
							return Boolean.valueOf(p.getValue());
						// For numbers, "1" gives true, and any other integer such as "0" or "2"
						// gives false, because Boolean.valueOf of a numeric string is false. Text
						// like "yes" is not a number, so it logs an error and returns the default.
						try {
							return ((Integer.valueOf(p.getValue()).intValue() == 1)|| 
									(Boolean.valueOf(p.getValue())));
						} catch (NumberFormatException e) {
							log.error(String.format(
									"Parameter %s/%s: kein gültiger Wert für Boolean: %s",
									Verfahren, Parameter, p.getValue()));
							return defaultValue;
						}
					}

					// Breaking out of the switch reaches the final return of defaultValue.
					default:
						break;
					}
				} else {
					log.warn(String.format("Parameter %s/%s: Wert null ",
							Verfahren, Parameter));
					// Standard-Wert zurückliefern
				}
			} else {
				log.warn(String
						.format("Parameter %s/%s: Wert nicht eindeutig gefunden",
								Verfahren, Parameter));
				// Standard-Wert zurückliefern
			}
		}

		return defaultValue;

	}

	public Iterable<SystemSettingSet> findAll(Iterable<String> ids) {
		return null;
	}

	public <S extends SystemSettingSet> Iterable<S> save(Iterable<S> entities) {
		return null;
	}

}
