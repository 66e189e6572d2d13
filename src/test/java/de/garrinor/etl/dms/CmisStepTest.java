/*
 * Runs the CMIS step end to end against one embedded in-memory repository. start() launches the
 * server once and opens an AtomPub session that the tests use both to build fixture folders and to
 * read back what the step wrote. Each test builds the step XML with step() and its input rows with
 * row(), runs them through CmisStepRunner, and reads the result from the column right after the
 * input fields. Objects persist across tests, so each test uses its own folder names and search
 * keys, and a second identical row is how tests probe duplicates and reuse.
 */
package de.garrinor.etl.dms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garrinor.etl.dms.example.CmisStepRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.repository.filerep.KettleFileRepository;
import org.pentaho.di.trans.step.BaseStep;

/**
 * Every action of the CMIS step against the OpenCMIS InMemory server over AtomPub (and one over
 * Browser), the step built and run as CmisStepRunner does Kettle's part.
 */
class CmisStepTest {

	/**
	 * Order matters: row() fills the first six by position, and the result and error columns start
	 * at index FIELDS.size(), 16.
	 */
	private static final List<String> FIELDS = List.of("user", "password", "url", "repo", "path", "prefix", "type", "name",
			"gid", "akte", "vorgang", "wert", "datum", "json", "content", "ext");
	private static String server;
	private static Session cmis;
	private static String root;

	@BeforeAll
	static void start() throws Exception {
		server = CmisTestServer.start(0);
		Map<String, String> parameters = new HashMap<>();
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
		parameters.put(SessionParameter.ATOMPUB_URL, server + "/atom11");
		parameters.put(SessionParameter.USER, CmisTestServer.USER);
		parameters.put(SessionParameter.PASSWORD, CmisTestServer.PASSWORD);
		parameters.put(SessionParameter.REPOSITORY_ID, CmisTestServer.REPOSITORY);
		cmis = SessionFactoryImpl.newInstance().createSession(parameters);
		// With the session cache off, each getObject reads from the server, so objects the step
		// changed after an earlier read are not seen stale.
		cmis.getDefaultContext().setCacheEnabled(false);
		root = cmis.getRootFolder().getId();
	}

	@Test
	void createBetriebsakteWithPropertiesFromTablesAndJsonAndACryptedPassword() throws Exception {
		// a max length that is no number is dropped when the step is loaded
		String xml = step(Actions.CREATE_BETRIEBSAKTE, "<is_password_crypt>Y</is_password_crypt>"
				+ "<file_folder_new><akte_new><table_file_folder_key_new>garrinor:GARRINOR_Betreiber</table_file_folder_key_new>"
				+ "<table_file_folder_value_new>wert</table_file_folder_value_new></akte_new></file_folder_new>"
				+ "<file_folder_properties_json>json</file_folder_properties_json>",
				"cmis:name=name=16", "GARRINOR_ID=gid=x", "GARRINOR_Anmeldedatum_Betrieb=datum");
		// The row's path is /Akten, which must exist before the step runs or the step reports that
		// the path does not exist.
		folder(root, "cmis:folder", "Akten");
		// the password is "geheim" crypted
		Object[] row = row("path", "/Akten", "password", "Ell/ZcbOSdYF3vM6hdPw0v==", "name", "Betriebsakte A/1 lang",
				"gid", "ba", "type", "F:garrinor:Betriebsakte", "wert", "Hof Garrinor", "datum", "2024/05/17 08:30:00.000000000",
				"json", "{\"garrinor:GARRINOR_HIT_Nr\":{\"value\":\"276123\",\"maxLength\":3},\"cmis:description\":\"neu\"}");
		// true turns failures into error rows, which assertError reads, instead of failing the
		// step; the same row twice makes the second create meet the first folder.
		BaseStep step = CmisStepRunner.run(xml, true, FIELDS, row, row);

		Folder akte = (Folder) cmis.getObject(result(step));
		assertEquals("F:garrinor:Betriebsakte", akte.getType().getId());
		// The name entry has max length 16, so "Betriebsakte A/1 lang" keeps 16 characters, and
		// its slash comes out as a dash.
		assertEquals("Betriebsakte A-1", akte.getName());
		// The table key GARRINOR_ID gains the row's prefix, and its value ba is kept whole.
		assertEquals("ba", akte.getPropertyValue("garrinor:GARRINOR_ID"));
		// The datum text, year/month/day then time with nine fraction digits, becomes a calendar
		// value; GregorianCalendar counts months from zero.
		assertEquals(new GregorianCalendar(2024, 4, 17, 8, 30).getTime(),
				akte.<GregorianCalendar>getPropertyValue("garrinor:GARRINOR_Anmeldedatum_Betrieb").getTime());
		assertEquals("Hof Garrinor", akte.getPropertyValue("garrinor:GARRINOR_Betreiber"));
		// The JSON entry's maxLength of 3 cuts 276123 to 276.
		assertEquals("276", akte.getPropertyValue("garrinor:GARRINOR_HIT_Nr"));
		assertEquals("neu", akte.getDescription());
		// the same Betriebsakte again is refused
		assertError(step, "Der Ordner existiert bereits.");
	}

