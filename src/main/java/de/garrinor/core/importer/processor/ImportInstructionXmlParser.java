/*
 * Streams the generic import XML through SAX and turns the events into domain objects held by a
 * builder. Element starts and ends open and close table definitions, field definitions, default
 * values, encapsulations, rows and fields. Text goes to whichever field or default value is open,
 * and processing instructions set options on the open field definition. When a declaration element
 * ends, the processor receives every table definition collected so far. When each encapsulation
 * ends, the processor receives that encapsulation with the rows closed inside it, so data is
 * handed over one encapsulation at a time during the parse.
 */
package de.garrinor.core.importer.processor;

import de.garrinor.domain.data.xml.importer.ConversionHint;
import de.garrinor.domain.data.xml.importer.FieldDefinition;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX-Parser als Vorlage für den generischen Datenimport
 */
public class ImportInstructionXmlParser extends DefaultHandler {

	/**
	 * Receives the declared tables and each finished encapsulation as the parse reaches them.
	 */
	private ImportInstructionProcessor processor;

	private ImportInstructionDomainBuilder domainBuilder;

	/**
	 * Konstruktor
	 *
	 * @param processor Referenz auf ImportProcessor-Objekt
	 */
	public ImportInstructionXmlParser( ImportInstructionProcessor processor ) {
		this.processor = processor;
		// One builder per parser instance holds all parse state, so the table definitions
		// collected by an instance stay in its list across everything it parses.
		this.domainBuilder = new ImportInstructionDomainBuilder();
	}

	/**
	 * Parst den InputStream
	 *
	 * @param stream Inputstream
	 */
	public void parse( InputStream stream ) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// keine externen Entities und DTDs laden
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		SAXParser parser = factory.newSAXParser();
		// Drives the callbacks below synchronously; exceptions thrown from them end the parse.
		parser.parse( stream, this );
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
		// Deklaration
		if ( ImportInstructionConstants.XML_ELEMENT_TABLE_DEFINITION.equals( qName ) ) {
			String id = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_ID );
			String targetTable = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_TARGET_TABLE );
			String autoTruncateStrings = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_AUTO_TRUNC_STR );
			String warnOnStringTruncate = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_WARN_TRUNC_STR );
			// getValue returns null for absent attributes, and empty or null truncation flags
			// leave the table's own defaults in place.
			domainBuilder.createTableDefinition( id, targetTable, autoTruncateStrings, warnOnStringTruncate );
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_FIELD_DEFINITION.equals( qName ) ) {
			String id = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_ID );
			String targetField = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_TARGET_FIELD );
			String autoTruncateStrings = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_AUTO_TRUNC_STR );
			String warnOnStringTruncate = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_WARN_TRUNC_STR );
			// An empty id falls back to target-field, and empty truncation flags inherit the
			// enclosing table's values, so a fieldDefinition outside a tableDefinition fails the
			// builder's assertion.
			domainBuilder.createFieldDefinition( id, targetField, autoTruncateStrings, warnOnStringTruncate );
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_DEFAULT_VALUE.equals( qName ) ) {
			// Turns on default-value capture, so character data is appended to the open field
			// definition's default value until the element ends.
			this.domainBuilder.captureFieldDefaultValue();
		}
		// Daten
		else if ( ImportInstructionConstants.XML_ELEMENT_ENCAPSULATION.equals( qName ) ) {
			String transactionMethod = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_METHOD );
			domainBuilder.createEncapsulation( transactionMethod );
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_ROW.equals( qName ) ) {
			String rowId = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_D );
			// The row id comes from the "d" attribute, not from "id".
			domainBuilder.createRow( rowId );
		}
		// Daten: Feld
		if ( ImportInstructionConstants.XML_ELEMENT_FIELD.equals( qName ) ) {
			String fieldId = attributes.getValue( ImportInstructionConstants.XML_ATTRIBUTE_D );
			domainBuilder.createField( fieldId );
		}

		// wrap up
		super.startElement( uri, localName, qName, attributes );
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters( char ch[], int start, int length ) throws SAXException {
		// SAX can deliver one element's text in several chunks, so the builder appends them. Blank
		// text between elements is ignored, while non-blank text outside a field or default value
		// throws ImportProcessorException.
		domainBuilder.appendToField( ch, start, length );
		super.characters( ch, start, length );
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction( String target, String data ) throws SAXException {

		// Instructions inside a data field are ignored.
		if ( this.domainBuilder.isFieldCurrentlyActive() ) {
			return; //TODO: handle instructions for fields?
		}
		// The target is not checked, only the trimmed data; for example, <?x allow-update="false"
		// ?> yields data allow-update="false", which disables updates on the open field
		// definition. Unrecognized data changes nothing.
		data = data.trim();
		FieldDefinition currentFieldDefinition = this.domainBuilder.getCurrentFieldDefinition();

		if ( ImportInstructionConstants.XML_ATTRIBUTE_VALUE_ALLOW_UPDATE_FALSE.equals( data ) ) {
			currentFieldDefinition.setUpdateAllowed( false );
		}
		else if ( ImportInstructionConstants.XML_ATTRIBUTE_VALUE_ALLOW_UPDATE_TRUE.equals( data ) ) {
			currentFieldDefinition.setUpdateAllowed( true );
		}
		else if ( ImportInstructionConstants.XML_ATTRIBUTE_VALUE_UPDATE_ROW_IF_VALUES_EQUAL.equals( data ) ) {
			currentFieldDefinition.setValuesEqual( true );
		}
		else if ( ImportInstructionConstants.XML_ATTRIBUTE_VALUE_TYPE_CONVERT_BINHEX2BLOB.equals( data ) ) {
			currentFieldDefinition.setConversionHint( ConversionHint.BINARY_HEX_TO_BLOB );
		}
		else if ( ImportInstructionConstants.XML_ATTRIBUTE_VALUE_TYPE_CONVERT_BOOL2INT.equals( data ) ) {
			currentFieldDefinition.setConversionHint( ConversionHint.BOOLEAN_TO_INT );
		}

		super.processingInstruction( target, data );
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement( String uri, String localName, String qualifiedName ) throws SAXException {
		if ( ImportInstructionConstants.XML_ELEMENT_TABLE_DEFINITION.equals( qualifiedName ) ) {
			domainBuilder.closeTableDefinition();
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_FIELD_DEFINITION.equals( qualifiedName ) ) {
			domainBuilder.closeFieldDefinition();
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_DEFAULT_VALUE.equals( qualifiedName ) ) {
			this.domainBuilder.closeFieldDefaultValue();
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_ROW.equals( qualifiedName ) ) {
			domainBuilder.closeRow();
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_FIELD.equals( qualifiedName ) ) {
			// The builder adds the field to its row only if text was captured, so an empty field
			// element is left out of the row.
			domainBuilder.closeField();
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_DECLARATION.equals( qualifiedName ) ) {
			// The processor receives the builder's whole table-definition list, including all
			// tables closed before this point.
			processor.processDeclaration( domainBuilder.getTableDefinitions() );
		}
		else if ( ImportInstructionConstants.XML_ELEMENT_ENCAPSULATION.equals( qualifiedName ) ) {
			// Rows were added to this encapsulation as each row element closed, so it now holds
			// every row in it.
			processor.processEncapsulation( domainBuilder.getCurrentEncapsulation() );
		}
		super.endElement( uri, localName, qualifiedName );
	}

}
