/*
 * Serves the pages and JSON endpoints for running ad-hoc SQL through the injected data provider,
 * and for importing tables from an uploaded ZIP file. The query endpoint puts the provider's
 * header and rows into a grid object under "result", adding "info" when no data set comes back or
 * "error" when the SQL fails. The update endpoint reports the number of changed rows or the error
 * message. The import endpoint copies the upload into a fresh temporary directory, passes its path
 * to the import service, deletes the directory, then clears the file resource cache and redirects
 * back with a flash message.
 */
package de.garrinor.web.common.controller;

import de.garrinor.core.importer.TableImportService;
import de.garrinor.db.DbDataSet;
import de.garrinor.db.ISQLDataProvider;
import de.garrinor.db.SQLDataProvider;
import de.garrinor.domain.jsgrid.JSGridDTOExtend;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class SqlQueriesController extends ControllerBase {
	/**
	 * Used both as the tab name set in the constructor and as the view name for the query page.
	 */
	private static final String SQLQUERIES_TAB = "sqlqueries";

	/**
	 * Keys of the JSON object returned by the query and update endpoints; the page script reads
	 * its results under these names.
	 */
	private static final String JSON_RESPONS_ERROR = "error";
	private static final String JSON_RESPONS_INFO = "info";
	private static final String JSON_RESPONS_RESULT = "result";

	/**
	 * Flash attribute keys that the import page receives after each redirect.
	 */
	private static final String MESSAGES_KEY = "messages";
	private static final String ERRORS_KEY = "errors";


	private final static Logger log = LoggerFactory.getLogger(SqlQueriesController.class);

	/**
	 * The field starts with a plain SQLDataProvider, but Spring's field injection runs after
	 * construction, so the injected bean replaces that instance.
	 */
	@Autowired
	private ISQLDataProvider sqlDataProvider = new SQLDataProvider();

	@Autowired
	private TableImportService tableImportService;

	private FileResourceRepository fileResourceRepository;




	@Autowired
	public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}

	public SqlQueriesController() {
		// controllerTabName is inherited from ControllerBase.
		controllerTabName = SQLQUERIES_TAB;
	}

	@RequestMapping("/sqlqueries")
	public ModelAndView showSqlQueries(HttpServletRequest request) {
		ModelAndView mav = new ModelAndView();
		mav.setViewName(SQLQUERIES_TAB);
		addDefaults(mav);
		return mav;
	}

	@RequestMapping("/sqlqueries/data")
	public @ResponseBody JSONObject getData(HttpServletRequest request,
			@RequestParam("pageIndex") int pageIndex, @RequestParam("pageSize") int pageSize,
			@RequestParam(name = "sortField", required = false) String sortField, @RequestParam(name = "sortOrder", required = false) String sortOrder,
			@RequestParam(name = "sqlQuery") String sqlQuery) throws IOException {

		// Line breaks inside the query become spaces, so the statement shows as a single log line.
		log.debug("SQL-Query:_\n" + sqlQuery.replace("\n", " ") + "\n");
		JSGridDTOExtend<JSONArray> result = new JSGridDTOExtend<JSONArray>();
		JSONObject jo = new JSONObject();
		try {
			DbDataSet dataResult = sqlDataProvider.getQueryResult(sqlQuery);
			if (dataResult != null) {
				result.setFields(dataResult.getHeader());
				result.setData(dataResult.getData());
				// The count is the number of rows actually returned, e.g. 25 rows give 25.
				result.setItemsCount(result.getData().size());
				jo.put(JSON_RESPONS_RESULT, result);
			} else {
				// A null data set is not an error: the client gets an empty result with a count of
				// 0 and an info text.
				result.setItemsCount(0L);
				jo.put(JSON_RESPONS_INFO, "Keine Daten gefunden");
				jo.put(JSON_RESPONS_RESULT, result);
			}
		} catch (BadSqlGrammarException | UncategorizedSQLException | SQLException e) {
			// Spring's JDBC exceptions usually wrap the driver's SQLException, so the cause's
			// message is shown to the user. Without a cause, the exception's own message is used.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			log.info("Fehler bei der SQL-Abfrage: {}", cause.getMessage());
			result.setItemsCount(0L);
			jo.put(JSON_RESPONS_ERROR, "Fehler bei der Abfrage: " +cause.getMessage());
			jo.put(JSON_RESPONS_RESULT, result);
		}
		return jo;
	}

	@RequestMapping("/sqlqueries/update")
	public @ResponseBody JSONObject sqlUpdate(RedirectAttributes redirectAttributes,
			@RequestParam(name = "sqlQuery") String sqlUpdateStatement) throws IOException {
		JSONObject resultJ = new JSONObject();
		try {
			// The provider returns the number of affected rows, e.g. 3, which is shown as "Anzahl
			// der veränderten Zeilen: 3".
			String result = String.valueOf(sqlDataProvider.updateSqlQuery(sqlUpdateStatement));
			log.info(result);
			resultJ.put(JSON_RESPONS_INFO, "Anzahl der veränderten Zeilen: " +result);
		} catch (BadSqlGrammarException | UncategorizedSQLException | SQLException | DataIntegrityViolationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			log.info("Fehler beim SQL-Update: {}", cause.getMessage());
			resultJ.put(JSON_RESPONS_ERROR, cause.getMessage());
		}
		return resultJ;
	}

	@RequestMapping("/sqlqueries/dataInsert")
	public @ResponseBody String insertData(RedirectAttributes redirectAttributes,
			@RequestParam(name = "dataInsert") JSONArray dataInsert,
			@RequestParam(name = "sqlQuery") String sqlQuery
			) throws IOException {
		return "";
	}

	@RequestMapping("/sqlqueries/dataUpdate")
	public @ResponseBody String updateData(
			RedirectAttributes redirectAttributes,
			@RequestParam(name = "dataUpdate", required = false) JSONArray dataUpdate
			) throws IOException {
		return "";
	}

	@RequestMapping("/tableimport")
	public ModelAndView showTableImport(HttpServletRequest request) {
		ModelAndView mav = new ModelAndView();
		mav.setViewName("tableimport");
		addDefaults(mav);
		return mav;
	}
	@RequestMapping(value = { "/tableimport/importZipFile" }, method = RequestMethod.POST)
    public @ResponseBody ModelAndView importZip(HttpServletRequest request, @RequestParam(name = "file", required = true) MultipartFile file,
            RedirectAttributes redirectAttrs) {
        
        // Each early exit stores its reason as a flash error and redirects to the import page
        // instead of rendering a view.
        if (file == null) {
            redirectAttrs.addFlashAttribute(ERRORS_KEY, "Es wurde keine Datei für den Import ausgewählt!");
            return new ModelAndView("redirect:/tableimport");
        }

        if (file.isEmpty()) {
            redirectAttrs.addFlashAttribute(ERRORS_KEY, "Die ausgewählte Datei ist leer!");
            return new ModelAndView("redirect:/tableimport");
        }

        InputStream inputStream = null;
        File tmpFile = null;
        File tmpDir = null;
        try {
        	inputStream = file.getInputStream();
        	// Create Tmp Dir:
        	String tempDirName = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        	tmpDir = new File(tempDirName);
        	log.debug("Creating Temp Dir {}", tmpDir);
        	tmpDir.mkdir();
        	
        	// getName removes any directory parts of the client-supplied file name, so the copy
        	// lands directly inside the temporary directory.
        	tmpFile = new File(FilenameUtils.concat(tempDirName, FilenameUtils.getName(file.getOriginalFilename()))); 
        	FileUtils.copyInputStreamToFile(inputStream, tmpFile);
        	
        }catch(IOException e) {
        	log.error(e.getMessage());
        	redirectAttrs.addFlashAttribute(ERRORS_KEY, "Fehler beim Import: " + e.getMessage());
        	return new ModelAndView("redirect:/tableimport");
        }finally {
        	// The upload stream is closed on every path. A failing close is only logged and does
        	// not change the response.
        	if(inputStream != null) {
        		try {
        			inputStream.close();
        		}catch(IOException e) {
        			log.error(e.getMessage());
        		}
        	}
        }
        try {
			// The service receives the absolute path of the copied ZIP file. Any exception it
			// throws ends the request with an error flash.
			tableImportService.importZipFile(tmpFile.getAbsolutePath());
		} catch (Exception e) {
			log.error(e.getMessage());
			redirectAttrs.addFlashAttribute(ERRORS_KEY, "Fehler beim Import: " + e.getMessage());
        	return new ModelAndView("redirect:/tableimport");
		} finally {
			// Runs on both success and failure, removing the temporary directory and the copied
			// file without throwing.
			FileUtils.deleteQuietly(tmpDir);
		}
        //Lösche Cache:
        fileResourceRepository.clearCache();
        // Reached only when the import threw nothing, so the cache is cleared and success is
        // reported only after a completed import.
        redirectAttrs.addFlashAttribute(MESSAGES_KEY, "Der Import war erfolgreich! Schnittstellen Cache wurde geleert...");
		return new ModelAndView("redirect:/tableimport");
	}
}
