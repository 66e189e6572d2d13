/*
 * Holds the settings of one Pentaho Kettle transformation step that works against a CMIS
 * repository, and moves them between memory, step XML and a Kettle repository. getXML and saveRep
 * write each setting except the session under the TAGNAME constants, and loadXML and readRep read
 * them back under the same names, so both sides must change together. The two property maps become
 * repeated child elements in XML and indexed attributes in the repository. check reports missing
 * settings for the selected action, getFields adds one string output field, and getStep and
 * getStepData give the engine its runtime objects.
 */
package de.garrinor.etl.dms;

import de.garrinor.etl.dms.Types.CmisObject;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the class as a Kettle step plugin with id CMIS2; name, description and category are
 * message keys resolved in the de.garrinor.etl.dms message bundle rather than literal texts.
 */
@Step(
		id = "CMIS2", 
		image = "cmis.png", 
		i18nPackageName = "de.garrinor.etl.dms", 
		name = "Step.Name", 
		description = "Step.TooltipDesc", 
		categoryDescription = "Step.categoryDescription"
)
public class CmisStepMeta extends BaseStepMeta implements StepMetaInterface {
	
	/**
	 * Boolean settings are stored as Y or N; the readers compare against this with
	 * equalsIgnoreCase, so "y" also reads as true, while any other text or a missing value reads
	 * as false.
	 */
	final String YES = "Y";
	/**
	 * Class whose package BaseMessages uses to look up the texts of the check remarks.
	 */
	private static Class<?> PKG = CmisStepMeta.class;

	/**
	 * Each TAGNAME constant is both the XML tag name used by getXML and loadXML and the attribute
	 * code used by saveRep and readRep; renaming one means steps stored earlier lose that setting
	 * when loaded.
	 */
	private static final String TAGNAME_BINDING_ART = "field_binding_art";
	private static final String TAGNAME_BINDING_URL = "field_binding_url";
	private static final String TAGNAME_BINDING_USERNAME = "field_binding_username";
	private static final String TAGNAME_BINDING_PASSWORD = "field_binding_password";
	private static final String TAGNAME_BINDING_PASSWORD_CRYPT = "is_password_crypt";
	private static final String TAGNAME_BINDING_REPOSITORYID = "field_binding_Reposityid";
	private static final String TAGNAME_ISBETRIEBSAKT = "field_is_betriebsakte";
	private static final String TAGNAME_PATH = "field_path";
	private static final String TAGNAME_MIMETYPE = "field_minetype_document";
	private static final String TAGNAME_BETRIEBSAKTE_USE_OWN_KEY = "field_betriebsakte_use_own_key";
	private static final String TAGNAME_BETRIEBSAKTE_KEY = "field_betriebsakte_id_key";
	private static final String TAGNAME_BETRIEBSAKTE_ID_VALUE = "field_betriebsakte_id_value";
	private static final String TAGNAME_SUCHE_ORDNER = "key_suche_ordner";
	private static final String TAGNAME_VORGANG_ID = "field_vorgang_id";
	private static final String TAGNAME_FILECONTENT_INDEX = "field_path_file";
	private static final String TAGNAME_ACTION_SELECTED = "action_selected";
	private static final String TAGNAME_ACTION_VALUE = "action_value";
	private static final String TAGNAME_OUTPUTT_FIELD_NAME = "output_field_name";
	
	// Property - Betriebsakte
	private static final String TAGNAME_FILE_FOLDER_KEY = "table_file_folder_key";
	/**
	 * Value and length are written per entry inside each akte element, and in the repository as
	 * indexed attributes that share the entry's index with the key.
	 */
	private static final String TAGNAME_FILE_FOLDER_VALUE = "table_file_folder_value";
	private static final String TAGNAME_FILE_FOLDER_VALUE_LENGTH = "table_file_folder_value_length";
	private static final String TAGNAME_FILE_FOLDER = "file_folder";
	private static final String TAGNAME_AKTE = "akte";
	
	// Property - Generalakte
	private static final String TAGNAME_FILE_FOLDER_KEY_NEW = "table_file_folder_key_new";
	private static final String TAGNAME_FILE_FOLDER_VALUE_NEW = "table_file_folder_value_new";
	/**
	 * Looked up only inside an akte_new element, so the short name is read relative to that node
	 * and not from the step's top-level tags.
	 */
	private static final String TAGNAME_FILE_FOLDER_VALUE_NEW_TYPE = "type";
	private static final String TAGNAME_FILE_FOLDER_NEW = "file_folder_new";
	private static final String TAGNAME_AKTE_NEW = "akte_new";
	
	/**
	 * The JSON text is stored and restored as one plain string; this class does not parse it.
	 */
	private static final String TAGNAME_FILE_FOLDER_PROPERTIES_JSON = "file_folder_properties_json";
	private static final String TAGNAME_PREFIX_PROPERTIES = "prefix_properties";
	
	// allgemeine
	private String fieldName;//Der Name des Outputfeldes
	
