package de.garrinor.core.importer.processor;

import de.garrinor.domain.data.xml.importer.Encapsulation;
import de.garrinor.domain.data.xml.importer.Field;
import de.garrinor.domain.data.xml.importer.FieldDefinition;
import de.garrinor.domain.data.xml.importer.Row;
import de.garrinor.domain.data.xml.importer.TableDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Helfer-Klasse zum Umwandeln des generischen Import-XMLs in die Domain-Objekte TableDefinition, Row und Field
 */
public class ImportInstructionDomainBuilder {

	private static final Logger log = LoggerFactory.getLogger( ImportInstructionDomainBuilder.class );

	/**
	 * Keeps state between SAX events: the current table and field definition, encapsulation, row
	 * and field. Each parser creates one builder, and this list is never cleared.
	 */
	private final List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();

	private TableDefinition currentTableDefinition;

	private FieldDefinition currentFieldDefinition;

	private Encapsulation currentEncapsulation;

	/**
	 * Collects one field's text over several characters() calls, since SAX may split one text node
	 * into chunks. Null means no text has been seen yet for the current field.
	 */
	private StringBuilder chunkedContent;

	private Field currentField;

	private Row currentRow;

	/**
	 * While true, character data goes to the current field definition's default value instead of a
	 * data field.
	 */
	private boolean captureDefaultValue;

	/**
	 * String in boolschen Wert umwandeln
	 */
	private boolean string2Bool( String value ) {
		// Only "true" in any case or "1" give true; any other text, such as "yes", gives false.
		// value must not be null.
		return value.equalsIgnoreCase( "true" ) || "1".equals( value );
	}

	/**
	 * Konvertiert Strings in Booleans. Wenn der String leer ist, wird der Default-Wert zurueckgegeben
	 *
	 * @param value     Boolean als String
	 * @param defValue  Default-Wert
	 * @return <code>true</code> oder <code>false</code>
	 */
	private boolean boolValueOrDefault( String value, boolean defValue ) {
		// Null or empty gives defValue; "0" gives false.
		return StringUtils.isEmpty( value ) ? defValue : string2Bool( value );
	}

	/**
	 *
	 * @param value        String-Wert
	 * @param defaultValue Default-String
	 * @return value oder defaultValue, wenn value leer ist
	 */
	private String valueOrDefault( String value, String defaultValue ) {
		return StringUtils.isEmpty( value ) ? defaultValue : value;
	}

	/**
	 * Neue Table erstellen
	 *
	 * @param id                    Objekt-ID
	 * @param targetTable           Zieltabelle
	 * @param autoTruncateStrings   true oder false als String
	 * @param warnOnStringTruncate  true oder false als String
	 */
	public void createTableDefinition( String id, String targetTable, String autoTruncateStrings, String warnOnStringTruncate ) {
		currentTableDefinition = new TableDefinition();
		currentTableDefinition.setId( id );
		currentTableDefinition.setTargetTable( targetTable );
		// Flags are set only when given; otherwise TableDefinition keeps its own defaults.
		if ( !StringUtils.isEmpty( autoTruncateStrings ) ) {
			currentTableDefinition.setAutoTruncateStrings( string2Bool( autoTruncateStrings ) );
		}
		if ( !StringUtils.isEmpty( warnOnStringTruncate ) ) {
			currentTableDefinition.setWarnOnStringTruncate( string2Bool( warnOnStringTruncate ) );
		}
	}

	/**
	 * Neue Field-Definition erstellen
	 *
	 * @param id                    Objekt-ID
	 * @param targetField           Zielfeld
	 * @param autoTruncateStrings   true oder false als String
	 * @param warnOnStringTruncate  true oder false als String
	 */
	public void createFieldDefinition( String id, String targetField, String autoTruncateStrings, String warnOnStringTruncate ) {
		this.currentFieldDefinition = new FieldDefinition();
		// Without an id, the target field name serves as the id and so as the key in the table's
		// field map.
		currentFieldDefinition.setId( valueOrDefault( id, targetField ) );
		currentFieldDefinition.setTargetField( targetField );
		// Checked before the table defaults are read. Outside a tableDefinition this throws
		// IllegalArgumentException.
		Assert.notNull( currentTableDefinition, "starting fielddefinition without current tabledefinition" );
		// Table-Attribute als Default
		currentFieldDefinition.setAutoTruncateStrings( boolValueOrDefault( autoTruncateStrings, currentTableDefinition.isAutoTruncateStrings() ) );
		currentFieldDefinition.setWarnOnStringTruncate( boolValueOrDefault( warnOnStringTruncate, currentTableDefinition.isWarnOnStringTruncate() ) );
	}

	/**
	 * Neue Encapsulation erstellen; transaktional, wenn die Methode 'transaction' ist
	 *
	 * @param method Optionaler String wenn nicht null - sollte 'transaction' sein
	 */
	public void createEncapsulation( String method ) {
		currentEncapsulation = new Encapsulation();
		// Any other method value, null included, gives a non-transactional encapsulation.
		boolean transactional = ImportInstructionConstants.XML_ATTRIBUTE_VALUE_TRANSACTION.equals( method );
		currentEncapsulation.setTransactional( transactional );
	}

