package de.garrinor.xmljobs.flow;

/**
 * Allgemeines Interface für einen XML-Flow.
 */
public interface XmlFlow {

    /**
     * Führt den XmlFlow mit den übergebenen Daten aus.
     * @param flowContext Globaler Kontext für die Ausführung.
     */
    void execute(FlowContext flowContext);
    
}
