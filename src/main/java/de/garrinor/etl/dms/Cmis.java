/*
 * Wraps an OpenCMIS repository connection: createSession builds a session from the stored
 * credentials, URL, binding and repository id, and most other methods take such a session to work
 * on the repository's folder tree. Folders are found either directly by object id or by scanning a
 * path's children for a matching property value. New folders and documents are placed beneath them
 * only after a permission check on the parent's allowable actions and a duplicate check over its
 * existing children. Uploaded documents arrive as zipped bytes and are unpacked to their first
 * entry where possible. Failures are rethrown as plain Exceptions carrying localized message
 * texts.
 */
package de.garrinor.etl.dms;

import de.garrinor.etl.dms.Types.CmisObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.pentaho.di.i18n.BaseMessages;

public class Cmis {
    /**
     * Anchor class for every BaseMessages.getString call, so all error texts are looked up in the
     * message bundle tied to CmisStepMeta.
     */
    private static Class<?> PKG = CmisStepMeta.class;
    /**
     * Connection settings are set once by the constructor and read only by createSession, which is
     * also where they are validated.
     */
    private String username;
    private String password;
    private String url;
    private BindingType bindingType;
    private String reposityId;

    /**
     * Stores the settings without checking them, so an incomplete configuration only surfaces when
     * createSession is called.
     */
    public Cmis(String username, String password, String url, BindingType bindingType, String reposityId) {
        this.username = username;
        this.password = password;
        this.url = url;
        this.bindingType = bindingType;
        this.reposityId = reposityId;
    }

    /**
     * Builds a fresh session on each call and keeps no reference to it, so the caller owns the
     * returned session and passes it to the other methods.
     */
    public Session createSession() throws Exception {


        // Only these two bindings are accepted, because the URL parameter is set only for ATOMPUB
        // and BROWSER below. A missing binding type is reported by the field check that follows.
        if( bindingType != null && !(bindingType.name().equals(BindingType.ATOMPUB.name()) || bindingType.name().equals(BindingType.BROWSER.name())) ) {
            System.out.println("Session-Erstellung nur über ATOMPUB und BROWSER implementiert");

            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_IMPL_SESSION"));
        }

        // Every setting must be non-null, and every string setting must also be non-empty; for
        // example, an empty repository id is rejected here before any network call.
        if (username == null || password == null || bindingType == null || url == null || reposityId == null ||
                username.isEmpty() || password.isEmpty() || url.isEmpty() || reposityId.isEmpty()) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_SESSION"));
        }
        SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();
        Map<String, String> parameter = new HashMap<String, String>();

        // user credentials
        parameter.put(SessionParameter.USER, username);
        parameter.put(SessionParameter.PASSWORD, password);

        // url
        parameter.put(SessionParameter.BINDING_TYPE, bindingType.value());
        // Exactly one URL key is set, chosen by binding, because the binding check above has
        // already limited the binding to ATOMPUB or BROWSER.
        if (bindingType.name().equals(BindingType.ATOMPUB.name())) parameter.put(SessionParameter.ATOMPUB_URL, url);
        if (bindingType.name().equals(BindingType.BROWSER.name())) parameter.put(SessionParameter.BROWSER_URL, url);
        parameter.put(SessionParameter.REPOSITORY_ID, reposityId);

