package de.garrinor.etl.persistence.repositories;

import de.garrinor.etl.domain.EtlJobDefinition;

import java.util.List;

/**
 * The find methods return the definition with its zip content loaded, or null; list returns the
 * definitions without content.
 */
public interface EtlJobDefinitionRepository {

	EtlJobDefinition findById(String id);

	EtlJobDefinition findByContextAndIdentifierAndVersion(String context, String identifier, String version);

	List<EtlJobDefinition> list();
}
