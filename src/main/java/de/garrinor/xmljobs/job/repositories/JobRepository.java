/*
 * Read access to XML job definitions, listed all together or by context, or found by id or by
 * identifier, context and version, plus update.
 */
package de.garrinor.xmljobs.job.repositories;

import de.garrinor.xmljobs.job.domain.XmlJobDefinition;

import java.util.List;

public interface JobRepository {
	List<XmlJobDefinition> listAll();
	List<XmlJobDefinition> listAllByContext(String context);
	XmlJobDefinition findById(String id, boolean withDetails);
	XmlJobDefinition findByIdentifier(String identifier, String context,
			String version, boolean withDetails);
	XmlJobDefinition update(XmlJobDefinition xmlJobDefinition);
}
