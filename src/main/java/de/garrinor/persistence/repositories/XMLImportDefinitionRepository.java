/*
 * Read access to stored XML import definitions: all of them, those of one context, or a single one
 * looked up by identifier, context and version.
 */
package de.garrinor.persistence.repositories;

import de.garrinor.domain.data.xml.XMLImportDefinition;

import java.util.Collection;

public interface XMLImportDefinitionRepository {

	Collection<XMLImportDefinition> listAll();

	Collection<XMLImportDefinition> listAllByContext(String context);

	XMLImportDefinition findByIdentifier(String identifier, String context,String version,boolean loadResources);
	
}
