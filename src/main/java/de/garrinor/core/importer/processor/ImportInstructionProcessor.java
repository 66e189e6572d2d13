package de.garrinor.core.importer.processor;

import de.garrinor.domain.data.xml.importer.Encapsulation;
import de.garrinor.domain.data.xml.importer.TableDefinition;

import java.util.List;

/**
 * Receives the parser's results: all declared tables when the declaration element ends, and each
 * encapsulation when its element ends.
 */
public interface ImportInstructionProcessor {

	/**
	 * Deklarationsabschnitt; Definition verwendeter Tabellen, Spalten und aller Standardeinstellungen
	 */
	public void processDeclaration( List<TableDefinition> declaredTables ) throws ImportProcessorException;

	/**
	 * Daten, die verarbeitet werden sollen
	 *
	 * @param encapsulation Daten-Objekt
	 */
	public void processEncapsulation( Encapsulation encapsulation ) throws ImportProcessorException;

}