	@Test
	void updateBetriebsakte() throws Exception {
		// The step finds the Akte through its ID property: field_is_betriebsakte is set and the
		// akte field holds bu, the ID betriebsakte() gave it.
		String id = betriebsakte("Betriebsakte U", "bu");
		BaseStep step = CmisStepRunner.run(step(Actions.UPDATE_BETRIEBSAKTE, "<field_is_betriebsakte>Y</field_is_betriebsakte>"
				+ "<field_betriebsakte_id_value>akte</field_betriebsakte_id_value>", "ADR_Ort=wert"), false, FIELDS,
				row("type", "F:garrinor:Betriebsakte", "akte", "bu", "wert", "Kleinhausen"));

		// The result is the id of the existing folder, not of a new one.
		assertEquals(id, result(step));
		assertEquals("Kleinhausen", cmis.getObject(id).getPropertyValue("garrinor:ADR_Ort"));
	}

	@Test
	void createFolderReusesAnExistingOne() throws Exception {
		Object[] row = row("type", "cmis:folder", "name", "Ordner");
		BaseStep step = CmisStepRunner.run(step(Actions.CREATE_FOLDER, "", "cmis:name=name"), false, FIELDS, row, row);

		assertEquals("/Ordner", ((Folder) cmis.getObject(result(step))).getPath());
		// The second, identical row yields the same id instead of an error, so the folder made by
		// the first row is reused.
		assertEquals(result(step), step.getOutputRows().get(1)[FIELDS.size()]);
	}

	@Test
	void theBrowserBindingWorksToo() throws Exception {
		// Only the binding kind in the XML and the URL field change; login and repository stay as
		// row() sets them.
		BaseStep step = CmisStepRunner.run(step(Actions.CREATE_FOLDER, "", "cmis:name=name").replace("ATOMPUB", "BROWSER"), false,
				FIELDS, row("type", "cmis:folder", "name", "Ordner B", "url", server + "/browser"));

		assertEquals("/Ordner B", ((Folder) cmis.getObject(result(step))).getPath());
	}

	@Test
	void createVorgangInAKontrollenProbenAkte() throws Exception {
		// a "Kontrollen/Proben" Akte is written as "Kontrollen-Proben", and found so
		String akte = betriebsakte("Kontrollen-Proben", "kp");
		for (Actions action : List.of(Actions.CREATE_VORGANG_ALLGEMEIN, Actions.CREATE_VORGANG_KONTROLLE, Actions.CREATE_VORGANG_PROBE)) {
			// action.value() is the CMIS type id and action.name() the folder name, so the three
			// runs create three differently named folders in the same Akte.
			BaseStep step = CmisStepRunner.run(step(action, "<field_betriebsakte_id_value>akte</field_betriebsakte_id_value>",
					"cmis:name=name", "GARRINOR_DatensatzID=wert"), false, FIELDS,
					row("type", action.value(), "name", action.name(), "akte", "kp", "wert", "7"));

			Folder folder = (Folder) cmis.getObject(result(step));
			assertEquals(akte, folder.getParentId());
			assertEquals(action.value(), folder.getType().getId());
			assertEquals("7", folder.getPropertyValue("garrinor:GARRINOR_DatensatzID"));
		}
	}

	@Test
	void createSchreibenInAVorgangOrInTheBetriebsakte() throws Exception {
		String akte = betriebsakte("Betriebsakte S", "bs");
		String vorgang = folder(akte, "cmis:folder", "Vorgang");
		for (Actions action : List.of(Actions.CREATE_SCHREIBEN_ALLGEMEIN, Actions.CREATE_SCHREIBEN_KONTROLLE,
				Actions.CREATE_SCHREIBEN_PROBENAHME)) {
			// The parent is given directly as the folder id in the vorgang field.
			BaseStep step = CmisStepRunner.run(step(action, "<field_vorgang_id>vorgang</field_vorgang_id>", "cmis:name=name",
					"GARRINOR_DokID=wert"), false, FIELDS,
					row("type", action.value(), "name", action.name(), "vorgang", vorgang, "wert", "d1"));

			Folder folder = (Folder) cmis.getObject(result(step));
			assertEquals(vorgang, folder.getParentId());
			assertEquals(action.value(), folder.getType().getId());
		}

		// without a Vorgang id: in the Betriebsakte, an existing one found by the search key
		BaseStep step = CmisStepRunner.run(step(Actions.CREATE_SCHREIBEN_ALLGEMEIN, "<field_is_betriebsakte>Y</field_is_betriebsakte>"
				+ "<field_betriebsakte_id_value>akte</field_betriebsakte_id_value><key_suche_ordner>GARRINOR_DokID</key_suche_ordner>",
				"cmis:name=name", "GARRINOR_DokID=wert"), false, FIELDS,
				row("type", "garrinor:SchreibenAllgemein", "name", "Brief", "akte", "bs", "wert", "d2"),
				row("type", "garrinor:SchreibenAllgemein", "name", "Brief 2", "akte", "bs", "wert", "d2"));

		assertEquals(akte, ((Folder) cmis.getObject(result(step))).getParentId());
		// Both rows carry DokID d2, the key named by key_suche_ordner, so no folder Brief 2 is
		// made.
		assertEquals(result(step), step.getOutputRows().get(1)[FIELDS.size()]);
	}