	/**
	 * Neue Row erstellen
	 *
	 * @param id optionale Zeilen-ID
	 */
	public void createRow( String id ) {
		currentRow = new Row( id, new ArrayList<Field>() );
	}

	/**
	 * Neue Feld erstellen
	 *
	 * @param fieldId optionale Feld-ID
	 */
	public void createField( String fieldId ) {
		currentField = new Field();
		currentField.setId( fieldId );
	}

	/**
	 * Erzeugen Definition Field Default Value
	 */
	public void captureFieldDefaultValue() {
		this.captureDefaultValue = true;
	}

	/**
	 * Schliessen Feld -Standardwert
	 */
	public void closeFieldDefaultValue() {
		this.captureDefaultValue = false;
	}

	/**
	 * Schliesse Table Definition
	 */
	public void closeTableDefinition() {
		// Stored for processDeclaration; also ends any default-value capture still open.
		tableDefinitions.add( currentTableDefinition );
		currentTableDefinition = null;
		this.captureDefaultValue = false;
	}

	/**
	 * Schliesse die aktuelle Felddefinition und speichert sie in der aktuellen Table-Definiton
	 */
	public void closeFieldDefinition() {
		// A later field definition with the same id replaces the earlier one in the map.
		currentTableDefinition.getFieldDefinitionMap().put( currentFieldDefinition.getId(), this.currentFieldDefinition );
		this.currentFieldDefinition = null;
		this.captureDefaultValue = false;
	}

	/**
	 * Schliesse aktuelle Zeile und fuegt sie der Kapselung hinzu
	 */
	public void closeRow() {
		// Rows collect in the current encapsulation and are handed on only when the encapsulation
		// element ends.
		currentEncapsulation.getRowList().add( currentRow );
		currentRow = null;
	}

	/**
	 * Schliesst die aktuelle Kapselung
	 */
	public void closeEncapsulation() {
		currentEncapsulation = null;
	}

	/**
	 * Schliesst das aktuelle Feld und schreibt den Wert aus chunkedContent
	 */
	public void closeField() {
		// A field without any character data is not added to the row.
		if ( chunkedContent != null ) {
			String content = chunkedContent.toString();
			currentField.setValue( content );
			this.chunkedContent = null;
			// Feld in die Liste schreiben und auf null setzen
			currentRow.getFieldList().add( currentField );
		}
		this.currentField = null;
	}

	/**
	 * @return true, wenn die aktuelle Field-Definition bekannt ist
	 */
	public boolean isFieldDefinitionCurrentlyActive() {
		return this.currentFieldDefinition != null;
	}

	/**
	 * @return true, wenn das aktuelle Feld bekannt ist
	 */
	public boolean isFieldCurrentlyActive() {
		return this.currentField != null;
	}

	/**
	 * @return Aktuelle Felddefinition, wenn vorhanden
	 */
	public FieldDefinition getCurrentFieldDefinition() {
		return this.currentFieldDefinition;
	}

	/**
	 * @return Aktuelle Kapselung
	 */
	public Encapsulation getCurrentEncapsulation() {
		return this.currentEncapsulation;
	}

	/**
	 * @return Liste mit allen bekannten Tabellendefinitionen
	 */
	public List<TableDefinition> getTableDefinitions() {
		return tableDefinitions;
	}

	/**
	 * Hinzufuegen des angegebenen Inhalts zum aktuellen Feld oder dem Standardfeldwert.<br>
	 * Wird bei einem Zeichen-Ereignis des Parsers aufgerufen
	 *
	 * @param ch     Quelle
	 * @param start  Startposition
	 * @param length Laenge
	 */
	public void appendToField( char[] ch, int start, int length ) {
		// Default-value capture takes priority over field content. Outside both, only whitespace
		// is allowed.
		if ( this.isFieldDefinitionCurrentlyActive() && this.captureDefaultValue ) {
			String defaultValue = this.currentFieldDefinition.getDefaultValue();
			this.currentFieldDefinition.setDefaultValue( defaultValue + String.copyValueOf( ch, start, length ) );
		}
		else if ( this.isFieldCurrentlyActive() ) {
			if ( this.chunkedContent == null ) {
				this.chunkedContent = new StringBuilder( 1024 );
			}
			this.chunkedContent.append( String.copyValueOf( ch, start, length ) );
		}
		else {
			String content = String.copyValueOf( ch, start, length );
			// Whitespace between elements is ignored. Any other text outside a field or default
			// value stops the parse with ImportProcessorException.
			if ( StringUtils.isNotBlank( content ) ) {
				log.error( "Content at invalid location in generic import xml found! [{}]", content );
				throw new ImportProcessorException( "Content at invalid location in generic import xml found!" );
			}
		}
	}

}
