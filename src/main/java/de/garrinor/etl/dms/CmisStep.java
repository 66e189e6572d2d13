/*
 * Runs as a Kettle transformation step that, for each input row, opens a CMIS session from
 * connection fields named in the step meta, performs one configured DMS action and appends that
 * action's response string to the row. The actions are creating a Betriebsakte, Vorgang or
 * Schreiben folder, creating or deleting a document, or updating a Betriebsakte. processRow checks
 * the configured field names, builds per-row type helpers with the row's property prefix, then
 * passes the action to Cmis together with a property map built by formatFolder or formatDocument.
 * Those two methods turn configured row-field mappings into CMIS property names and typed values
 * via getValueOfProperty, merge extra properties from a JSON field through addJsonProperties, and
 * fill in the object type id from the action value field. Failures go through sendErrorRow, which
 * either emits an error row or aborts the step, depending on the step's error handling.
 */
package de.garrinor.etl.dms;

import de.garrinor.etl.dms.Types.CmisBaseType;
import de.garrinor.etl.dms.Types.CmisBetriebsakte;
import de.garrinor.etl.dms.Types.CmisObject;
import de.garrinor.etl.dms.Types.CmisSchreibenAllgemein;
import de.garrinor.etl.dms.Types.CmisSchreibenKontrolle;
import de.garrinor.etl.dms.Types.CmisSchreibenProbe;
import de.garrinor.etl.dms.Types.CmisVorgangAllgemein;
import de.garrinor.etl.dms.Types.CmisVorgangKontrolle;
import de.garrinor.etl.dms.Types.CmisVorgangProbe;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Kettle step implementation whose helper fields are rebuilt on every processed row before any
 * action runs.
 */
public class CmisStep extends BaseStep implements StepInterface {

	/**
	 * Class that BaseMessages uses to locate the localized message bundle for every error text
	 * below.
	 */
	private static Class<?> PKG = CmisStepMeta.class; // for i18n purpose

	/**
	 * Id that the Betriebsakte, Vorgang and Schreiben actions use to find the parent Betriebsakte;
	 * it is set anew on every row in processRow.
	 */
	private String betriebsakteSucheId;
	/**
	 * Per-row type helpers, all created with the row's prefix. formatDocument and formatFolder
	 * read cmisObject from this field rather than from a parameter, so it must be set before they
	 * are called.
	 */
	private CmisObject cmisObject;
	private CmisBetriebsakte cmisBetriebsakte;
	private CmisVorgangAllgemein cmisVorgangAllgemein;
	private CmisSchreibenAllgemein cmisSchreibenAllgemein;
	private CmisVorgangKontrolle cmisVorgangKontrolle;
	private CmisVorgangProbe cmisVorgangProbe;
	private CmisSchreibenKontrolle cmisSchreibenKontrolle;
	private CmisSchreibenProbe cmisSchreibenProbe;

