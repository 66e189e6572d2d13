/*
 * Declares the lookups for XML export definitions: all of them, those in one context, or one by
 * identifier, context and version, optionally with resources.
 */
package de.garrinor.persistence.repositories;

import de.garrinor.domain.data.xml.XMLExportDefinition;

import java.util.Collection;

public interface XMLExportDefinitionRepository {

    public Collection<XMLExportDefinition> listAll();
    public Collection<XMLExportDefinition> listAllByContext(String context);
    public XMLExportDefinition findByIdentifier(String identifier, String context, String version, boolean loadResources);
}
