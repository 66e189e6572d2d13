package de.garrinor.etl.domain;

import de.garrinor.domain.EntityBase;
import de.garrinor.domain.FileResource;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored ETL job: a zipped Kettle file repository and the name of the job at its root that a
 * run starts (the file &lt;kettleRootJobName&gt;.kjb).
 */
@Getter
@Setter
public class EtlJobDefinition extends EntityBase {

	private static final long serialVersionUID = 6410285179541785712L;

	private String context;
	private String identifier;
	private String version;
	private FileResource kettleRepoZipFileResource;
	private String kettleRootJobName;
}
