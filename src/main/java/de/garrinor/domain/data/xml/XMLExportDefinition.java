/*
 * Holds the settings of one XML export: its identity and description, the mapping, template and
 * schema file resources, and the data source that feeds it. The provider type chooses between a
 * JDBC datasource name and a REST URL, and supports() checks a server version against the stored
 * version range.
 */
package de.garrinor.domain.data.xml;

import de.garrinor.core.version.VersionNumber;
import de.garrinor.core.version.VersionNumberRange;
import de.garrinor.domain.EntityBase;
import de.garrinor.domain.FileResource;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class XMLExportDefinition extends EntityBase {

	private static final long serialVersionUID = 802103330731855596L;

	private String context;
	private String version;
	private String identifier;
	private String description;
	private VersionNumberRange supportedServerVersions = VersionNumberRange
			.create("* - *");
	private String defaultExportName;

	private FileResource mappingFileResource;
	private FileResource templateFileResource;
	private FileResource xsdFileResource;

	private DataProviderType dataProviderType = DataProviderType.DPT_JDBC;
	private String jdbcDatasourceName;
	private String restDatasourceUrl;

	/**
	 * Returns false instead of failing when the range has been set to null. With the initial range
	 * this comes down to the range's own in() check.
	 */
	public boolean supports(VersionNumber version) {
		return supportedServerVersions != null
				&& supportedServerVersions.in(version);
	}

}
