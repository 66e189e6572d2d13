package de.garrinor.core.exporter.parser;

import de.garrinor.domain.FileResource;
import de.garrinor.domain.data.xml.exporter.FragmentDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;

/**
 * Builds a FragmentDefinition from a stored definition file. The repository resolves
 * fragment-include locations relative to that resource.
 */
public interface FragmentDefinitionParser {
    /**
     * Parses the contents of fileResource and creates a  fragment definition. Note that included fragments
     * require other fileResources and therefore need a reference to the fileResourceRepository
     */
    FragmentDefinition parseFragmentDefinition(FileResource resource, FileResourceRepository fileResourceRepository);
}