	// Verbindung
	private BindingType bindingArt;//Enumeration zum Typ der Verbindung
	private String bindingUrl;//Die URL für die Verbindung
	private String bindingUsername;//Der Benutzername für die Authentifizierung gegenüber des DMS
	private String bindingPassword;//Das Passwort für die Authentifizierung gegenüber des DMS
	/**
	 * Only a flag that is persisted and exposed through the getter; nothing in this class encrypts
	 * or decrypts the password.
	 */
	private Boolean isBindingPasswordCrypt = false;
	private String bindingReposityId;//Die ID des genutzten Repositories 
	/**
	 * Never written by getXML or saveRep and never read back, so it exists only on this instance
	 * after setSession is called.
	 */
	private Session session;//Die Interaktionsmöglichkeit mit dem DMS
	
		
	// ################################################################ Felder für Aktion CREATE
	// Betriebsakte
	private Boolean isBetriebsakt = false;//Ist es eine Betriebsakte?

	// Datei
	private String path;//Der Pfad zur Datei welche persistiert werden soll
	private String mimetype;//Der MimeType der betreffenden Datei
	
	// Betriebsakte
	private String betriebsakteId;//Die ID der Betriebsakte
	private String betriebsakteKey;//Der key welcher das Feld in dem die ID in CMIS gespeichert wurde, ermöglicht
	private String sucheOrdnerKey;//Der key welcher das Feld in dem die suche OrdnerID in CMIS gespeichert wurde, ermöglicht
	/**
	 * Persisted as Y or N and restored through the YES comparison, like the other Boolean flags.
	 */
	private Boolean betriebsakteUseOwnKey = false;
	
	//AllgemeinVorgangFolderId
	private String vorgangFolderId;
	
	private String prefixProperties;
	
	// ################################################################ Json Parts
	// ################################################################
	private String fileContentIndex;//Das Jsonfeld in dem der FileContent steckt

	// ################################################################ Aactions
	private Actions selectedAction;//Die ausgewählte Aktion
	private String actionValue;//Benötigte Informationen für die Aktion

	// ################################################################ UI
	// ################################################################
	private Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propertiesFolderDocument; // Properties Betriebsakte zu puplocateDocuments
	/**
	 * Map shape for both property maps: property key to a pair whose key is the value and whose
	 * value is the maximum length here, or the type in the New map.
	 */
	private Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propertiesFolderDocumentNew; // Properties Betriebsakte für neue Betriebsakte
	private String fielFolderPropertiesJson;

	/**
	 * Returning true lets Kettle route failing rows from this step to an error-handling hop.
	 */
	public boolean supportsErrorHandling() {
		return true;
	}

	/**
	 * Validiere die Settings, gebe die neuen Regeln mit!
	 * 
	 * @param remarks
	 * @param transMeta
	 * @param stepMeta
	 * @param prev
	 * @param input
	 * @param output
	 * @param info
	 * @param space
	 * @param repository
	 * @param metaStore
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev,
			String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
			IMetaStore metaStore) {

		// Property key that CREATE_BETRIEBSAKTE and the three letter actions require to be present
		// in propertiesFolderDocument.
		final String propertyName = CmisObject.getVariablenName_Name();
		CmisObject.getVariablenName_ObjectId();
		// Bindeparameter
		if (this.bindingArt != null && this.bindingUrl != null && this.bindingPassword != null
				&& this.bindingUsername != null && this.bindingReposityId != null && this.path != null) {
			// The connection counts as complete only when binding type, URL, password, username,
			// repository id and path are all non-null; empty strings still pass because only null
			// is tested.
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_OK,
					BaseMessages.getString(PKG, "CMIS.CHECK_OK_FIELD_SESSION"), stepMeta));
		} else {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_SESSION"), stepMeta));
		}

		// Aktion
		if (this.selectedAction == null) {
			// Without an action only this one error is added and none of the action-specific
			// checks below run.
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_ACTION"), stepMeta));

		} else if (this.selectedAction.equals(Actions.CREATE_BETRIEBSAKTE)) {

			// A null map is an error by itself; an empty map goes to the else branch and fails the
			// containsKey test there, so both cases end in an error remark.
			if (this.propertiesFolderDocument == null) {
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTE"), stepMeta));
			} else {
				if (!this.propertiesFolderDocument.containsKey(propertyName)) {
					remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTE_NAME"), stepMeta));
				}
			}

		} else if (this.selectedAction.equals(Actions.UPDATE_BETRIEBSAKTE)) {

			// Betriebsakten ID
			if (this.betriebsakteId == null) {
				// Both UPDATE checks run independently, so a step missing the id and the
				// properties gets two error remarks.
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTEID"), stepMeta));
			}

			// Betriebsaktenproperties
			if (this.propertiesFolderDocument == null || this.propertiesFolderDocument.isEmpty()) {
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTE"), stepMeta));
			}

		} else if (this.selectedAction.equals(Actions.CREATE_SCHREIBEN_ALLGEMEIN)||
				this.selectedAction.equals(Actions.CREATE_SCHREIBEN_KONTROLLE)||
				this.selectedAction.equals(Actions.CREATE_SCHREIBEN_PROBENAHME)){
			
			// VorgangsID
			if (this.vorgangFolderId == null) {
				// For the three letter actions four items are checked independently, so up to four
				// error remarks can come from here; the properties tested are those of
				// propertiesFolderDocument, not the New map.
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_VORGANG_ID"), stepMeta));
			}
			
			// Generalproperties
			if (this.propertiesFolderDocument == null || this.propertiesFolderDocument.isEmpty()) {
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTE"), stepMeta));
			} else {
				if (!this.propertiesFolderDocument.containsKey(propertyName)) {
					remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
							BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTE_NAME"), stepMeta));
				}
			}
						
			// Mimetype
			if (this.mimetype == null) {
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_MIMETYPE"), stepMeta));
			}

			// fileContentIndex
			if (this.fileContentIndex == null) {
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_FILECONTENT"), stepMeta));
			}
			
		} else if (this.selectedAction.equals(Actions.DELETE_DOKUMENT)) {

			// VorgangsID
			if (this.vorgangFolderId == null) {
				// DELETE_DOKUMENT needs only the folder id; any action not matched above gets no
				// action-specific remark at all.
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR,
				BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD__DEL_DOCUMENT"), stepMeta));
			}
		}

	}
	
	/**
	 * @return the bindingArt
	 */
	public BindingType getBindingArt() {
		return bindingArt;
	}