        // Both catch branches wrap the cause's message under the same session error text, so
        // callers see one error type whatever made the session creation fail.
        try {
            // create session
            Session session = sessionFactory.createSession(parameter);
            System.out.println("Session: "+session);
            return session;
        }catch (CmisUnauthorizedException e) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.SESSION") + ": " + e.getMessage());
        }catch (Exception e) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.SESSION") + ": " + e.getMessage());
        }
    }

    /**
     * Creates the folder for one Schreiben beneath the folder identified by vorgangFolderId,
     * delegating everything to createFolderVorgang. The name-prefix filter of getFolder is
     * switched off, so any child matching the id qualifies as parent. If a matching folder already
     * exists, its id is returned instead of a new one.
     */
    public String createSchreiben(Session session, String pathCmis, String vorgangFolderId, Map<String, Object> propertiesSchreiben, Boolean isBetriebsakt, CmisObject cmisObject) throws Exception {
        boolean isEbeneBetriebsakt = false;
        return createFolderVorgang(session, pathCmis,cmisObject.getValue(CmisObject.getVariablenName_ObjectId()), vorgangFolderId, propertiesSchreiben,
                CmisObject.getVariablenName_Name(), isBetriebsakt, isEbeneBetriebsakt, cmisObject);
    }


    /**
     * Uploads one document into the folder given by schreibenId and returns the new document's id.
     * The order is: check the input bytes, the path and the target folder, reject a duplicate,
     * build the content stream, create the document, then confirm it is listed in the folder.
     */
    public String createDokumentOnly(Session session, String pathCmis, String schreibenId, byte[] zipFile, Map<String, Object> propertiesDocument, String mimetype, CmisObject cmisObject) throws Exception{
        String cmisDocName = CmisObject.getVariablenName_Name();
        String cmisObjectId = CmisObject.getVariablenName_ObjectId();
        String cmisObjectTypeId = CmisObject.getVariablenName_OBJECT_TYPE_ID();

        if (zipFile==null){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_DOCUMENT"));
        }

        if (!session.existsPath(pathCmis)){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FOLDER_NOT_FOUND"));
        }

        // The path argument is null here, so the id key taken from cmisObject decides the lookup;
        // getFolder only bypasses the path when that key is cmis:objectId.
        Folder currentKontrolleProbeFolder = getFolder( cmisObject.getValue(cmisObjectId), schreibenId, session, null, false, false);

        if (currentKontrolleProbeFolder==null) throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FOLDER_NOT_FOUND"));

        // A duplicate is a child of the target folder with the same object type and the same value
        // under the name key. The propertiesDocument map must hold both entries, because the type
        // value is converted with toString.
        if( doesFileExist( propertiesDocument.get(cmisObject.getValue(cmisObjectTypeId)).toString(), cmisObject.getValue(cmisDocName), propertiesDocument.get(cmisObject.getValue(cmisDocName)), session, currentKontrolleProbeFolder.getPath()) ){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FILE_ALREADY_EXIST"));
        }

        // convert from byte[] to zip
        // unzipped to get the real file data
        ZipInputStream zipStream = null;
        ByteArrayInputStream inputStream = null;
        ContentStream contentStream;
        Document doc = null;

        // get the real file data, not the zipped one
        try {
            // The bytes are treated as a zip archive and only the first entry is uploaded; any
            // further entries are ignored.
            zipStream = new ZipInputStream(new ByteArrayInputStream( zipFile ));
            try {
                ZipEntry zipEntry = zipStream.getNextEntry();
                // ZipEntry.getSize reports -1 when the entry header carries no size, and that
                // value is passed on as the stream length.
                int fileSize = (int) zipEntry.getSize();
                contentStream = session.getObjectFactory().createContentStream(propertiesDocument.get(cmisObject.getValue(cmisDocName)).toString(), fileSize, getMimetype(mimetype), zipStream);

            }catch (IOException | NullPointerException e){
                // When reading the archive fails, or it has no entry so getNextEntry returns null,
                // the raw bytes are uploaded unchanged, using their full length as the size.
                inputStream = (new ByteArrayInputStream( zipFile ));

                contentStream = session.getObjectFactory().createContentStream(propertiesDocument.get(cmisObject.getValue(cmisDocName)).toString(), inputStream.available(), getMimetype(mimetype), inputStream);
            }

            try {
                // Must run inside the try: the content stream reads lazily from zipStream or
                // inputStream, and the finally block closes both afterwards.
                doc = currentKontrolleProbeFolder.createDocument(propertiesDocument, contentStream, VersioningState.MAJOR);
            }catch (Exception e){
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FILE") + ": " + e.getMessage());
            }

        } finally {
            // A failure while closing is only printed, so it never hides the document's result or
            // the exception thrown above.
            try {
                if (zipStream != null) zipStream.close();
                if (inputStream != null) inputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        // Re-runs the duplicate check as confirmation: the id is returned only if the new document
        // is now listed in the folder and createDocument returned an object; otherwise CREATE_FILE
        // is thrown.
        if (doesFileExist(propertiesDocument.get(cmisObject.getValue(cmisObjectTypeId)).toString(), cmisObject.getValue(cmisDocName), propertiesDocument.get(cmisObject.getValue(cmisDocName)), session, currentKontrolleProbeFolder.getPath())) {
            if (doc!=null){
                return doc.getId();
            }
        }
        throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FILE"));
    }

    /**
     * Same flow as createDokumentOnly, with two differences: a missing path reports
     * PATH_DOES_NOT_EXIST, and only an IOException switches the upload to the raw bytes.
     */
    @Deprecated
    public String createDokument(Session session, String pathCmis, String vorgangFolderId, byte[] zipFile, Map<String, Object> propertiesDocument, String mimetype, CmisObject cmisObject) throws Exception{
        String cmisDocName = CmisObject.getVariablenName_Name();
        String cmisObjectId = CmisObject.getVariablenName_ObjectId();
        String cmisObjectTypeId = CmisObject.getVariablenName_OBJECT_TYPE_ID();

        if (zipFile==null){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_DOCUMENT"));
        }

        if (!session.existsPath(pathCmis)){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.PATH_DOES_NOT_EXIST"));
        }

        Folder currentKontrolleProbeFolder = getFolder( cmisObject.getValue(cmisObjectId), vorgangFolderId, session, null, false, false);

        if (currentKontrolleProbeFolder==null) throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FOLDER_NOT_FOUND"));

        if( doesFileExist( propertiesDocument.get(cmisObject.getValue(cmisObjectTypeId)).toString(), cmisObject.getValue(cmisDocName), propertiesDocument.get(cmisObject.getValue(cmisDocName)), session, currentKontrolleProbeFolder.getPath()) ){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FILE_ALREADY_EXIST"));
        }

        // convert from byte[] to zip
        // unzipped to get the real file data
        ZipInputStream zipStream = null;
        ByteArrayInputStream inputStream = null;
        ContentStream contentStream;
        Document doc = null;

        // get the real file data, not the zipped one
        try {
            zipStream = new ZipInputStream(new ByteArrayInputStream( zipFile ));
            try {
                ZipEntry zipEntry = zipStream.getNextEntry();
                int fileSize = (int) zipEntry.getSize();
                contentStream = session.getObjectFactory().createContentStream(propertiesDocument.get(cmisObject.getValue(cmisDocName)).toString(), fileSize, getMimetype(mimetype), zipStream);

            }catch (IOException e){
                inputStream = (new ByteArrayInputStream( zipFile ));

                contentStream = session.getObjectFactory().createContentStream(propertiesDocument.get(cmisObject.getValue(cmisDocName)).toString(), inputStream.available(), getMimetype(mimetype), inputStream);
            }

            try {
                doc = currentKontrolleProbeFolder.createDocument(propertiesDocument, contentStream, VersioningState.MAJOR);
            }catch (Exception e){
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FILE") + ": " + e.getMessage());
            }

        } finally {
            try {
                if (zipStream != null) zipStream.close();
                if (inputStream != null) inputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        if (doesFileExist(propertiesDocument.get(cmisObject.getValue(cmisObjectTypeId)).toString(), cmisObject.getValue(cmisDocName), propertiesDocument.get(cmisObject.getValue(cmisDocName)), session, currentKontrolleProbeFolder.getPath())) {
            if (doc!=null){
                return doc.getId();
            }
        }
        throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FILE"));
    }

    /**
     * Deletes every child of the folder with the given id, but not the folder itself. An empty
     * folder deletes nothing and still returns the confirmation text.
     */
    public String deleteDokument(Session session, String pathCmis, String schreibenFolderId) throws Exception{
        if (schreibenFolderId==null || schreibenFolderId.trim().equals("")) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD__DEL_DOCUMENT"));
        }

        // The id must name a folder; getObject returns a generic object, and the cast to Folder
        // assumes that type.
        Folder schreibenToDel = (Folder) session.getObject(schreibenFolderId);
        ItemIterable<org.apache.chemistry.opencmis.client.api.CmisObject> schreibenChilds = schreibenToDel.getChildren();

        if (schreibenChilds==null) throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FILE_NOT_FOUND"));

        for (org.apache.chemistry.opencmis.client.api.CmisObject doc : schreibenChilds){
            // Each child must grant canDeleteObject. The loop stops at the first child lacking it,
            // and children deleted before that point stay deleted.
            Optional<Action> canDeleteFile = doc.getAllowableActions().getAllowableActions().stream().filter(f -> f.value().equals("canDeleteObject")).findFirst();

            if (!canDeleteFile.isPresent())
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ACCESS_DENIED.DEL_FILE"));
            else {
                try {
                    doc.delete();
                }catch (Exception e){
                    throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.DEL_FILE"));
                }
            }
        }
        // Returns a fixed confirmation text rather than an id.
        return "Die Datei wurde gelöscht";
    }

    /**
     * Returns the id of a folder under the parent, either newly created or already existing. The
     * parent is found by betriebsakteId through getFolder, or, when no id is given, is the folder
     * at pathCmis itself.
     */
    public String createFolderVorgang(Session session, String pathCmis, String betriebsakteId_key, String betriebsakteId, Map<String, Object> propertiesFolder, String sucheOrdnerKey, boolean isBetriebsakt, boolean isEbeneBetriebsakt, CmisObject cmisObject) throws Exception{
        Folder folderBetriebsakteRoot;

        if (!session.existsPath(pathCmis)) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.PATH_DOES_NOT_EXIST"));
        }

        // nutze BetriebsakteId
        if (betriebsakteId!=null && !betriebsakteId.isEmpty())
            folderBetriebsakteRoot = getFolder(betriebsakteId_key, betriebsakteId, session, pathCmis, isBetriebsakt, isEbeneBetriebsakt);
        else
            folderBetriebsakteRoot = (Folder) session.getObjectByPath(pathCmis);

        // A null parent means no child of pathCmis matched the id and flags; the id is appended to
        // the message to show which lookup failed.
        if (folderBetriebsakteRoot==null) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_FIELD_BETRIEBSAKTEID_NOT_FOUND") + " (" + betriebsakteId + ")");
        }

        // Allowable actions are CMIS action names; the parent qualifies only if its set contains
        // canCreateFolder.
        Optional<Action> canCreateFolder = folderBetriebsakteRoot.getAllowableActions().getAllowableActions().stream().filter(f -> f.value().equals("canCreateFolder")).findFirst();

        if (!canCreateFolder.isPresent()) {
            throw new Exception(BaseMessages.getString(PKG,"CMIS.ACCESS_DENIED.CREATE_FOLDER"));
        }

        Folder currentKontrolleProbeFolder;

        try {
            // Any failure inside createFolder, such as a missing map entry, is rewrapped with the
            // CREATE_FOLDER text and the cause's message.
            currentKontrolleProbeFolder = createFolder(session, folderBetriebsakteRoot, propertiesFolder, cmisObject, sucheOrdnerKey);
        }catch (Exception e){
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FOLDER") + ": " + e.getMessage());
        }

        // createFolder returns null when the parent path no longer exists or the create right is
        // missing; both cases end here with the same error.
        if (currentKontrolleProbeFolder==null) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FOLDER"));
        }

        return currentKontrolleProbeFolder.getId();
    }

    // returns the existing folder if one with the same search value is already there
    private Folder createFolder(Session session, Folder parentFolder, Map<String, Object> propertiesFolder, CmisObject cmisObject, String sucheOrdnerKey){
        // Looks for an existing child whose object type and value under sucheOrdnerKey match
        // propertiesFolder, and returns it instead of creating a duplicate. propertiesFolder must
        // contain the object-type entry, since its value is converted with toString.
        String cmisObjectTypeId = CmisObject.getVariablenName_OBJECT_TYPE_ID();

        if (session.existsPath(parentFolder.getPath())) {
            Optional<Action> canCreateFolder = parentFolder.getAllowableActions().getAllowableActions().stream().filter(f -> f.value().equals("canCreateFolder")).findFirst();

            if (canCreateFolder.isPresent()) {
                if (doesFileExist( propertiesFolder.get(cmisObject.getValue(cmisObjectTypeId)).toString(), sucheOrdnerKey, propertiesFolder.get(sucheOrdnerKey), session, parentFolder.getPath())) {
                    System.out.println("Der Ordner existiert schon");
                    return getFolder(sucheOrdnerKey, propertiesFolder.get(sucheOrdnerKey), session, parentFolder.getPath(), false, false);
                } else {
                    try {
                        return parentFolder.createFolder(propertiesFolder);
                    }catch (CmisContentAlreadyExistsException e){
                        // Another writer created the same folder between the existence check and
                        // createFolder, so the now-existing folder is looked up and returned
                        // instead of failing.
                        return getFolder(sucheOrdnerKey, propertiesFolder.get(sucheOrdnerKey), session, parentFolder.getPath(), false, false);
                    }
                }
            } else {
                System.out.println("Keine Rechte zum Ordnererstellen vorhanden!");
            }
        } else {
            System.out.println("Der Pfad " + parentFolder.getPath() + " existiert nicht.");
        }
        // Null tells the caller the parent path is gone or the create right is missing; the cause
        // is only printed to standard output.
        return null;
    }

    /**
     * Uses the name key as the search key, so folders are matched by name.
     */
    private Folder createFolder(Session session, Folder parentFolder, Map<String, Object> propertiesFolder, CmisObject cmisObject){
        return createFolder(session, parentFolder, propertiesFolder, cmisObject, CmisObject.getVariablenName_Name());
    }

    /**
     * Creates a new top-level folder directly under pathCmis from the given properties and returns
     * its id. Unlike createFolder, an existing match is an error here, not a reuse.
     */
    public String createNewBetriebsakte(Session session, Map<String, Object> betriebsakte, String pathCmis, CmisObject cmisObject) throws Exception {
        String cmisName = CmisObject.getVariablenName_Name();
        String cmisObjectTypeId = CmisObject.getVariablenName_OBJECT_TYPE_ID();

        if (betriebsakte==null || betriebsakte.isEmpty()) {
            throw new Exception(BaseMessages.getString(PKG,"CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTE"));
        }

        if (session.existsPath(pathCmis)) {
            Folder userFolder = (Folder)session.getObjectByPath(pathCmis);
            Optional<Action> canCreateFolder = userFolder.getAllowableActions().getAllowableActions().stream().filter(f -> f.value().equals("canCreateFolder")).findFirst();

            if (!canCreateFolder.isPresent()) {
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ACCESS_DENIED.CREATE_FOLDER"));
            }

            // Duplicate check by object type plus the value under the name key; the betriebsakte
            // map must hold the type entry, since it is converted with toString.
            if (doesFileExist(betriebsakte.get(cmisObject.getValue(cmisObjectTypeId)).toString(), cmisObject.getValue(cmisName), betriebsakte.get(cmisObject.getValue(cmisName)), session, pathCmis)) {
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FOLDER_ALREADY_EXIST"));
            }

            Folder betriebsakteFolder;

            try {
                betriebsakteFolder = userFolder.createFolder(betriebsakte);
            }catch (CmisContentAlreadyExistsException e){
                // A concurrent create that slips past the check above is reported with the same
                // FOLDER_ALREADY_EXIST text.
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FOLDER_ALREADY_EXIST"));
            }catch (Exception e){
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FOLDER") + ": " + e.getMessage());
            }

            if (betriebsakteFolder!=null) {
                return betriebsakteFolder.getId();
            }
            throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.CREATE_FOLDER"));
        } else throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.PATH_DOES_NOT_EXIST"));
    }

    /**
     * Overwrites properties of an existing folder found under pathCmis and returns the id of the
     * object that updateProperties hands back.
     */
    public String updateBetriebsakte(Session session, String betriebsakteId_key, String betriebsakteId, Map<String, Object> betriebsakte, String pathCmis, Boolean isBetriebsakt) throws Exception {

        if (betriebsakteId==null || betriebsakteId.isEmpty() || betriebsakte==null || betriebsakte.isEmpty()) {
            throw new Exception(BaseMessages.getString(PKG, "CMIS.CHECK_ERR_NO_FIELD_BETRIEBSAKTEID"));
        }

        if (session.existsPath(pathCmis)) {
            // isEbeneBetriebsakt is true here, so, unless the key is cmis:objectId, the match also
            // needs the folder name prefix that fits isBetriebsakt.
            Folder folder = getFolder(betriebsakteId_key, betriebsakteId, session, pathCmis, isBetriebsakt, true);

            if (folder==null){
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.FOLDER_NOT_FOUND"));
            }

            try {
                // Only the properties present in the map are sent to updateProperties; the
                // returned object's id is what the caller receives.
                org.apache.chemistry.opencmis.client.api.CmisObject updatedFolder = folder.updateProperties(betriebsakte);
                return updatedFolder.getId();
            }catch (Exception e){
                throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.UPDATE_FOLDER") + ": " + e.getMessage());
            }
        }
        throw new Exception(BaseMessages.getString(PKG, "CMIS.ERROR.PATH_DOES_NOT_EXIST"));
    }

    /**
     * Lists every BindingType constant's toString in enum declaration order, so the array length
     * always equals the number of constants.
     */
    public static String[] getPossibleBindings() {
        String[] items = new String[BindingType.values().length];
        int itemIndex = 0;
        for (BindingType binding : BindingType.values()) {
            items[itemIndex] = binding.toString();
            itemIndex++;
        }
        return items;
    }

    /**
     * Reports whether any child of the folder at pathCmis, document or folder, has the given
     * object type id and the given value under the property cmisType. Children lacking either
     * property are skipped, and the scan returns on the first match.
     */
    private boolean doesFileExist(String valueObjectTypeId, String cmisType, Object value, Session session, String pathCmis) {
        String cmisObjectTypeId = "cmis:objectTypeId";

        Folder rootFolder = (Folder) session.getObjectByPath(pathCmis);

        ItemIterable<org.apache.chemistry.opencmis.client.api.CmisObject> children = rootFolder.getChildren();

        for (org.apache.chemistry.opencmis.client.api.CmisObject cmisObject : children) {
            String resultObjectTypeId = cmisObject.getPropertyValue(cmisObjectTypeId);
            final Object result = cmisObject.getPropertyValue(cmisType);

            if (result != null && resultObjectTypeId!=null) {
                // Uses Object.equals, so types must agree: a String "42" does not match an Integer
                // 42, and a match needs both the value and the type id to be equal.
                if (result.equals(value) && resultObjectTypeId.equals(valueObjectTypeId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Resolves a folder either by id or by scanning the direct children of pathCmis for a property
     * value. When isEbeneBetriebsakt is true, a match must also have a name prefix chosen by
     * isBetriebsakt.
     */
    private Folder getFolder(String cmisType, Object value, Session session, String pathCmis, Boolean isBetriebsakt, Boolean isEbeneBetriebsakt) {
        // Objekt über die Id suchen
        if ( cmisType.equals("cmis:objectId")){
            // With the cmis:objectId key, the path and both flags are ignored, and the value is
            // used as the id itself.
            return (Folder) session.getObject(value.toString());
        }

        // alle Ordner auf den Wert prüfen
        Folder rootFolder = (Folder) session.getObjectByPath(pathCmis);

        // Only direct children are scanned; folders nested deeper are never found by value.
        ItemIterable<org.apache.chemistry.opencmis.client.api.CmisObject> children = rootFolder.getChildren();

        for (org.apache.chemistry.opencmis.client.api.CmisObject cmisObject : children) {
            final Object resultId = cmisObject.getPropertyValue(cmisType);
            String resultName = cmisObject.getPropertyValue("cmis:name");

            // Example: with isEbeneBetriebsakt true, isBetriebsakt false and a name of
            // "Kontrollen-Proben A", the lowercase name starts with "kontrollen-proben", so this
            // child matches. With isBetriebsakt true, the name would instead have to start with
            // "betriebsakt".
            if (resultId != null) {
                // Betriebsakte oder Kontrolle/Probe filtern
                if (resultId.equals(value) && 
                    ( !(isEbeneBetriebsakt) || ((!isBetriebsakt && (resultName!= null && resultName.toLowerCase().startsWith("kontrollen-proben") )) || (isBetriebsakt && (resultName!= null && resultName.toLowerCase().startsWith("betriebsakt") ))) ) ) {
                    return (Folder)cmisObject;
                }
            }
        }
        // Null when no child matches; callers turn this into a not-found error.
        return null;
    }

    /**
     * Maps a file extension to a MIME type, ignoring case; for example "jpg" becomes "JPG" and
     * yields image/jpeg. The extension is expected without a leading dot and must not be null.
     */
    private String getMimetype(String type){
        String mimetype;

        switch (type.toUpperCase()){
            case "TXT":
                mimetype = "text/plain";
                break;
            case "CSV":
                mimetype = "text/comma-separated-values";
                break;
            // Word Dokumente
            case "DOC":         // Microsoft Word
                mimetype = "application/msword";
                break;
            case "DOCX":        // Microsoft Word
                mimetype = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case "RTF":         // Rich Text Format (RTF)
                mimetype = "application/rtf";
                break;
            case "PDF":         // Adobe Portable Document Format (PDF)
                mimetype = "application/pdf";
                break;
            //Bilder
            case "JPE":
                mimetype = "image/jpeg";
                break;
            case "JPG":
                mimetype = "image/jpeg";
                break;
            case "JPEG":
                mimetype = "image/jpeg";
                break;
            case "PNG":
                mimetype = "image/png";
                break;
            // unknown format / ...
            default:
                // Any unlisted extension, including ".pdf" with its dot, falls back to the generic
                // binary type.
                mimetype = "application/octet-stream";
                break;
        }

        return mimetype;
    }
}
