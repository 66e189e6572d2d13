/*
 * Plain bean describing an entity-based data source: its main query, entity, expressions for id,
 * cache key and element acceptance, detail view, and query parameters.
 */
package de.garrinor.domain.data.xml.exporter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class CubaDatasource {

	private String mainQueryName;
	private String entityName;
	private String idExpression;
	private String cacheKeyExpression;
	private String detailViewName;
	private List<CubaDatasourceQueryParameter> queryParameter;
	private String acceptElementExpression;

	private boolean queryDeletedEntities;

}
