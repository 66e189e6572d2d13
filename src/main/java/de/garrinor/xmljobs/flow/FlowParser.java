package de.garrinor.xmljobs.flow;

import de.garrinor.domain.FileResource;
import de.garrinor.xmljobs.job.domain.JobParameter;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interface für einen konkreten XML-Workflow-Parser.
 */
public interface FlowParser {

    /**
     * Ermittelt, ob der Parser die übergebene XML-Konfiguration unterstützt.
     *
     * @param tag Wurzelelement der XML-Konfiguration, die geprüft wird.
     * @return <code>true</code> wenn die konkrete Ressource vom Parser unterstützt wird.
     */
    boolean supports(Element tag);

    /**
     * Parst eine XML-Flow-Konfiguration und baut damit ein Job-Objekt auf.
     *
     * @param resource Ressource, die den Job enthält, z.B. die Konstanten für den Flow.
     * @return Das vorbelegte Job-Objekt.
     */
    XmlFlow parseXmlFlow(FileResource resource);

    /**
     * Parst die Parameter eines Job-Flows.
     *
     * @param resource Ressource, die den Job enthält, z.B. die Konstanten für den Flow.
     * @return Die Liste der gefundenen Parameter.
     */
    List<JobParameter> parseJobParameters(FileResource resource);

    /**
     * Parst die RenderingHints für einen Job-Flow.
     *
     * @param resource Ressource, die den Job enthält, z.B. die Konstanten für den Flow.
     * @return Die gefundenen RenderingHints als Map.
     */
    public Map<String, String> parseRenderingHints(FileResource resource);
}