	/**
	 * @return the bindingUrl
	 */
	public String getBindingUrl() {
		return bindingUrl;
	}

	/**
	 * @return the username of binding
	 */
	public String getBindingUsername() {
		return bindingUsername;
	}

	/**
	 * Gibt eine neue Instanz der Klasse CmisStep zurück.
	 * 
	 * @param stepMeta
	 * @param stepDataInterface
	 * @param copyNr
	 * @param transMeta
	 * @param trans
	 */
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			TransMeta transMeta, Trans trans) {

		// Builds a new runtime step on each call, one per step copy numbered by copyNr.
		return new CmisStep(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	public StepDataInterface getStepData() {
		// Returns a fresh data object on each call, so every step copy keeps its own runtime
		// state.
		return new CmisStepData();
	}
	
	// ################################################################ XML Functions
	// ################################################################
	
	@Override
	public String getXML() throws KettleValueException {
		
		// Tags are appended flat in a fixed order, but loadXML finds each by name, so the order
		// matters only for readability; 500 is just the initial buffer capacity.
		StringBuffer retval = new StringBuffer(500);
		
		retval.append(XMLHandler.addTagValue(TAGNAME_OUTPUTT_FIELD_NAME, this.fieldName));
		
		// Bindeparameter
		retval.append(XMLHandler.addTagValue(TAGNAME_BINDING_ART, this.bindingArt.name()));
		retval.append(XMLHandler.addTagValue(TAGNAME_BINDING_URL, this.bindingUrl));
		retval.append(XMLHandler.addTagValue(TAGNAME_BINDING_USERNAME, this.bindingUsername));
		retval.append(XMLHandler.addTagValue(TAGNAME_BINDING_PASSWORD, this.bindingPassword));
		// Boolean values go through XMLHandler's boolean overload, which writes Y or N, matching
		// the YES comparison in loadXML.
		retval.append(XMLHandler.addTagValue(TAGNAME_BINDING_PASSWORD_CRYPT, this.isBindingPasswordCrypt));
		retval.append(XMLHandler.addTagValue(TAGNAME_BINDING_REPOSITORYID, this.bindingReposityId));
		// Anzulegendes Objekt
		
		retval.append(XMLHandler.addTagValue(TAGNAME_ISBETRIEBSAKT, this.isBetriebsakt));
		
		
		retval.append(XMLHandler.addTagValue(TAGNAME_PATH, this.path));
		retval.append(XMLHandler.addTagValue(TAGNAME_MIMETYPE, this.mimetype));
				
		retval.append(XMLHandler.addTagValue(TAGNAME_BETRIEBSAKTE_USE_OWN_KEY, this.betriebsakteUseOwnKey));
		retval.append(XMLHandler.addTagValue(TAGNAME_BETRIEBSAKTE_ID_VALUE, this.betriebsakteId));
		retval.append(XMLHandler.addTagValue(TAGNAME_BETRIEBSAKTE_KEY, this.betriebsakteKey));
		retval.append(XMLHandler.addTagValue(TAGNAME_SUCHE_ORDNER, this.sucheOrdnerKey));
		retval.append(XMLHandler.addTagValue(TAGNAME_VORGANG_ID, this.vorgangFolderId));
		retval.append(XMLHandler.addTagValue(TAGNAME_PREFIX_PROPERTIES, this.prefixProperties));
		
		retval.append(XMLHandler.addTagValue(TAGNAME_FILECONTENT_INDEX, this.fileContentIndex));
	
		// Stored by enum constant name, which loadXML turns back with Actions.valueOf; renaming a
		// constant makes older steps fail to load.
		retval.append(XMLHandler.addTagValue(TAGNAME_ACTION_SELECTED, this.selectedAction.name()));
		retval.append(XMLHandler.addTagValue(TAGNAME_ACTION_VALUE, this.actionValue));
		
		// Properties Betriebsakte
		retval.append("<" + TAGNAME_FILE_FOLDER + ">");

		// A null map is replaced by an empty one so an empty file_folder element is still written;
		// as a side effect the field is non-null after this call.
		if (this.propertiesFolderDocument == null) {
			this.propertiesFolderDocument = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
		}

		// Writes one akte element per entry in the map's iteration order; for example key "title"
		// with pair ("titleField", "80") becomes an akte holding those three tag values.
		this.propertiesFolderDocument.forEach((propertyBetriebsakte, value) -> {
				// zu schreibende properties durchgehen
				retval.append("<" + TAGNAME_AKTE + ">");
				retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_KEY, propertyBetriebsakte));
				retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_VALUE, value.getKey()));
				// A null length is written as an empty value; loadXML skips the integer test for
				// null or empty text, so such an entry loads again without an error log.
				retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_VALUE_LENGTH, value.getValue() == null ? "" : value.getValue()));
				retval.append("</" + TAGNAME_AKTE + ">");			
		});
		retval.append("</" + TAGNAME_FILE_FOLDER + ">");

		// Properties Generalakte
		retval.append("<" + TAGNAME_FILE_FOLDER_NEW + ">");

		if (this.propertiesFolderDocumentNew == null) {
			this.propertiesFolderDocumentNew = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
		}

		this.propertiesFolderDocumentNew.forEach((propertyBetriebsakteNew, value) -> {
				// zu schreibende properties durchgehen
				retval.append("<" + TAGNAME_AKTE_NEW + ">");
				retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_KEY_NEW, propertyBetriebsakteNew));
				retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_VALUE_NEW, value.getKey()));
				// Unlike the length above, the type is passed through as is, null included.
				retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_VALUE_NEW_TYPE, value.getValue()));
				retval.append("</" + TAGNAME_AKTE_NEW + ">");			
		});
		retval.append("</" + TAGNAME_FILE_FOLDER_NEW + ">");
				
		// Written last as a single plain tag, outside both property elements.
		retval.append(XMLHandler.addTagValue(TAGNAME_FILE_FOLDER_PROPERTIES_JSON, this.fielFolderPropertiesJson));
		
		return retval.toString();
		
	}

	/**
	 * Reads every setting from the step node by tag name; any exception, including valueOf on a
	 * missing or unknown binding type or action name, is wrapped into one KettleXMLException, so a
	 * single bad value fails the whole load.
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {

		try {

			this.fieldName = XMLHandler.getTagValue(stepnode, TAGNAME_OUTPUTT_FIELD_NAME);
			// Bindeparameter
			this.bindingArt = BindingType.valueOf(XMLHandler.getTagValue(stepnode, TAGNAME_BINDING_ART));
			this.bindingUrl = XMLHandler.getTagValue(stepnode, TAGNAME_BINDING_URL);
			
			this.bindingUsername = XMLHandler.getTagValue(stepnode, TAGNAME_BINDING_USERNAME);
			this.bindingPassword = XMLHandler.getTagValue(stepnode, TAGNAME_BINDING_PASSWORD);
			// Only Y or y sets the flag; a missing tag gives false.
			this.isBindingPasswordCrypt = YES.equalsIgnoreCase(XMLHandler.getTagValue(stepnode, TAGNAME_BINDING_PASSWORD_CRYPT));
			
			this.bindingReposityId = XMLHandler.getTagValue(stepnode, TAGNAME_BINDING_REPOSITORYID);
			
			// Anzulegendes Objekt
			this.isBetriebsakt = YES.equalsIgnoreCase(XMLHandler.getTagValue(stepnode, TAGNAME_ISBETRIEBSAKT));
			 
			this.path = XMLHandler.getTagValue(stepnode, TAGNAME_PATH);
			this.mimetype = XMLHandler.getTagValue(stepnode, TAGNAME_MIMETYPE);
			
			this.betriebsakteUseOwnKey = YES.equalsIgnoreCase(XMLHandler.getTagValue(stepnode, TAGNAME_BETRIEBSAKTE_USE_OWN_KEY));
			this.betriebsakteId = XMLHandler.getTagValue(stepnode, TAGNAME_BETRIEBSAKTE_ID_VALUE);
			this.betriebsakteKey = XMLHandler.getTagValue(stepnode, TAGNAME_BETRIEBSAKTE_KEY);
			this.sucheOrdnerKey = XMLHandler.getTagValue(stepnode, TAGNAME_SUCHE_ORDNER);
			this.vorgangFolderId = XMLHandler.getTagValue(stepnode, TAGNAME_VORGANG_ID);
			this.prefixProperties = XMLHandler.getTagValue(stepnode, TAGNAME_PREFIX_PROPERTIES);
			
			this.fileContentIndex = XMLHandler.getTagValue(stepnode, TAGNAME_FILECONTENT_INDEX);
			
			this.selectedAction = Actions.valueOf((XMLHandler.getTagValue(stepnode, TAGNAME_ACTION_SELECTED)));
			this.actionValue = XMLHandler.getTagValue(stepnode, TAGNAME_ACTION_VALUE);

			// Properties für Betriebsakte
			Node fields = XMLHandler.getSubNode(stepnode, TAGNAME_FILE_FOLDER);
			// countNodes gives how many akte children the file_folder element holds, and each is
			// then fetched by its position.
			int nrfields = XMLHandler.countNodes(fields, TAGNAME_AKTE);

			// Entries are put into the existing map rather than a new one, so keys already present
			// and absent from the XML stay, and a key repeated in the XML keeps its last value.
			if (this.propertiesFolderDocument == null) {
				this.propertiesFolderDocument = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
			}

			for (int i = 0; i < nrfields; i++) {

				Node bNode = XMLHandler.getSubNodeByNr(fields, TAGNAME_AKTE, i);

				String mLength = null;
				// The length is only validated here: "255" parses and is stored unchanged as the
				// string "255", while "12a" throws, is logged and is stored as null, so the entry
				// is still kept without a length.
				try {
					mLength = XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_VALUE_LENGTH);
					// Wert prüfen ob Integer
					if (mLength != null && !mLength.isEmpty()) {
						Integer.parseInt(mLength);
					}
				} catch (NumberFormatException e) {
					// Wert kein Integer muss wieder auf null gesetzt werden
					getLog().logError("Die maximale Länge muss ein Integer sein! Fehler bei Property: "
							+ XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_KEY));
					mLength = null;
				}

				// The map key is the property key; the pair holds the value tag and the validated
				// length.
				this.propertiesFolderDocument.put(XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_KEY),
						new AbstractMap.SimpleImmutableEntry<String, String>(
								XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_VALUE), mLength));

			}

			// Properties für Generalakte
			fields = XMLHandler.getSubNode(stepnode, TAGNAME_FILE_FOLDER_NEW);
			nrfields = XMLHandler.countNodes(fields, TAGNAME_AKTE_NEW);

			if (this.propertiesFolderDocumentNew == null) {
				this.propertiesFolderDocumentNew = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
			}

			for (int i = 0; i < nrfields; i++) {

				Node bNode = XMLHandler.getSubNodeByNr(fields, TAGNAME_AKTE_NEW, i);
				
				// The type is read without any validation, unlike the length in the loop above.
				this.propertiesFolderDocumentNew.put(XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_KEY_NEW),
						new AbstractMap.SimpleImmutableEntry<String, String>(
								XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_VALUE_NEW), XMLHandler.getTagValue(bNode, TAGNAME_FILE_FOLDER_VALUE_NEW_TYPE)));

			}
			
			this.fielFolderPropertiesJson = XMLHandler.getTagValue(stepnode, TAGNAME_FILE_FOLDER_PROPERTIES_JSON);

		} catch (Exception e) {
			// Every failure inside the try, whether parsing, enum lookup or a missing node, leaves
			// this one message with the cause attached.
			throw new KettleXMLException("CMIS plugin unable to read step info from XML node", e);
		}

	}
	
	/**
	 * Mirrors loadXML but reads repository attributes; the property lists are read by index from 0
	 * up to the count of the key attribute, matching the indexes saveRep wrote.
	 */
	@Override
	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases)
			throws KettleException {
		try {

			this.fieldName = rep.getStepAttributeString(id_step, TAGNAME_OUTPUTT_FIELD_NAME);
			
			// Bindeparameter
			this.bindingArt = BindingType.valueOf(rep.getStepAttributeString(id_step, TAGNAME_BINDING_ART));
			this.bindingUrl = rep.getStepAttributeString(id_step, TAGNAME_BINDING_URL);
			
			this.bindingUsername = rep.getStepAttributeString(id_step, TAGNAME_BINDING_USERNAME);
			this.bindingPassword = rep.getStepAttributeString(id_step, TAGNAME_BINDING_PASSWORD);
			// Same Y or N convention as in loadXML; a missing attribute gives false.
			this.isBindingPasswordCrypt = YES.equalsIgnoreCase(rep.getStepAttributeString(id_step, TAGNAME_BINDING_PASSWORD_CRYPT));
			
			this.bindingReposityId = rep.getStepAttributeString(id_step, TAGNAME_BINDING_REPOSITORYID);
			
			
			// Anzulegendes Objekt
			this.path = rep.getStepAttributeString(id_step, TAGNAME_PATH);
			this.mimetype = rep.getStepAttributeString(id_step, TAGNAME_MIMETYPE);
			

			this.betriebsakteId = rep.getStepAttributeString(id_step, TAGNAME_BETRIEBSAKTE_ID_VALUE);
			this.betriebsakteKey = rep.getStepAttributeString(id_step, TAGNAME_BETRIEBSAKTE_KEY);
			this.betriebsakteUseOwnKey = YES.equalsIgnoreCase(rep.getStepAttributeString(id_step, TAGNAME_BETRIEBSAKTE_USE_OWN_KEY));

			this.isBetriebsakt = YES.equalsIgnoreCase(rep.getStepAttributeString(id_step, TAGNAME_ISBETRIEBSAKT));
			
			this.sucheOrdnerKey= rep.getStepAttributeString(id_step, TAGNAME_SUCHE_ORDNER);
			this.vorgangFolderId= rep.getStepAttributeString(id_step, TAGNAME_VORGANG_ID);
			this.prefixProperties= rep.getStepAttributeString(id_step, TAGNAME_PREFIX_PROPERTIES);
			
			this.fileContentIndex = rep.getStepAttributeString(id_step, TAGNAME_FILECONTENT_INDEX);

			// As in loadXML, a missing or unknown action name makes valueOf throw, which the catch
			// below turns into a KettleException.
			this.selectedAction = Actions.valueOf(rep.getStepAttributeString(id_step, TAGNAME_ACTION_SELECTED));
			this.actionValue = rep.getStepAttributeString(id_step, TAGNAME_ACTION_VALUE);

			// Betriebsakte
			if (this.propertiesFolderDocument == null) {
				// Entries are added to the existing map, so as in loadXML keys already present are
				// kept.
				this.propertiesFolderDocument = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
			}
			// The count comes from the key attribute alone, so each index is expected to carry
			// key, value and length together, as saveRep writes them.
			int nrfields = rep.countNrStepAttributes(id_step, TAGNAME_FILE_FOLDER_KEY);
			for (int i = 0; i < nrfields; i++) {			
				// Lengths are not checked here; saveRep already stores null for a length that is
				// not an integer.
				this.propertiesFolderDocument.put(
						rep.getStepAttributeString(id_step, i, TAGNAME_FILE_FOLDER_KEY),
						new AbstractMap.SimpleImmutableEntry<String, String>(
								rep.getStepAttributeString(id_step, i, TAGNAME_FILE_FOLDER_VALUE), 
								rep.getStepAttributeString(id_step, i, TAGNAME_FILE_FOLDER_VALUE_LENGTH)));
			}
			
			// Generalakte
			if (this.propertiesFolderDocumentNew == null) {
				this.propertiesFolderDocumentNew = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
			}
			// Separate count on the Generalakte key attribute, so its indexes start again at 0
			// without mixing with the Betriebsakte entries.
			nrfields = rep.countNrStepAttributes(id_step, TAGNAME_FILE_FOLDER_KEY_NEW);
			for (int i = 0; i < nrfields; i++) {			
				this.propertiesFolderDocumentNew.put(
						rep.getStepAttributeString(id_step, i, TAGNAME_FILE_FOLDER_KEY_NEW),
						new AbstractMap.SimpleImmutableEntry<String, String>(
								rep.getStepAttributeString(id_step, i, TAGNAME_FILE_FOLDER_VALUE_NEW), 
								rep.getStepAttributeString(id_step, i, TAGNAME_FILE_FOLDER_VALUE_NEW_TYPE)));
			}

			
			this.fielFolderPropertiesJson = rep.getStepAttributeString(id_step, TAGNAME_FILE_FOLDER_PROPERTIES_JSON);

		} catch (Exception e) {
			// Wraps any failure during reading, including enum lookups, into one KettleException
			// with the cause attached.
			throw new KettleException("Unable to load step from repository", e);
		}

	}
	
	/**
	 * Writes every setting except the session as repository attributes under the TAGNAME codes,
	 * with the two property maps as indexed attributes that readRep reads back by the same index.
	 */
	@Override
	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step)
			throws KettleException {

		try {

			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_OUTPUTT_FIELD_NAME, this.fieldName);
			// Bindeparameter
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BINDING_ART, this.bindingArt.name());
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BINDING_URL, this.bindingUrl);
			
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BINDING_USERNAME, this.bindingUsername);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BINDING_PASSWORD, this.bindingPassword);
			// Saved through the boolean overload, which readRep reads back through the YES
			// comparison.
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BINDING_PASSWORD_CRYPT, this.isBindingPasswordCrypt);
			
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BINDING_REPOSITORYID, this.bindingReposityId);
			
			
			// Anzulegendes Objekt
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_ISBETRIEBSAKT, this.isBetriebsakt);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_PATH, this.path);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_MIMETYPE, this.mimetype);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BETRIEBSAKTE_ID_VALUE, this.betriebsakteId);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BETRIEBSAKTE_KEY, this.betriebsakteKey);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_BETRIEBSAKTE_USE_OWN_KEY, this.betriebsakteUseOwnKey);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_SUCHE_ORDNER, this.sucheOrdnerKey);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_VORGANG_ID, this.vorgangFolderId);
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_PREFIX_PROPERTIES, this.prefixProperties);
			
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_FILECONTENT_INDEX, this.fileContentIndex);

			// Stored by enum constant name so readRep can restore it with Actions.valueOf.
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_ACTION_SELECTED, this.selectedAction.name());
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_ACTION_VALUE, this.actionValue);

			// Betriebsakte, je Property ein eigener Index
			// Maps not set yet are saved as empty, as in getXML.
			if (this.propertiesFolderDocument == null) {
				this.propertiesFolderDocument = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
			}
			// A one-element array serves as the running index because a lambda may only capture
			// effectively final locals; entries get indexes 0, 1, 2 and so on in the map's
			// iteration order.
			final int[] nrBetriebsakte = { 0 };
			this.propertiesFolderDocument.forEach((propertyBetriebsakte, value) -> {
				// Post-increment: the first entry uses index 0 and leaves the counter at 1.
				int nr = nrBetriebsakte[0]++;
				// BiConsumer cannot throw the checked KettleException, so a failure while saving
				// one property is logged and rethrown unchecked; the catch below turns it into the
				// KettleException of saveRep.
				try {
						rep.saveStepAttribute(id_transformation, id_step, nr, TAGNAME_FILE_FOLDER_KEY, propertyBetriebsakte);
						rep.saveStepAttribute(id_transformation, id_step, nr, TAGNAME_FILE_FOLDER_VALUE, value.getKey());

						String mLength = null;
						// Wert validieren
						try {
							// Validation only: "80" is saved unchanged, "8O" is logged and saved
							// as null, and null or empty text is saved as it is.
							mLength = value.getValue();
							if (mLength != null && !mLength.isEmpty()) {
								Integer.parseInt(mLength);
							}
						} catch (NumberFormatException e1) {
							// Wert kein Integer muss wieder auf null gesetzt werden
							getLog().logError("Die maximale Länge muss ein Integer sein! Fehler bei Property: "
									+ propertyBetriebsakte);
							mLength = null;
						}

						// Saved under the same index as the key and value, which is what lets
						// readRep pair the three attributes again.
						rep.saveStepAttribute(id_transformation, id_step, nr, TAGNAME_FILE_FOLDER_VALUE_LENGTH, mLength);

				} catch (KettleException e1) {
					getLog().logBasic(e1.getMessage());
					e1.printStackTrace();
					throw new RuntimeException(e1);
				}
			});

			// Generalakte, je Property ein eigener Index
			if (this.propertiesFolderDocumentNew == null) {
				this.propertiesFolderDocumentNew = new HashMap<String, AbstractMap.SimpleImmutableEntry<String, String>>();
			}
			// Its own counter, so Generalakte indexes also start at 0; they cannot clash with the
			// Betriebsakte ones because their attribute codes differ.
			final int[] nrGeneralakte = { 0 };
			this.propertiesFolderDocumentNew.forEach((propertyBetriebsakte, value) -> {
				int nr = nrGeneralakte[0]++;
				try {
						rep.saveStepAttribute(id_transformation, id_step, nr, TAGNAME_FILE_FOLDER_KEY_NEW, propertyBetriebsakte);
						rep.saveStepAttribute(id_transformation, id_step, nr, TAGNAME_FILE_FOLDER_VALUE_NEW, value.getKey());
						// The type is saved without validation, null included.
						rep.saveStepAttribute(id_transformation, id_step, nr, TAGNAME_FILE_FOLDER_VALUE_NEW_TYPE, value.getValue());
						
				} catch (KettleException e1) {
					getLog().logBasic(e1.getMessage());
					e1.printStackTrace();
					throw new RuntimeException(e1);
				}
			});
			// Saved only after both loops succeed; if a loop throws, this attribute is not
			// written.
			rep.saveStepAttribute(id_transformation, id_step, TAGNAME_FILE_FOLDER_PROPERTIES_JSON,
					this.fielFolderPropertiesJson);

		} catch (Exception e) {
			// Wraps failures of the non-indexed attributes and, rethrown unchecked, those inside the
			// property loops.
			throw new KettleException("Unable to save step into repository: " + id_step, e);
		}
	}

	/**
	 * Sets only these three values; every other setting keeps its current value, which on a new
	 * instance is null or false for the initialised Boolean flags.
	 */
	public void setDefault() {
		this.fieldName = "resultCMIS";
		this.bindingArt = BindingType.ATOMPUB;
		this.selectedAction = Actions.CREATE_BETRIEBSAKTE;
	}

	/**
	 * Appends one String field named by fieldName to the row layout this step passes on; with the
	 * defaults, an input row of two fields leaves the step with a third field named resultCMIS.
	 */
	@Override
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {

		/*
		 * this will add a field to the row. the row is the row that will
		 * be placed after the step. This way you can add fields to the
		 * stream that didn't exist as output for a step....
		 */

		ValueMetaInterface v = new ValueMetaString(this.fieldName);

		// Values of the new field are trimmed on both sides when Kettle trims them.
		v.setTrimType(ValueMetaString.TRIM_TYPE_BOTH);
		// The origin records this step's name as the producer of the field.
		v.setOrigin(name);

		// The field goes after all incoming fields, since addValueMeta appends at the end.
		inputRowMeta.addValueMeta(v);
	}

	// ################################################################ Getter und Setter
	// ################################################################
	public void setBindingArt(BindingType bindingArt) {
		this.bindingArt = bindingArt;
	}

	public void setBindingUrl(String bindingUrl) {
		this.bindingUrl = bindingUrl;
	}

	public void setBindingUsername(String bindingUsername) {
		this.bindingUsername = bindingUsername;
	}

	public String getBindingPassword() {
		return bindingPassword;
	}

	public void setBindingPassword(String bindingPassword) {
		this.bindingPassword = bindingPassword;
	}


	public Boolean getIsBindingPasswordCrypt() {
		return isBindingPasswordCrypt;
	}

	public void setIsBindingPasswordCrypt(Boolean isBindingPasswordCrypt) {
		this.isBindingPasswordCrypt = isBindingPasswordCrypt;
	}

	public String getBindingReposityId() {
		return bindingReposityId;
	}

	public void setBindingReposityId(String reposityId) {
		this.bindingReposityId = reposityId;
	}

	/**
	 * Only ever filled through setSession; none of the loaders restore it.
	 */
	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Boolean getIsBetriebsakt() {
		return isBetriebsakt;
	}

	public void setIsBetriebsakt(Boolean isBetriebsakt) {
		this.isBetriebsakt = isBetriebsakt;
	}

	public String getBetriebsakteId() {
		return betriebsakteId;
	}

	public void setBetriebsakteId(String betriebsakteId) {
		this.betriebsakteId = betriebsakteId;
	}

	public String getBetriebsakteKey() {
		return betriebsakteKey;
	}
	
	public String getSucheOrdnerKey() {
		return sucheOrdnerKey;
	}

	public void setSucheOrdnerKey(String sucheOrdnerKey) {
		this.sucheOrdnerKey = sucheOrdnerKey;
	}

	public void setBetriebsakteKey(String identifierBetriebsakte) {
		this.betriebsakteKey = identifierBetriebsakte;
	}

	public Boolean getBetriebsakteUseOwnKey() {
		return betriebsakteUseOwnKey;
	}

	public void setBetriebsakteUseOwnKey(Boolean betriebsakteUseOwnKey) {
		this.betriebsakteUseOwnKey = betriebsakteUseOwnKey;
	}

	public String getFileContentIndex() {
		return fileContentIndex;
	}

	public void setFileContentIndex(String fileContentIndex) {
		this.fileContentIndex = fileContentIndex;
	}

	public Actions getSelectedAction() {
		return selectedAction;
	}

	public void setSelectedAction(Actions selectedAction) {
		this.selectedAction = selectedAction;
	}

	public String getActionValue() {
		return actionValue;
	}

	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Returns the field itself, so changes made by the caller show up in the next getXML or
	 * saveRep.
	 */
	public Map<String, AbstractMap.SimpleImmutableEntry<String, String>> getPropertiesFolderDocument() {
		return propertiesFolderDocument;
	}

	/**
	 * Keeps the given map as it is; getXML, loadXML, readRep and saveRep replace a null map with
	 * an empty one before use.
	 */
	public void setPropertiesFolderDocument(
			Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propertiesFolderDocument) {
		this.propertiesFolderDocument = propertiesFolderDocument;
	}
	
	/**
	 * Returns the field itself, like the getter for the Betriebsakte map.
	 */
	public Map<String, AbstractMap.SimpleImmutableEntry<String, String>> getPropertiesFolderDocumentNew() {
		return this.propertiesFolderDocumentNew;
	}

	public void setPropertiesFolderDocumentNew(
			Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propertiesFolderDocumentNew) {
		this.propertiesFolderDocumentNew = propertiesFolderDocumentNew;
	}

	/**
	 * Raw JSON text, persisted as one string by all four load and save methods.
	 */
	public String getFielFolderPropertiesJson() {
		return fielFolderPropertiesJson;
	}

	public void setFielFolderPropertiesJson(String fielFolderPropertiesJson) {
		this.fielFolderPropertiesJson = fielFolderPropertiesJson;
	}

	public String getPrefixProperties() {
		return prefixProperties;
	}

	public void setPrefixProperties(String prefixProperties) {
		this.prefixProperties = prefixProperties;
	}
	/**
	 * check requires this id for the three letter actions and for DELETE_DOKUMENT.
	 */
	public String getVorgangFolderId() {
		return vorgangFolderId;
	}

	public void setVorgangFolderId(String vorgangFolderId) {
		this.vorgangFolderId = vorgangFolderId;
	}

}
