package de.garrinor.xmljobs.flow;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.domain.FileResource;
import de.garrinor.xmljobs.flow.domain.JobNotSupportedException;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Factory, die einen {@link FlowParser} für eine übergebene XML-Datei liefert.
 */
public class FlowParserFactory {

    private List<FlowParser> flowParsers;

    public FlowParserFactory() {
        super();
    }

    public void setFlowParsers(List<FlowParser> flowParsers) {
        this.flowParsers = flowParsers;
    }

    /**
     * Ermittelt den passenden Parser für die übergebene Konfiguration.
     *
     * @param configFile Das FileResource, dessen Parser gesucht wird.
     * @return Der passenden Parser für das {@link FileResource}.
     * @throws JobNotSupportedException Wenn kein passender Parser gefunden wurde.
     */
    public FlowParser getFlowParser(FileResource configFile) throws JobNotSupportedException {
        XMLTag root = XMLDoc.from(new ByteArrayInputStream(configFile.getContent()), false);
        for (FlowParser flowParser : this.flowParsers) {
            if (flowParser.supports(root.getCurrentTag())) {
                return flowParser;
            }
        }
        throw new JobNotSupportedException(String.format("Kein Parser für den Namespace '%s' gefunden.", root.getCurrentTag().getNamespaceURI()));
    }

}
