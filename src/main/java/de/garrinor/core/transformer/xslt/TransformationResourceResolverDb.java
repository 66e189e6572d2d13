package de.garrinor.core.transformer.xslt;

import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.ByteArrayInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Resolves xsl:include, xsl:import and document() through the file resource repository,
 * relative to the base URI "fileresource:/&lt;context&gt;/&lt;full name&gt;" of the including resource.
 * </p>
 */
public class TransformationResourceResolverDb implements URIResolver {

    private final FileResourceRepository fileResourceRepository;

    public TransformationResourceResolverDb(final FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }

    @Override
    public Source resolve(final String href, final String base) throws TransformerException {
        // [context, full name of the base resource]
        String[] baseParts = StringUtils.removeStart(base, FileResource.URI_SCHEME + ":/").split("/", 2);
        FileResource resource = fileResourceRepository.findByRelativeFilename(href, baseParts[1], baseParts[0]);
        if (resource == null) {
            throw new TransformerException("File resource '" + href + "' relative to '" + base + "' not found.");
        }
        return new StreamSource(new ByteArrayInputStream(resource.getContent()), resource.getURI());
    }
}