	@Test
	void createDokumentFromTheFirstZipEntryOrTheText() throws Exception {
		String schreiben = folder(root, "cmis:folder", "Schreiben D");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Each entry holds its own name as bytes, so the stored content shows which entry was
			// taken.
			for (String entry : List.of("brief.txt", "anlage.txt")) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
			}
		}
		BaseStep step = CmisStepRunner.run(step(Actions.CREATE_DOKUMENT, "<field_vorgang_id>vorgang</field_vorgang_id>"
				+ "<field_betriebsakte_id_value>akte</field_betriebsakte_id_value><field_minetype_document>ext</field_minetype_document>"
				+ "<field_path_file>content</field_path_file>", "cmis:name=name"), false, FIELDS,
				row("type", "garrinor:Dokument", "name", "Brief.txt", "vorgang", schreiben, "content", zip.toByteArray(),
						"ext", "txt"),
				// a text value, as from a CSV, is no zip and is stored as it is
				row("type", "garrinor:Dokument", "name", "Notiz.txt", "vorgang", schreiben, "content", "Notiz", "ext", "txt"));

		Document document = (Document) cmis.getObject(result(step));
		assertEquals(schreiben, document.getParents().get(0).getId());
		// The MIME type comes from the ext field, txt, named by field_minetype_document.
		assertEquals("text/plain", document.getContentStreamMimeType());
		assertArrayEquals("brief.txt".getBytes(), IOUtils.toByteArray(document.getContentStream().getStream()));
		Document notiz = (Document) cmis.getObject((String) step.getOutputRows().get(1)[FIELDS.size()]);
		assertEquals("Notiz", IOUtils.toString(notiz.getContentStream().getStream(), "UTF-8"));
	}

	@Test
	void deleteDokumentDeletesAllDocumentsOfTheFolder() throws Exception {
		Folder folder = (Folder) cmis.getObject(folder(root, "cmis:folder", "Schreiben L"));
		for (String name : List.of("a.txt", "b.txt")) {
			// Two one-byte documents are created directly through the session, so the step has
			// more than one to delete.
			folder.createDocument(Map.of("cmis:objectTypeId", "garrinor:Dokument", "cmis:name", name),
					cmis.getObjectFactory().createContentStream(name, 1, "text/plain", new ByteArrayInputStream(new byte[1])),
					VersioningState.MAJOR);
		}
		// Only the folder id is given; the step removes the documents in it and returns a fixed
		// message.
		BaseStep step = CmisStepRunner.run(step(Actions.DELETE_DOKUMENT, "<field_vorgang_id>vorgang</field_vorgang_id>"),
				false, FIELDS, row("vorgang", folder.getId()));

		assertEquals("Die Datei wurde gelöscht", result(step));
		assertEquals(0, folder.getChildren().getTotalNumItems());
	}

	@Test
	void wrongSettingsGiveAnErrorRowOrFailTheStep() throws Exception {
		String xml = step(Actions.CREATE_FOLDER, "", "cmis:name=name");
		Object[] wrongPath = row("type", "cmis:folder", "name", "X", "path", "/fehlt");

		// With error handling the wrong path gives one error row; assertFails then runs the same
		// row without it and expects the step to fail with that message.
		assertError(CmisStepRunner.run(xml, true, FIELDS, wrongPath), "Der Pfad existiert nicht.");
		assertFails("Der Pfad existiert nicht.", xml, wrongPath);
		// A wrong password is reported as a connection failure carrying the server's Unauthorized.
		assertFails("Die Verbindung zum CMIS-Server ist fehlgeschlagen: Unauthorized", xml,
				row("type", "cmis:folder", "name", "X", "password", "falsch"));
		// The binding WEBSERVICES is refused; only ATOMPUB and BROWSER are accepted.
		assertFails("Eine Verbindung ist nur über ATOMPUB oder BROWSER möglich.", xml.replace("ATOMPUB", "WEBSERVICES"),
				row("type", "cmis:folder", "name", "X"));
	}

	@Test
	void aDefaultedStepIsSavedToARepository() throws Exception {
		CmisStepMeta meta = new CmisStepMeta();
		meta.setDefault();
		KettleFileRepository repository = new KettleFileRepository();
		// The transformation and step ids are lambdas, since an ObjectId only has to supply getId;
		// the attribute is read back under the same step id.
		meta.saveRep(repository, null, () -> "trans", () -> "step");

		assertEquals("CREATE_BETRIEBSAKTE", repository.getStepAttributeString(() -> "step", "action_selected"));
	}

	private static void assertFails(String message, String xml, Object[] row) {
		// false turns off error handling, so a failing row ends the run with a
		// KettleStepException.
		assertEquals(message, assertThrows(KettleStepException.class, () -> CmisStepRunner.run(xml, false, FIELDS, row))
				.getMessage());
	}

	private static void assertError(BaseStep step, String message) {
		assertEquals(1, step.getErrorRows().size());
		Object[] error = step.getErrorRows().get(0);
		// Kettle appends four values after the input fields in an error row: the error count 1,
		// the message, the field names (here empty) and the code CmisError.
		assertEquals(List.of(1L, message, "", "CmisError"), Arrays.asList(error).subList(FIELDS.size(), error.length));
	}

	/**
	 * The step's settings: connection, path, prefix and type from the fields of those names, the
	 * result in "result", the other tags and the property table of entries "key=field[=max length]".
	 */
	private static String step(Actions action, String tags, String... table) {
		// The connection settings name input fields rather than holding values, so the step takes
		// url, user, password and repo from each row, and path, prefix and type likewise.
		StringBuilder xml = new StringBuilder("<step><output_field_name>result</output_field_name>"
				+ "<field_binding_art>ATOMPUB</field_binding_art><field_binding_url>url</field_binding_url><field_binding_username>user</field_binding_username>"
				+ "<field_binding_password>password</field_binding_password><field_binding_Reposityid>repo</field_binding_Reposityid>"
				+ "<field_path>path</field_path><prefix_properties>prefix</prefix_properties><action_value>type</action_value><action_selected>"
				+ action + "</action_selected>" + tags + "<file_folder>");
		for (String entry : table) {
			// Each entry needs at least one =; a third part is the max length, and the length tag
			// is left empty when there is none.
			String[] part = entry.split("=");
			xml.append("<akte><table_file_folder_key>" + part[0] + "</table_file_folder_key><table_file_folder_value>" + part[1]
					+ "</table_file_folder_value><table_file_folder_value_length>" + (part.length > 2 ? part[2] : "")
					+ "</table_file_folder_value_length></akte>");
		}
		return xml + "</file_folder></step>";
	}

	/**
	 * A row of FIELDS: the server's login, AtomPub URL and repository, path "/", prefix
	 * "garrinor:", other fields empty, then the given field/value pairs.
	 */
	private static Object[] row(Object... values) {
		// The first six values line up with user, password, url, repo, path and prefix in FIELDS.
		List<Object> row = new ArrayList<>(List.of(CmisTestServer.USER, CmisTestServer.PASSWORD,
				server + "/atom11", CmisTestServer.REPOSITORY, "/", "garrinor:"));
		while (row.size() < FIELDS.size()) {
			row.add("");
		}
		// The values alternate name and value; a name missing from FIELDS gives index -1 and set
		// throws, and an odd count runs past the array.
		for (int i = 0; i < values.length; i += 2) {
			row.set(FIELDS.indexOf(values[i]), values[i + 1]);
		}
		return row.toArray();
	}

	/**
	 * The result of the first output row.
	 */
	private static String result(BaseStep step) {
		// If no row came out, the message lists the error rows, so the failure shows why.
		assertTrue(step.getOutputRows().size() > 0, () -> "error rows: " + Arrays.deepToString(step.getErrorRows().toArray()));
		return (String) step.getOutputRows().get(0)[FIELDS.size()];
	}

	private static String betriebsakte(String name, String garrinorId) {
		// The ID property is what steps given field_betriebsakte_id_value use to find this Akte.
		return folder(root, "F:garrinor:Betriebsakte", name, "garrinor:GARRINOR_ID", garrinorId);
	}

	private static String folder(String parent, String type, String name, Object... properties) {
		// A mutable copy, because the Map.of result cannot take the extra properties.
		Map<String, Object> map = new HashMap<>(Map.of("cmis:objectTypeId", type, "cmis:name", name));
		for (int i = 0; i < properties.length; i += 2) {
			map.put((String) properties[i], properties[i + 1]);
		}
		// Fixtures bypass the step and are created through the test session under the given parent
		// id.
		return ((Folder) cmis.getObject(parent)).createFolder(map).getId();
	}
}
