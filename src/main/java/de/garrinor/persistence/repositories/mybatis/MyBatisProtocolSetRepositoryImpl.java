/*
 * Reads protocol sets through MyBatis statements in the ProtocolSetMapper namespace. The paged
 * query turns its filter arguments into a parameter map and picks the listAll or listAllNoS50
 * statement by the queryUserTable flag. It then wraps the returned list into a Page with
 * PagingHelper. Lookups by id use the same statements with only an id key, and the remaining
 * repository methods throw NotImplementedException.
 */
package de.garrinor.persistence.repositories.mybatis;

import de.garrinor.bss.adapter.ProtocolEntryFilter;
import de.garrinor.domain.protocol.ProtocolSet;
import de.garrinor.ip1.persistence.repositories.ProtocolSetRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class MyBatisProtocolSetRepositoryImpl extends SqlSessionDaoSupport
		implements ProtocolSetRepository {

	private final String MAPPER_NAMESPACE_DEF = "de.garrinor.mybatis.sqlmaps.ProtocolSetMapper";
	private String mapperNameSpace = MAPPER_NAMESPACE_DEF;

	public Iterable<ProtocolSet> findAll(Sort sort) {
		throw new NotImplementedException();
	}

	public Page<ProtocolSet> findAll(Pageable pageable) {
		throw new NotImplementedException();
	}

	/**
	 * Splits the search text on spaces into upper-cased LIKE patterns, e.g. "foo  bar" gives
	 * "%FOO%" and "%BAR%", with repeated spaces producing no empty tokens. Null or empty text
	 * gives an empty list, never null.
	 */
	private List<String> evalSearchItems(String serachText) {
		ArrayList<String> res = new ArrayList<String>();
		if (StringUtils.isNotEmpty(serachText)) {
			for (String token : StringUtils.split(serachText, " ")) {
				if (StringUtils.isNotBlank(token))
					res.add("%" + StringUtils.upperCase(token) + "%");
			}
		}
		return res;
	}

	@Override
	public Page<ProtocolSet> findAll(Pageable pageable,
			final String[] codeFilters, final int mlevel,
			final DateTime dateFrom, final DateTime dateTo,
			final String searchText, final String groupId, final ProtocolEntryFilter protocolEntryFilter, Boolean queryUserTable) {

		// queryUserTable is unboxed here, so it must not be null. The map's initializer runs
		// before selectList is called, so every key is in place for the statement.
		List<ProtocolSet> res = getSqlSession().selectList(mapperNameSpace + (queryUserTable ? ".listAll" : ".listAllNoS50"),
				new HashMap<String, Object>() {
					{
						// Passes the map under construction so the paging helper can write its
						// keys into it.
						PagingHelper.convertPageRequestToMyBatis(this, pageable);
						// The ORDER BY clause is generated from the pageable's sort together with
						// the configuration of the listAll mapped statement.
						put("orderByClause", SortHelper.generateOrderByClause(pageable.getSort(),
								MyBatisProtocolSetRepositoryImpl.this.getSqlSession().getConfiguration().getMappedStatement(mapperNameSpace + ".listAll")));
						// An empty filter array is treated like null, and no codeFilters key is
						// added.
						if (codeFilters != null && codeFilters.length > 0) {
							put("codeFilters", codeFilters);
						}
						put("mlevel", mlevel);
						if (dateFrom != null) {
							put("dateFrom", dateFrom.toDate());
						}
						if (dateTo != null) {
							// The value passed is dateTo plus one day, e.g. midnight of day D
							// becomes midnight of day D+1.
							DateTime newDateTo = dateTo.plusDays(1);
							put("dateTo", newDateTo.toDate());
						}
						// searchItems is always present, possibly as an empty list.
						put("searchItems", evalSearchItems(searchText));
						put("refCode", groupId);
						// ALL_ROOT_ENTRIES maps to level "0" and ALL_DETAIL_ENTRIES to "1". Any
						// other filter value, including null, leaves tvLvl unset.
						if(protocolEntryFilter == ProtocolEntryFilter.ALL_ROOT_ENTRIES)
							put("tvLvl", "0");
						if(protocolEntryFilter == ProtocolEntryFilter.ALL_DETAIL_ENTRIES)
							put("tvLvl", "1");

					}
				});

		return PagingHelper.createPageResult(res, pageable);
	}

	public Iterable<ProtocolSet> findAll() {
		throw new NotImplementedException();
	}

	@Override
	public ProtocolSet save(ProtocolSet entity) {
		throw new NotImplementedException();
	}

	@Override
	public ProtocolSet findOne(final String id) {
		// Without the flag this lookup always uses listAll. The overload below lets the caller
		// pick listAllNoS50 and must not be given a null flag.
		return getSqlSession().selectOne(mapperNameSpace + ".listAll",
				new HashMap<String, Object>() {
					{
						put("id", id);
					}
				});
	}
	
	@Override
	public ProtocolSet findOne(final String id, Boolean queryUserTable) {
		return getSqlSession().selectOne(mapperNameSpace + (queryUserTable ? ".listAll" : ".listAllNoS50"),
				new HashMap<String, Object>() {
					{
						put("id", id);
					}
				});
	}

	@Override
	public boolean exists(String id) {
		throw new NotImplementedException();
	}

	public long count() {
		throw new NotImplementedException();
	}

	@Override
	public void delete(String id) {
		throw new NotImplementedException();
	}

	@Override
	public void delete(ProtocolSet entity) {
		throw new NotImplementedException();
	}

	public void delete(Iterable<? extends ProtocolSet> entities) {
		throw new NotImplementedException();
	}

	public void deleteAll() {
		throw new NotImplementedException();
	}

	public Iterable<ProtocolSet> findAll(Iterable<String> ids) {
		throw new NotImplementedException();
	}

	public <S extends ProtocolSet> Iterable<S> save(Iterable<S> entities) {
		throw new NotImplementedException();
	}

}
