/*
 * Runs the log management tab as a Spring MVC controller. It renders a log viewer page and a log
 * configuration page. It also forwards form inputs to the log management and ETL services: line
 * limits, message size, exception display, reset timer, logger level strings and ETL job log
 * levels. It also streams zipped log files. Most action handlers call one service method and
 * redirect back to the viewer, which then puts the service object itself into the model again. Two
 * fields are shared by every request: the log folder list, cached on first use, and the
 * pretty-print flag, set from JNDI at startup and changed by a form. Downloads and file listings
 * refer to a folder by its position in that cached list.
 */
package de.garrinor.web.common.controller;

import de.garrinor.core.available.AvailableService;
import de.garrinor.core.identity.IdentityService;
import de.garrinor.core.logging.LogManagementService;
import de.garrinor.etl.EtlService;
import de.garrinor.etl.persistence.repositories.EtlJobDefinitionRepository;
import de.garrinor.utils.LogFileDownLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.CodeSource;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.logging.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jndi.JndiTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LogManagementController extends ControllerBase implements InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(LogManagementController.class);

	private static final String LOG_MGMT_TAB = "logmanagement";

	/**
	 * Falls back to "log txt" when the property is not set; the value only goes into the viewer
	 * model, because the download handler reads its own request parameter instead.
	 */
	@Value("${extensionsOfLogFiles:log txt}")
	private String extensionsOfLogFiles;

	/**
	 * Null until getLogFilePathList first runs; from then on the same list is reused, so its
	 * positions serve as folder ids for downloadLogs and listLogFiles.
	 */
	private List<String> logFilePathList;

	/**
	 * One value per controller instance, not per session, so a change made through
	 * setuseprettyprint is seen by every user; afterPropertiesSet may replace the initial true.
	 */
	private boolean usePrettyPrint = true;

	@Resource
	private AvailableService availableService;

	@Resource
	private IdentityService identityService;

	@Resource
	LogManagementService logMgmtService;

	@Resource
	private JndiTemplate jndiTemplate;

	@Autowired
	private EtlService etlService;

	@Autowired
	private EtlJobDefinitionRepository etlJobDefinitionRepository;

	public LogManagementController() {
		controllerTabName = LOG_MGMT_TAB;
	}

	@RequestMapping("/logmanagement")
	public ModelAndView index() {
		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/logviewer")
	public ModelAndView logview(HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/logmanagement/logviewer");

		// The service object goes into the model rather than copies of its settings, next to the
		// cached folder list, the configured extensions and the pretty-print flag.
		modelAndView.addObject("LogMgmtService", logMgmtService);
		modelAndView.addObject("logFilePathList", getLogFilePathList());
		modelAndView.addObject("extensionsOfLogFiles", extensionsOfLogFiles);
		modelAndView.addObject("usePrettyPrint", usePrettyPrint);

		addDefaults(modelAndView);
		return modelAndView;
	}

	/**
	 * The log folders, read from the log management service at the first request that needs
	 * them.
	 */
	private List<String> getLogFilePathList() {
		// After the first call the service is not asked again; later calls return the same list
		// reference.
		if (logFilePathList == null) {

			log.debug("Ermittle Liste der Log-Pfade aus LogMgmtService");

			logFilePathList = logMgmtService.getLogFilePathList();
		}
		return logFilePathList;
	}

	@RequestMapping("/logmanagement/clear")
	public ModelAndView clear() {

		logMgmtService.clearRBAppender();
		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/setmaxloggerlines")
	public ModelAndView setguilogsize(HttpServletRequest request, HttpServletResponse response) {

		try {
			// A missing parameter also ends in NumberFormatException, because
			// Integer.parseInt(null) throws it; in both cases the setting stays unchanged and the
			// user is still redirected. "500" becomes 500.
			String value = request.getParameter("maxLoggerLines");
			int RBAppenderLines = Integer.parseInt(value);
			logMgmtService.setMaxRBAppenderLines(RBAppenderLines);
		} catch (NumberFormatException e) {
			log.error("ungültige Eingabe für Number", e);
		}

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/setmaxMessageSize")
	public ModelAndView setmaxMessageSize(HttpServletRequest request, HttpServletResponse response) {

		try {
			// The parameter is named like the URL, not like the field; handling of bad input is
			// the same as in setguilogsize.
			String value = request.getParameter("setmaxMessageSize");
			int maxMessageSize = Integer.parseInt(value);
			logMgmtService.setMaxMessageSize(maxMessageSize);
		} catch (NumberFormatException e) {
			log.error("ungültige Eingabe für Number", e);
		}

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/setshowexceptions")
	public ModelAndView setshowexceptions(
			@RequestParam(value = "ShowExceptions", required = false) String ShowExceptions) {

		// HTML checkboxes send "on" when checked and are left out when unchecked, so a missing
		// parameter means false; the comparison ignores case.
		Boolean value = ShowExceptions != null && ShowExceptions.equalsIgnoreCase("on");
		logMgmtService.setRbAppenderShowExceptions(value);

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/createRBAppender")
	public ModelAndView createRBAppender() {

		logMgmtService.createRBAppender();

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/stop")
	public ModelAndView stop() {

		logMgmtService.stopLoggingAndResetToDefault();

		// Unlike the other actions, stopping sends the user to the application root instead of
		// back to the viewer.
		return new ModelAndView("redirect:/");
	}

	@RequestMapping("/logmanagement/resume")
	public ModelAndView resume() {

		// The setter is only called when the state would actually change; resume and pause are
		// otherwise no-ops.
		if (logMgmtService.getRbAppenderActive() == false) {
			logMgmtService.setRbAppenderActive(true);
		}

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/pause")
	public ModelAndView pause() {

		if (logMgmtService.getRbAppenderActive() == true) {
			logMgmtService.setRbAppenderActive(false);
		}

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/setresettrigger")
	public ModelAndView setresettrigger(
			@RequestParam(value = "LogTriggerMinutes", required = false) String LogTriggerMinutes) {

		try {
			// A missing value reaches parseInt as null and throws; the error is logged without the
			// exception and the old setting remains. "15" sets 15.
			Integer iNewValue = Integer.parseInt(LogTriggerMinutes);
			logMgmtService.setResetLogConfAfterNMinutes(iNewValue);
		} catch (java.lang.NumberFormatException nfe) {
			log.error("ungültige Eingabe für Number");
		}

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	/**
	 * Logs which concrete class each of the four JAXP factories resolves to and where it was
	 * loaded from, which shows which XML implementation wins on the classpath; a fresh factory is
	 * created for each line.
	 */
	@SuppressWarnings("rawtypes")
	private static void OutputJaxpImplementationInfo() {
		log.info("Used JAXP Implementations");

		// DOM implementation information
		log.info(getJaxpImplementationInfo("DocumentBuilderFactory",
				DocumentBuilderFactory.newInstance().getClass()));

		// XPath implementation information
		log.info(getJaxpImplementationInfo("XPathFactory",
				XPathFactory.newInstance().getClass()));

		// XSLT implementation information
		log.info(getJaxpImplementationInfo("TransformerFactory",
				TransformerFactory.newInstance().getClass()));

		// SAX implementation information
		log.info(getJaxpImplementationInfo("SAXParserFactory",
				SAXParserFactory.newInstance().getClass()));

	}

	/**
	 * Returns information about a JAXP implementation.
	 * 
	 * @param componentName
	 *            the name of the component e.g. DocumentBuilder
	 * @param componentClass
	 *            the class to check
	 */
	@SuppressWarnings("rawtypes")
	private static String getJaxpImplementationInfo(String componentName,
			Class componentClass) {

		// Classes loaded by the bootstrap class loader have no CodeSource, which is why null is
		// reported as "Java Runtime".
		CodeSource source = componentClass.getProtectionDomain()
				.getCodeSource();

		// Produces lines like "SAXParserFactory implementation: <class name> loaded from: <code
		// source location>".
		return MessageFormat.format("{0} implementation: {1} loaded from: {2}",
				componentName, componentClass.getName(),
				source == null ? "Java Runtime" : source.getLocation());
	}

	/**
	 * Writes server info, servlet context attributes, init parameters, logger info and JAXP
	 * details to this class's log, not into the response, and then redirects to the viewer.
	 */
	@RequestMapping("/logmanagement/info")
	public ModelAndView Info(HttpServletRequest request, HttpServletResponse response) {

		if (log.isInfoEnabled() == false) {
			// Without this step every log.info call below would be discarded. The level string
			// uses the form "<logger name> <LEVEL>", the same form modifyLevel passes on.
			logMgmtService.modifyLogLevel(LogManagementController.class.getName() + " INFO");
		}

		log.info("\nServerInfo:" + request.getSession().getServletContext().getServerInfo() + "\n");

		StringBuffer attribs = new StringBuffer();
		Enumeration<?> attrNames = request.getSession().getServletContext().getAttributeNames();
		while (attrNames.hasMoreElements()) {
			String attributeName = (String) attrNames.nextElement();
			// Each value is turned into text by string concatenation, one "name<TAB>=<TAB>value"
			// line per attribute.
			attribs.append(attributeName + "\t=\t" + request.getSession().getServletContext().getAttribute(attributeName)
					+ "\n");
		}
		log.info(new StringBuilder().append("\nSTART Ausgabe Attribute\n").append(attribs.toString()).append("\n")
				.append("END Ausgabe Attribute\n").toString());

		StringBuffer inits = new StringBuffer();
		Enumeration<?> initParams = request.getSession().getServletContext().getInitParameterNames();
		while (initParams.hasMoreElements()) {
			String paramName = (String) initParams.nextElement();
			inits.append(paramName + "\t=\t"
					+ request.getSession().getServletContext().getInitParameter(paramName) + "\n");
		}
		log.info(new StringBuilder().append("\nSTART Ausgabe InitParameter\n").append(inits.toString()).append("\n")
				.append("END Ausgabe InitParameter\n").toString());

		log.info(new StringBuilder().append("\nSTART Ausgabe Logger-Info\n").append(logMgmtService.getLoggingInfo())
				.append("\n").append("END Ausgabe Logger-Info\n").toString());

		OutputJaxpImplementationInfo();

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	/**
	 * config and dumplogger both render logconfig, so both need the ETL job definitions and the
	 * Kettle log level codes offered for selection.
	 */
	private void addObjectsForEditView(ModelAndView mav) {
		mav.addObject("LogMgmtService", logMgmtService);
		mav.addObject("usePrettyPrint", usePrettyPrint);
		mav.addObject("etlJobs", etlJobDefinitionRepository.list());
		mav.addObject("kettleLogLevels", LogLevel.logLogLevelCodes());

	}

	@RequestMapping("/logmanagement/edit")
	public ModelAndView config() {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/logmanagement/logconfig");

		addObjectsForEditView(modelAndView);
		addDefaults(modelAndView);
		return modelAndView;
	}

	@RequestMapping("/logmanagement/setEtlJoblevel")
	public ModelAndView setEtlJoblevel(
			@RequestParam(value = "selectedEtlJobId", required = true) String selectedEtlJobId,
			@RequestParam(value = "kettlelogLevel", required = true) String kettlelogLevel) {

		// Spring already rejects requests that lack either parameter, so this check only skips an
		// empty job id; the level code is mapped through Pentaho's LogLevel.getLogLevelForCode.
		if (StringUtils.isNotEmpty(selectedEtlJobId)) {

			etlService.setLogLevelForJob(selectedEtlJobId, LogLevel.getLogLevelForCode(kettlelogLevel));
		}

		return new ModelAndView("redirect:/logmanagement/edit");
	}

	@RequestMapping(value = "/logmanagement/dumplogger", method = RequestMethod.GET)
	public ModelAndView dumplogger(
			@RequestParam(value = "optionsLoggerDump", required = false) String optionsLoggerDump) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/logmanagement/logconfig");

		modelAndView.addObject("loggerdump",
				logMgmtService
						.getLoggingInfoWithLevelOption(optionsLoggerDump == null || !optionsLoggerDump.equals("logDumpAll")));

		// This renders the config view directly instead of redirecting, so the dump appears
		// together with the usual edit data.
		addObjectsForEditView(modelAndView);
		addDefaults(modelAndView);
		return modelAndView;
	}

	@RequestMapping(value = "/logmanagement/modifylevel", method = RequestMethod.POST)
	public ModelAndView modifyLevel(
			@RequestParam(value = "LevelModifierInput", required = false) String levelModifierInput) {

		// Only reachable by POST; the raw input, or null when absent, goes to the service without
		// checks.
		logMgmtService.modifyLogLevel(levelModifierInput);

		 return new ModelAndView("redirect:/logmanagement/logviewer");


	}

	@RequestMapping("/logmanagement/setuseprettyprint")
	public ModelAndView setuseprettyprint(
			@RequestParam(value = "UsePrettyPrint", required = false) String UsePrettyPrint) {

		// Uses the same checkbox rule as setshowexceptions; the new value lives only in this
		// field, so afterPropertiesSet sets it again on the next start.
		usePrettyPrint = UsePrettyPrint != null && UsePrettyPrint.equalsIgnoreCase("on");

		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	@RequestMapping("/logmanagement/reset")
	public ModelAndView resetToDefault() {

		logMgmtService.resetConfigToDefault();
		// Besides the logging configuration, this also drops the per-job levels set through
		// setEtlJoblevel.
		etlService.clearLogLevels();
		return new ModelAndView("redirect:/logmanagement/logviewer");
	}

	/**
	 * Writes the zip straight to the response and returns void, so no view is rendered. In
	 * "selectfiles=1" mode each file found recursively under the chosen folder is included only if
	 * a request parameter named after its full path has the value "on". Otherwise the whole folder
	 * is zipped, filtered by the requested extensions.
	 */
	@RequestMapping("/logmanagement/download")
	public void downloadLogs(HttpServletRequest request, HttpServletResponse response) {

		log.debug("Starte Download der Logfiles");

		LogFileDownLoader logFileDownLoader = new LogFileDownLoader();

		try {

			String logFileFolderIndex = request.getParameter("logFileFolder");
			// Returning here sends no headers and no body.
			if (StringUtils.isEmpty(logFileFolderIndex)) {
				log.error("Kein Log Path ausgewählt oder ungültig!");

				return;
			}

			// The parameter is a position in the cached folder list: "0" picks the first folder,
			// "2" the third.
			Integer folderIndex = new Integer(logFileFolderIndex);
			String logFileFolder = getLogFilePathList().get(folderIndex);

			log.debug("logpath ist " + logFileFolder);

			// Headers have to be set before the output stream is fetched and written, because once
			// the response is committed they can no longer be changed.
			prepareResponseStreamForLogDownload(request, response);

			final OutputStream outStream = response.getOutputStream();
			String isSelectFiles = request.getParameter("selectfiles");
			if (isSelectFiles != null && isSelectFiles.equals("1")) {

				List<File> selectedFiles = new ArrayList<>();
				// With null extensions commons-io lists every file, and true makes it descend into
				// subfolders.
				Collection<File> files = FileUtils.listFiles(new File(logFileFolder), null, true);
				for (File fileToZip : files) {
					String isFileSelected = request.getParameter(fileToZip.getPath());
					if (isFileSelected != null && StringUtils.equalsIgnoreCase(isFileSelected, "on")) {

						selectedFiles.add(fileToZip);
					}

				}

				// An array of exactly the right size is filled by toArray instead of a new one
				// being made.
				File[] selectedFileArray = new File[selectedFiles.size()];
				logFileDownLoader.ZipLogFiles(outStream, selectedFiles.toArray(selectedFileArray));

			} else {

				// This local variable hides the field; when it is empty the literal default is
				// used, not the field's configured value.
				String extensionsOfLogFiles = request.getParameter("extensionsOfLogFiles");
				if (StringUtils.isEmpty(extensionsOfLogFiles)) {
					log.error("ungültige Eingabe für Log-Erweiterungen, benutze Standardwerte");
					extensionsOfLogFiles = "log txt";
				}
				logFileDownLoader.ZipLogFiles(outStream, logFileFolder, extensionsOfLogFiles);
			}

			outStream.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * Builds a name like "bsslog_<yyyy-MM-dd_HH-mm-ss>.zip" from the server clock and sends it as
	 * an attachment, so browsers save the file rather than show it. Any failure is only logged,
	 * and the download goes on.
	 */
	private void prepareResponseStreamForLogDownload(HttpServletRequest request, HttpServletResponse response) {
		try {
			String fileName = "bsslog_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip";

			log.debug("Filename ist " + fileName);

			// Uses the servlet container's mapping for the .zip extension; application/zip is used
			// only when the container knows none.
			String mimeType = request.getSession().getServletContext().getMimeType(fileName);
			if (mimeType == null) {
				mimeType = "application/zip";
			}
			response.setContentType(mimeType);

			String headerKey = "Content-Disposition";
			String headerValue = String.format("attachment; filename=\"%s\"", fileName);
			response.setHeader(headerKey, headerValue);
		} catch (Exception e) {
			log.error(e.getMessage(), e);

		}
	}

	/**
	 * Spring converts the required parameter into an Integer, which selects a folder in the cached
	 * list; every file under it is listed recursively, and the index goes back into the model.
	 */
	@RequestMapping("/logmanagement/listLogFiles")
	public ModelAndView listLogFiles(
			@RequestParam(value = "logFileFolder") Integer logFileFolder) {

		ModelAndView modelAndView = new ModelAndView();

		String folder = getLogFilePathList().get(logFileFolder);

		modelAndView.setViewName("/logmanagement/logfilelist");
		modelAndView.addObject("logFileList", FileUtils.listFiles(new File(folder), null, true));
		modelAndView.addObject("logFileFolder", logFileFolder);

		addDefaults(modelAndView);
		return modelAndView;
	}

	/**
	 * Spring calls this after injection. Any failure of the JNDI lookup or of the Boolean cast
	 * leaves the pretty-print flag at its current value.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		try {
			this.usePrettyPrint = (Boolean) jndiTemplate.lookup("java:comp/env/logManagament/usePrettyPrint");
		} catch (Exception e) {

		}

	}

}