	public CmisStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);

	}

	/**
	 * No step-specific setup is needed here, because all connection data is read from each row in
	 * processRow.
	 */
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return super.init(smi, sdi);
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		super.dispose(smi, sdi);
	}

	/**
	 * Processes one input row per call
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		CmisStepMeta meta = (CmisStepMeta) smi;
		CmisStepData data = (CmisStepData) sdi;

		Object[] row = getRow(); // get row, set busy! should only be called once in processRow!

		if (row == null) { // no more input to be expected...
			setOutputDone();
			// Returning false tells Kettle this step copy has finished; every other path returns
			// true so that the next row is processed.
			return false;
		}

		if (first) { // clone input + add new meta!
			first = false;
			// clone is necessary, getFields alters the row meta
			data.outputRowMeta = getInputRowMeta().clone();
			// getFields appends the step's output field layout to the cloned meta, and the result
			// row built at the end of processRow relies on that layout.
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this, null, null);
		}

		// check input
		if (isNullOrEmpty(meta.getBindingUsername()) || isNullOrEmpty(meta.getBindingPassword())
				|| isNullOrEmpty(meta.getBindingUrl()) || meta.getBindingArt() == null
				|| isNullOrEmpty(meta.getBindingReposityId())) {
			sendErrorRow(row, "", BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_SESSION"));
			return true;
		}

		// init---------------------------------

		String password = data.outputRowMeta.getString(row, meta.getBindingPassword(), "");
		if (meta.getIsBindingPasswordCrypt() == true) {
			Crypto crypto = new Crypto();
			if (password == null || password.isEmpty())
				password = "";
			else
				password = crypto.decryptAes(password);
		}
		// A new Cmis client is built for every row, so different rows can target different users,
		// URLs or repositories.
		Cmis cmis = new Cmis(data.outputRowMeta.getString(row, meta.getBindingUsername(), ""), password,
				data.outputRowMeta.getString(row, meta.getBindingUrl(), ""), meta.getBindingArt(),
				data.outputRowMeta.getString(row, meta.getBindingReposityId(), ""));

		// prefix for the property names of the CMIS types
		String prefix;
		// Without a configured prefix field, the type helpers get an empty prefix.
		if (isNullOrEmpty(meta.getPrefixProperties())) {
			prefix = "";
		} else
			prefix = data.outputRowMeta.getString(row, meta.getPrefixProperties(), "");

		// The helpers are recreated per row, so a prefix from one row never carries over to the
		// next.
		cmisObject = new CmisObject(prefix);
		cmisBetriebsakte = new CmisBetriebsakte(prefix);
		cmisVorgangAllgemein = new CmisVorgangAllgemein(prefix);
		cmisVorgangKontrolle = new CmisVorgangKontrolle(prefix);
		cmisVorgangProbe = new CmisVorgangProbe(prefix);
		cmisSchreibenAllgemein = new CmisSchreibenAllgemein(prefix);
		cmisSchreibenKontrolle = new CmisSchreibenKontrolle(prefix);
		cmisSchreibenProbe = new CmisSchreibenProbe(prefix);

		Session session;
		// A connection failure sends the exception message to the error row, and the row is
		// skipped.
		try {
			session = cmis.createSession();
		} catch (Exception e) {
			sendErrorRow(row, "", e.getMessage());
			return true;
		}
		// A null session also calls setOutputDone before returning, unlike the exception case
		// above.
		if (session == null) {
			sendErrorRow(row, "", BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_SESSION"));
			setOutputDone();
			return true;
		}

		// The row uses this session itself: parallel copies of the step share the meta.
		meta.setSession(session);

		// The search id comes from the own key field when configured. Otherwise it is what
		// cmisObject returns for its GarrinorId variable name.
		if (meta.getBetriebsakteUseOwnKey() && meta.getBetriebsakteKey() != null)
			betriebsakteSucheId = data.outputRowMeta.getString(row, meta.getBetriebsakteKey(), "");
		else
			betriebsakteSucheId = cmisObject.getValue(cmisObject.getVariablenName_GarrinorId());

		// Pushes the row's prefix into all eight helpers through setPreficCmisObject.
		if (meta.getPrefixProperties() == null)
			setPreficCmisObject("");
		else
			setPreficCmisObject(data.outputRowMeta.getString(row, meta.getPrefixProperties(), ""));
		
		// Every case that reaches the end of the switch assigns the Cmis result here; this value
		// is appended to the output row.
		String response = "";

		// execute the selected action in the DMS
		if (session != null) {

			// Name of an optional row field that holds a JSON object of extra properties. Its
			// value is merged last by addJsonProperties, so it overrides mapped properties with
			// the same name.
			String fielFolderPropertiesJson = null;
			if (!isNullOrEmpty(meta.getFielFolderPropertiesJson())) {
				fielFolderPropertiesJson = data.outputRowMeta.getString(row, meta.getFielFolderPropertiesJson(), null);
			}

			System.out.println(" ==> meta.getSelectedAction(): " + meta.getSelectedAction());

			// user-field name "path" is not valid (null or empty..)
			// so return an error
			if (isNullOrEmpty(meta.getPath())) {
				log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_PATH"));
				sendErrorRow(row, BaseMessages.getString(PKG, "Test.CMIS.Path"),
						BaseMessages.getString(PKG, "CMIS.CHECK_ERR_PATH"));
				return true;
			} else {

				// Default search key. CREATE_FOLDER, the Vorgang actions and the Schreiben actions
				// without a Vorgang id replace it when a search key is configured.
				String sucheOrdnerKey = cmisObject.getVariablenName_Name();

				// Each case checks the fields it needs, calls one Cmis method and stores its
				// response; a failed check or call sends an error row and returns early without
				// emitting output.
				switch (meta.getSelectedAction()) {
				case CREATE_DOKUMENT:

					// CREATE_DOKUMENT needs four configured field names (Betriebsakte id, mime
					// type, file content and Vorgang folder id) plus a document-name property
					// mapping.
					if (isNullOrEmpty(meta.getBetriebsakteId())) {
						// user-field name "betriebsakte id" is not valid (null or empty..)
						// so return an error
						log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTEID"));
						sendErrorRow(row, BaseMessages.getString(PKG, "Test.CMIS.BetriebsakteID"),
								BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTEID"));
						return true;
					}

					if (isNullOrEmpty(meta.getMimetype())) {
						// user-field name "mimetype" is not valid (null or
						// empty..)
						// so return an error
						log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_MIMETYPE"));
						sendErrorRow(row, BaseMessages.getString(PKG, "CMIS.Document.minetype"),
								BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_MIMETYPE"));
						return true;
					}

					if (isNullOrEmpty(meta.getFileContentIndex())) {
						// user-field name "file content" is not valid (null or empty..)
						// so return an error
						log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_FILECONTENT"));
						sendErrorRow(row, BaseMessages.getString(PKG, "Test.CMIS.fileContent"),
								BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_FILECONTENT"));
						return true;
					}

					if (isNullOrEmpty(meta.getVorgangFolderId())) {
						// user-field name "vorgang id" is not valid (null or
						// empty..)
						// so return an error
						log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_VORGANG_ID"));
						sendErrorRow(row, BaseMessages.getString(PKG, "CMIS.FOLDER.VORGANG_ID"),
								BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_VORGANG_ID"));
						return true;
					}
					// The property map must contain the key given by cmisObject's name variable,
					// otherwise the row is rejected.
					if (meta.getPropertiesFolderDocument() == null
							|| !meta.getPropertiesFolderDocument().containsKey(cmisObject.getVariablenName_Name())) {
						// kein Dokumentname angegeben --> Return Error
						log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_DOCUMENT_NAME"));
						sendErrorRow(row, "",
								BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_DOCUMENT_NAME"));
						return true;
					}

					try {
						// The content field is looked up by index. When the configured name is not
						// in the row meta, the index is -1 and null content is passed to
						// createDokumentOnly.
						int indexBinary = data.outputRowMeta.indexOfValue(meta.getFileContentIndex());
						byte[] binary = null;
						if (indexBinary != -1) {
							binary = data.outputRowMeta.getBinary(row, indexBinary);
						}
						
						response = cmis.createDokumentOnly(session,
								data.outputRowMeta.getString(row, meta.getPath(), ""),
								data.outputRowMeta.getString(row, meta.getVorgangFolderId(), ""), 
								binary, 
								formatDocument(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
										meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
										data.outputRowMeta.getString(row, meta.getActionValue(), ""), cmisSchreibenAllgemein,
										cmisSchreibenKontrolle, cmisSchreibenProbe),
								data.outputRowMeta.getString(row, meta.getMimetype(), ""), 
								cmisObject);
					} catch (Exception e) {
						// Prefers the exception message, then the cause's text, then an empty
						// string, so the error row never gets a null description.
						sendErrorRow(row, "", e.getMessage() != null ? e.getMessage() : e.getCause() != null ? e.getCause().toString()
								: "");
						return true;
					}

					break;

				case UPDATE_BETRIEBSAKTE:

					// Unlike CREATE_DOKUMENT, this check emits the error row without logging
					// first.
					if (isNullOrEmpty(meta.getBetriebsakteId())) {
						// user-field name "betriebsakte id" is not valid (null or empty..)
						// so return an error
						sendErrorRow(row, BaseMessages.getString(PKG, "Test.CMIS.BetriebsakteID"),
								BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTEID"));
						return true;
					}

					try {

						// Updates the Betriebsakte found by betriebsakteSucheId. It passes the
						// row's Betriebsakte id and properties mapped with the Betriebsakte
						// helper, which is formatFolder's fallback for this action.
						response = cmis.updateBetriebsakte(session, betriebsakteSucheId,
								data.outputRowMeta.getString(row, meta.getBetriebsakteId(), ""),
								formatFolder(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
										meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
										data.outputRowMeta.getString(row, meta.getActionValue(), ""), cmisBetriebsakte,
										cmisVorgangAllgemein, cmisVorgangKontrolle, cmisVorgangProbe),
								data.outputRowMeta.getString(row, meta.getPath(), ""), meta.getIsBetriebsakt());
					} catch (Exception e) {
						sendErrorRow(row, "", e.getMessage());
						return true;
					}

					break;

				case CREATE_BETRIEBSAKTE:
					try {
						// Creates a new Betriebsakte using the row's path, with properties mapped
						// by the Betriebsakte helper.
						response = cmis.createNewBetriebsakte(session,
								formatFolder(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
										meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
										data.outputRowMeta.getString(row, meta.getActionValue(), ""), cmisBetriebsakte,
										cmisVorgangAllgemein, cmisVorgangKontrolle, cmisVorgangProbe),
								data.outputRowMeta.getString(row, meta.getPath(), ""), cmisObject);
					} catch (Exception e) {
						sendErrorRow(row, "", e.getMessage());
						return true;
					}
					break;

				case CREATE_FOLDER:
					try {
						// When a search key is configured, it is translated through the
						// Betriebsakte helper; otherwise the default name key stays in use.
						if (meta.getSucheOrdnerKey() != null && !meta.getSucheOrdnerKey().isEmpty())
							sucheOrdnerKey = cmisBetriebsakte.getValue(meta.getSucheOrdnerKey());

						// The Betriebsakte id is optional here, and null is passed when no field
						// is configured. The false flag sets this call apart from the Vorgang and
						// Schreiben calls to createFolderVorgang, which pass true.
						response = cmis.createFolderVorgang(session,
								data.outputRowMeta.getString(row, meta.getPath(), ""),
								betriebsakteSucheId,
								!isNullOrEmpty(meta.getBetriebsakteId())
										? data.outputRowMeta.getString(row, meta.getBetriebsakteId(), null) : null,
								formatFolder(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
										meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
										data.outputRowMeta.getString(row, meta.getActionValue(), ""), cmisBetriebsakte,
										cmisVorgangAllgemein, cmisVorgangKontrolle, cmisVorgangProbe),
								sucheOrdnerKey, meta.getIsBetriebsakt(), false, cmisObject);
					} catch (Exception e) {
						sendErrorRow(row, "", e.getMessage());
						return true;
					}

					break;
				case CREATE_VORGANG_PROBE:
				case CREATE_VORGANG_KONTROLLE:
				case CREATE_VORGANG_ALLGEMEIN:

					// The search key is translated with the helper that matches the Vorgang kind,
					// for example cmisVorgangProbe for CREATE_VORGANG_PROBE.
					if (meta.getSucheOrdnerKey() != null && !meta.getSucheOrdnerKey().isEmpty()) {
						switch (meta.getSelectedAction()) {
						case CREATE_VORGANG_ALLGEMEIN:
							sucheOrdnerKey = cmisVorgangAllgemein.getValue(meta.getSucheOrdnerKey());
							break;
						case CREATE_VORGANG_PROBE:
							sucheOrdnerKey = cmisVorgangProbe.getValue(meta.getSucheOrdnerKey());
							break;
						case CREATE_VORGANG_KONTROLLE:
							sucheOrdnerKey = cmisVorgangKontrolle.getValue(meta.getSucheOrdnerKey());
							break;
						default:
							break;
						}
					}
					// Both the field name and the row's value must be present; an empty
					// Betriebsakte id in the row sends an error row.
					if (!isNullOrEmpty(meta.getBetriebsakteId())
							&& !data.outputRowMeta.getString(row, meta.getBetriebsakteId(), "").isEmpty()) {
						try {
							response = cmis.createFolderVorgang(session,
									data.outputRowMeta.getString(row, meta.getPath(), ""), betriebsakteSucheId,
									data.outputRowMeta.getString(row, meta.getBetriebsakteId(), ""),
									formatFolder(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
											meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
											data.outputRowMeta.getString(row, meta.getActionValue(), ""), cmisBetriebsakte,
											cmisVorgangAllgemein, cmisVorgangKontrolle, cmisVorgangProbe),
									sucheOrdnerKey, meta.getIsBetriebsakt(), true, cmisObject);
						} catch (Exception e) {
							sendErrorRow(row, "", e.getMessage());
							return true;
						}
					} else {
						sendErrorRow(row, "", BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTEID"));
						return true;
					}

					break;

				case DELETE_DOKUMENT:
					// The document to delete is identified by the value of the field configured as
					// the Vorgang folder id.
					String schreibenId = null;

					if (!isNullOrEmpty(meta.getVorgangFolderId())) {
						schreibenId = data.outputRowMeta.getString(row, meta.getVorgangFolderId(), "");
					}
					// Null only when no such field is configured.
					if (schreibenId == null) {
						sendErrorRow(row, "", BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD__DEL_DOCUMENT"));
						return true;
					}
					try {
						response = cmis.deleteDokument(session,
								data.outputRowMeta.getString(row, meta.getPath(), ""), schreibenId);
					} catch (Exception e) {
						sendErrorRow(row, "", e.getMessage());
						return true;
					}
					break;

				case CREATE_SCHREIBEN_ALLGEMEIN:
				case CREATE_SCHREIBEN_KONTROLLE:
				case CREATE_SCHREIBEN_PROBENAHME:
					// Without a Vorgang folder id field, the Schreiben can only be placed by a
					// search, which needs both a Betriebsakte id field and a search key.
					if (isNullOrEmpty(meta.getVorgangFolderId())) {
						if (isNullOrEmpty(meta.getBetriebsakteId()) || isNullOrEmpty(meta.getSucheOrdnerKey())) {
							log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_VORGANG_ID"));
							sendErrorRow(row, BaseMessages.getString(PKG, "CMIS.FOLDER.VORGANG_ID"),
									BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_VORGANG_ID"));
							return true;
						}
					}
					// With a Vorgang folder id, the Schreiben is created directly in that folder.
					if (!isNullOrEmpty(meta.getVorgangFolderId())) {
						try {
							response = cmis.createSchreiben(session,
									data.outputRowMeta.getString(row, meta.getPath(), ""),
									data.outputRowMeta.getString(row, meta.getVorgangFolderId(), ""),
									formatDocument(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
											meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
											data.outputRowMeta.getString(row, meta.getActionValue(), ""),
											cmisSchreibenAllgemein, cmisSchreibenKontrolle, cmisSchreibenProbe),
									meta.getIsBetriebsakt(), cmisObject);
						} catch (Exception e) {
							sendErrorRow(row, "", e.getMessage());
							return true;
						}
					} else {
						try {
							// Picks the Schreiben helper by action (Kontrolle, Probenahme,
							// otherwise Allgemein) to translate the search key. It then creates
							// the folder through createFolderVorgang with document-style
							// properties.
							sucheOrdnerKey = (meta.getSelectedAction() == Actions.CREATE_SCHREIBEN_KONTROLLE ? cmisSchreibenKontrolle
									: meta.getSelectedAction() == Actions.CREATE_SCHREIBEN_PROBENAHME ? cmisSchreibenProbe
											: cmisSchreibenAllgemein).getValue(meta.getSucheOrdnerKey());
							response = cmis.createFolderVorgang(session,
									data.outputRowMeta.getString(row, meta.getPath(), ""), betriebsakteSucheId,
									data.outputRowMeta.getString(row, meta.getBetriebsakteId(), ""),
									formatDocument(data.outputRowMeta, row, meta.getPropertiesFolderDocument(),
											meta.getPropertiesFolderDocumentNew(), fielFolderPropertiesJson, meta.getSelectedAction(),
											data.outputRowMeta.getString(row, meta.getActionValue(), ""),
											cmisSchreibenAllgemein, cmisSchreibenKontrolle, cmisSchreibenProbe),
									sucheOrdnerKey, meta.getIsBetriebsakt(), true, cmisObject);
						} catch (Exception e) {
							sendErrorRow(row, "", e.getMessage());
							return true;
						}
					}
					break;
				// Actions that have no branch above produce an error row.
				default:
					log.logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_IMPL_ACTION"));
					sendErrorRow(row, BaseMessages.getString(PKG, "Test.CMIS.Action"),
							BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_IMPL_ACTION"));
					return true;
				}

			}
		} else {
			sendErrorRow(row, "", BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_SESSION"));
			setOutputDone();
			return true;
		}

		// send result
		Object[] outputRow = RowDataUtil.addValueData(row, getInputRowMeta().size(), response);
		putRow(data.outputRowMeta, outputRow);
		checkFeedback(getLinesRead()); // inherited, give feedback every CHECK_FEEDBACK records

		// clear session cache
		session.clear();
		return true;
	}

	/**
	 * Routes a failed row. With error handling enabled on the step, it emits an error row with
	 * count 1, the given field name and the code CmisError; otherwise it throws, which stops the
	 * step.
	 */
	private void sendErrorRow(Object[] row, String fieldName, String errorMsg) throws KettleStepException {
		if (getStepMeta().isDoingErrorHandling()) {

			try {
				String defaultErrCode = "CmisError";
				// A null row is sent as an empty row with an empty RowMeta, so putError still
				// receives non-null arguments.
				if (row != null)
					putError(getInputRowMeta(), row, 1L, errorMsg, fieldName, defaultErrCode);
				else
					putError(new RowMeta(), new Object[0], 1L, errorMsg, fieldName, defaultErrCode);
			} catch (KettleStepException e) {
				// A failure while emitting the error row is only logged, and the caller still
				// treats the row as handled.
				logError(e.getLocalizedMessage(), e);
			}

		} else {
			throw new KettleStepException(errorMsg);
		}
	}

	/**
	 * Replaces each slash with a hyphen, so A/B/C becomes A-B-C; the slash pattern contains no
	 * regex special characters, so replaceAll matches it literally.
	 */
	private String replaceBadCharacter(String value) {
		String regex = "/";
		return value.replaceAll(regex, "-");
	}

	/****
	 * Formatiere Document Properties
	 * 
	 * @param outputRowMeta
	 * @param row
	 * @param propDocument
	 * @param propDocumentNew
	 * @param propertiesDocumentJson
	 * @param docArt
	 * @param actionValue
	 * @param cmisSchreibenAllgemein
	 * @param cmisSchreibenKontrolle
	 * @param cmisSchreibenProbe
	 * @return
	 */
	private Map<String, Object> formatDocument(RowMetaInterface outputRowMeta, Object[] row,
			Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propDocument,
			Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propDocumentNew,
			String propertiesDocumentJson,
			Actions docArt,
			String actionValue,
			CmisSchreibenAllgemein cmisSchreibenAllgemein,
			CmisSchreibenKontrolle cmisSchreibenKontrolle, 
			CmisSchreibenProbe cmisSchreibenProbe) {

		// Generic helper for plain documents, created with no arguments, unlike the per-row
		// Schreiben helpers.
		CmisBaseType cmisDokument = new CmisBaseType();

		String cmisName = cmisObject.getVariablenName_Name();
		// CMIS property name under which the object type is stored; it is filled from actionValue
		// at the end if no mapping or JSON entry set it.
		String cmisObjectTypeId = cmisObject.getValue(cmisObject.getVariablenName_OBJECT_TYPE_ID());
		Map<String, Object> properties = new HashMap<String, Object>();

		// Each entry maps a type variable name to a pair: the row field that holds the value, and
		// the maximum length as text.
		propDocument.forEach((propDoc, value) -> {
			
			String property;
			

			String dataType = "";
			// The action decides which helper translates the variable name into a CMIS property
			// name and data type; actions other than the three named here fall back to the
			// Schreiben Allgemein helper.
			if (docArt.name().equals(Actions.CREATE_SCHREIBEN_KONTROLLE.name())) {
				property = cmisSchreibenKontrolle.getValue(propDoc);
				dataType = cmisSchreibenKontrolle.getDatatype(propDoc);
			}
			else if (docArt.name().equals(Actions.CREATE_SCHREIBEN_PROBENAHME.name())) {
				property = cmisSchreibenProbe.getValue(propDoc);
				dataType = cmisSchreibenProbe.getDatatype(propDoc);
			}
			else if (docArt.name().equals(Actions.CREATE_DOKUMENT.name())) {
				property = cmisDokument.getValue(propDoc);
				dataType = cmisDokument.getDatatype(propDoc);
			}
			else {
				property = cmisSchreibenAllgemein.getValue(propDoc);
				dataType = cmisSchreibenAllgemein.getDatatype(propDoc);
			}

			try {
				String valueString = null;

				if (value != null) {
					valueString = outputRowMeta.getString(row, value.getKey(), "");

					// Slashes are replaced only when the key equals the Allgemein helper's value
					// for the name variable and the value is non-empty.
					if (valueString != null && !valueString.isEmpty() && property != null) {
						if (propDoc.equals(cmisSchreibenAllgemein.getValue(cmisName))) {
							valueString = replaceBadCharacter(valueString);
						}
					}
					// Truncation example: ABCDEFG with 3 becomes ABC, and with 10 it stays whole.
					// A value of 0 or a negative number leaves it untouched, and non-numeric text
					// logs an error and keeps the full value.
					String mLengthS = value.getValue();
					if (mLengthS != null && !mLengthS.isEmpty() && valueString != null && !valueString.isEmpty()) {

						try {
							int length = Integer.parseInt(mLengthS);
							if (length > 0)
								valueString = valueString.substring(0, Integer.min(valueString.length(), length));
						} catch (NumberFormatException e) {
							log.logError("Integer bei maxLength erwartet (Property: " + value.getKey() + ")");
						}

					}
				}

				// The property is stored even when the mapping pair is null. In that case
				// valueString stays null and getValueOfProperty supplies the typed default, such
				// as false for bool or 0 for numbers.
				properties.put(property,
						getValueOfProperty(valueString,
								dataType));

			} catch (KettleValueException e) {
				// A read failure is only logged, so this property is skipped and the rest of the
				// mapping continues.
				log.logError(e.getMessage());
			}

		});

		// Free-form mappings: the map key is used as the CMIS property name as it is, the pair's
		// key names the value field, and the pair's value names a field that holds the data type.
		// No name translation or truncation happens here.
		if (propDocumentNew != null) {
			propDocumentNew.forEach((propDoc, value) -> {
				if (value != null) {
					try {
						String v = outputRowMeta.getString(row, value.getKey(), "");
						properties.put(propDoc, getValueOfProperty(v,
								outputRowMeta.getString(row, value.getValue(), "")));
					} catch (KettleValueException e) {
						log.logError(e.getMessage());
					}
				}
			});
		}

		// JSON properties are merged into the same map after the row mappings, so a JSON key
		// overwrites a mapped property of the same name.
		Map<String, Object> prop = addJsonProperties(properties, propertiesDocumentJson);

		// The object type id is taken from the action value field only when neither a mapping nor
		// the JSON provided it; a null action value just logs an error and leaves it unset.
		if (!prop.containsKey(cmisObjectTypeId)) {
			if (actionValue != null) {
				prop.put(cmisObjectTypeId, actionValue);
			} else {
				logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_ACTION"));
			}
		}

		return prop;
	}

	/****
	 * Formatiere Folder Properties
	 * 
	 * @param outputRowMeta
	 * @param row
	 * @param betriebsakte
	 * @param propFolderNew
	 * @param propertiesJson
	 * @param docArt
	 * @param actionValue
	 * @param cmisBetriebsakte
	 * @param cmisVorgangAllgemein
	 * @param cmisVorgangKontrolle
	 * @param cmisVorgangProbe
	 * @return
	 */
	private Map<String, Object> formatFolder(RowMetaInterface outputRowMeta,
			Object[] row,
			Map<String, AbstractMap.SimpleImmutableEntry<String, String>> betriebsakte,
			Map<String, AbstractMap.SimpleImmutableEntry<String, String>> propFolderNew,
			String propertiesJson,
			Actions docArt, 
			String actionValue,
			CmisBetriebsakte cmisBetriebsakte,
			CmisVorgangAllgemein cmisVorgangAllgemein, 
			CmisVorgangKontrolle cmisVorgangKontrolle, 
			CmisVorgangProbe cmisVorgangProbe) {

		// Builds the folder property map with the same steps as formatDocument, but with
		// Betriebsakte and Vorgang helpers.
		String cmisObjectTypeId = cmisObject.getValue(cmisObject.getVariablenName_OBJECT_TYPE_ID());
		CmisBaseType cmisDokument = new CmisBaseType();
		Map<String, Object> properties = new HashMap<String, Object>();

		// Helper choice by action: the Schreiben and Vorgang actions use the Vorgang helper of the
		// same kind, while CREATE_FOLDER and every other action use the Betriebsakte helper.
		betriebsakte.forEach((propertyBetriebsakte, value) -> {
			String property;
			String dataType = null;
			// A missing action is logged but is still mapped with the Betriebsakte helper.
			if (docArt == null) {
				property = cmisBetriebsakte.getValue(propertyBetriebsakte);
				dataType = cmisBetriebsakte.getDatatype(propertyBetriebsakte);
				log.logError("Die Art des Ordners wurde nicht angegeben");
			} else if (docArt.name().equals(Actions.CREATE_SCHREIBEN_KONTROLLE.name())) {
				property = cmisVorgangKontrolle.getValue(propertyBetriebsakte);
				dataType = cmisVorgangKontrolle.getDatatype(propertyBetriebsakte);
			}
			else if (docArt.name().equals(Actions.CREATE_SCHREIBEN_PROBENAHME.name())) {
				property = cmisVorgangProbe.getValue(propertyBetriebsakte);
				dataType = cmisVorgangProbe.getDatatype(propertyBetriebsakte);
			}
			else if (docArt.name().equals(Actions.CREATE_SCHREIBEN_ALLGEMEIN.name())) {
				property = cmisVorgangAllgemein.getValue(propertyBetriebsakte);
				dataType = cmisVorgangAllgemein.getDatatype(propertyBetriebsakte);
			}
			else if (docArt.name().equals(Actions.CREATE_VORGANG_ALLGEMEIN.name())) {
				property = cmisVorgangAllgemein.getValue(propertyBetriebsakte);
				dataType = cmisVorgangAllgemein.getDatatype(propertyBetriebsakte);
			}
			else if (docArt.name().equals(Actions.CREATE_VORGANG_KONTROLLE.name())) {
				property = cmisVorgangKontrolle.getValue(propertyBetriebsakte);
				dataType = cmisVorgangKontrolle.getDatatype(propertyBetriebsakte);
			}
			else if (docArt.name().equals(Actions.CREATE_VORGANG_PROBE.name())) {
				property = cmisVorgangProbe.getValue(propertyBetriebsakte);
				dataType = cmisVorgangProbe.getDatatype(propertyBetriebsakte);
			}
			else if (docArt.name().equals(Actions.CREATE_FOLDER.name())) {
				property = cmisBetriebsakte.getValue(propertyBetriebsakte);
				dataType = cmisBetriebsakte.getDatatype(propertyBetriebsakte);
			}
			else {
				property = cmisBetriebsakte.getValue(propertyBetriebsakte);
				dataType = cmisBetriebsakte.getDatatype(propertyBetriebsakte);
			}

			try {
				String valueString = null;
				if (value != null) {
					valueString = outputRowMeta.getString(row, value.getKey(), "");

					if (valueString != null && !valueString.isEmpty() && property != null) {
						// Here the name check uses the Betriebsakte helper's name variable
						// directly, so slashes are replaced only in that property.
						if (propertyBetriebsakte.equals(cmisBetriebsakte.getVariablenName_Name())) {
							valueString = replaceBadCharacter(valueString);
						}
					}
					// Same maxLength rule as in formatDocument: a positive number cuts the value
					// to at most that many characters.
					String mLengthS = value.getValue();
					if (mLengthS != null && !mLengthS.isEmpty() && valueString != null && !valueString.isEmpty()) {

						try {
							int length = Integer.parseInt(mLengthS);
							if (length > 0)
								valueString = valueString.substring(0, Integer.min(valueString.length(), length));
						} catch (NumberFormatException e) {
							log.logError("Integer bei maxLength erwartet (Property: " + value.getKey() + ")");
						}

					}
				}

				properties.put(property,
						getValueOfProperty(valueString,
								dataType));

			} catch (KettleValueException e) {
				log.logError(e.getMessage());
			}
		});
		// Free-form mappings are taken as they are, using the same key and type-field scheme as in
		// formatDocument.
		if (propFolderNew != null) {
			propFolderNew.forEach((propDoc, value) -> {
				if (value != null) {
					try {
						String v = outputRowMeta.getString(row, value.getKey(), "");
						properties.put(propDoc, getValueOfProperty(v,
								outputRowMeta.getString(row, value.getValue(), "")));
					} catch (KettleValueException e) {
						log.logError(e.getMessage());
					}
				}
			});
		}

		// JSON properties override row-mapped properties with the same key.
		Map<String, Object> prop = addJsonProperties(properties, propertiesJson);

		// The action value is the fallback for the object type id, as in formatDocument.
		if (!prop.containsKey(cmisObjectTypeId)) {
			if (actionValue != null) {
				prop.put(cmisObjectTypeId, actionValue);
			} else {
				logError(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_ACTION"));
			}
		}

		return prop;
	}

	/**
	 * Turns a raw value into the value for a declared type, matching the type name
	 * case-insensitively. A null or empty type returns the value unchanged, and date values are
	 * parsed through StringToDate. For bool and number types a non-empty value is returned as
	 * given, not converted, and only null or an empty string become false or 0. Strings map null
	 * to an empty string, and unknown type names pass the value through.
	 */
	private Object getValueOfProperty(Object value, String type) {
		if (type == null || type.isEmpty())
			return value;

		switch (type.toLowerCase()) {
		case "date":
			if (value!= null && !value.toString().isEmpty()) {
				return StringToDate(value.toString());
			} else
				return null;
		case "bool":
		case "boolean":
			// For example, the text true stays the String true, while an empty string becomes
			// Boolean false.
			return value != null && !"".equals(value) ? value : false;
		case "number":
		case "int":
		case "integer":
		case "bignumber":
			return value != null && !"".equals(value) ? value : 0;
		case "string":
			return value != null ? value : "";
		default:
			return value;
		}
	}

	/**
	 * Parses the JSON text as an object and adds each member to properties, returning the same map
	 * it was given.
	 */
	private Map<String, Object> addJsonProperties(Map<String, Object> properties, String jsonPropertiesString) {
		if (jsonPropertiesString != null && !jsonPropertiesString.isEmpty()) {
			JSONParser jParser = new JSONParser();
			try {
				JSONObject jObject = (JSONObject) jParser.parse(jsonPropertiesString);

				// An object member is read as value, type and maxLength, so value abcdef with type
				// string and maxLength 3 yields abc. Any non-object member, such as a plain string
				// or number, is stored unchanged.
				jObject.forEach((key, valueType) -> {
					if (valueType.getClass().getSimpleName().equals("JSONObject")) {
						JSONObject jObjectValueType = (JSONObject) valueType;
						// When the keys are absent, valueString stays null and type stays empty,
						// so getValueOfProperty stores null.
						Object value = "";
						String type = "";
						String valueString = null;
						if (jObjectValueType.containsKey("value")) {
							value = jObjectValueType.get("value");
							valueString = value != null ? value.toString() : null;
						}

						if (jObjectValueType.containsKey("type"))
							type = jObjectValueType.get("type").toString();

						if (jObjectValueType.containsKey("maxLength")) {
							try {
								// A null or empty maxLength counts as 0, which means no
								// truncation.
								int maxLength = (jObjectValueType.get("maxLength") != null
										&& !jObjectValueType.get("maxLength").toString().isEmpty())
												? Integer.parseInt(jObjectValueType.get("maxLength").toString())
												: 0;

								if (maxLength > 0 && valueString != null && !valueString.isEmpty())
									valueString = valueString.substring(0, Integer.min(valueString.length(), maxLength));
							} catch (NumberFormatException e) {
								log.logError("Integer bei maxLength erwartet (Property: " + key + ")");
							}

						}

						properties.put(key, getValueOfProperty(valueString, type));

					} else
						properties.put(key, valueType);
				});

			} catch (JSONParseException e) {
				// On invalid JSON nothing from it is added, and the map keeps the row-mapped
				// properties.
				e.printStackTrace();
				log.logError(BaseMessages.getString(PKG, "CMIS.ERROR.PARSE_JSON") + e.getMessage());
			}

		}

		return properties;
	}

	/**
	 * Parses text of the form yyyy/MM/dd HH:mm:ss with exactly nine fraction digits, interprets it
	 * in the JVM's default time zone and converts it to a Date; text in any other form makes
	 * LocalDateTime.parse throw.
	 */
	private Date StringToDate(String dateString) {

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSSSSSSSS", Locale.GERMAN);
		LocalDateTime date = LocalDateTime.parse(dateString, formatter);
		System.out.println(date);

		return Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Keeps all eight type helpers on the same prefix.
	 */
	private void setPreficCmisObject(String prefix) {
		cmisObject.setPrefix(prefix);
		cmisBetriebsakte.setPrefix(prefix);
		cmisVorgangAllgemein.setPrefix(prefix);
		cmisVorgangKontrolle.setPrefix(prefix);
		cmisVorgangProbe.setPrefix(prefix);
		cmisSchreibenAllgemein.setPrefix(prefix);
		cmisSchreibenKontrolle.setPrefix(prefix);
		cmisSchreibenProbe.setPrefix(prefix);
	}

	/**
	 * Treats null and an empty string alike; it is used to test whether a field name is
	 * configured.
	 */
	private boolean isNullOrEmpty(String s) {
		if (s == null)
			return true;
		if (s.isEmpty())
			return true;
		return false;
	}
}
