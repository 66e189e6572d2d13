package de.garrinor.etl.kettle;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.etl.EtlExecutionException;
import de.garrinor.etl.EtlService;
import de.garrinor.etl.domain.EtlJobDefinition;
import de.garrinor.etl.domain.EtlTaskInfo;
import de.garrinor.etl.persistence.repositories.EtlJobDefinitionRepository;
import de.garrinor.utils.GarrinorUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingBuffer;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.core.plugins.JobEntryPluginType;
import org.pentaho.di.core.plugins.PluginFolder;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.repository.filerep.KettleFileRepository;
import org.pentaho.di.repository.filerep.KettleFileRepositoryMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jndi.JndiTemplate;
import org.springframework.stereotype.Service;

/**
 * This class handles the execution and registration of kettle etl jobs. An etl job can be defined via a Kettle-Repository
 * which is stored in a "Blob" in database. This service extracts the content of the ZIP file into a temp directory below
 * etlJobsTempDir. The temp directory is deleted when the service is destroyed.
 */
@Service
public class KettleEtlService implements EtlService, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(KettleEtlService.class);

    private EtlJobDefinitionRepository etlJobDefinitionRepository;
    private KettleSettingsResolver kettleSettingsResolver;
    private BssProtocolAdapter bssProtocolAdapter;
    private KettleSl4fjLoggingAdapter kettleSl4fjLoggingAdapter;
    // execution id -> job execution context
    private Map<String, KettleJobExecutionContext> activeJobs = Collections.synchronizedMap(new HashMap<String,
            KettleJobExecutionContext>());
    // etl definition id -> log level
    private Map<String, LogLevel> jobLogLevels = Collections.synchronizedMap(new HashMap<String, LogLevel>());
    private JndiTemplate jndiTemplate;
    private KettleConnectionSettingsInjector connectionInjector;
    private String etlJobsTempDir;

    @Autowired
    public void setEtlJobDefinitionRepository(EtlJobDefinitionRepository etlJobDefinitionRepository) {
        this.etlJobDefinitionRepository = etlJobDefinitionRepository;
    }

    @Autowired
    public void setKettleSettingsResolver(KettleSettingsResolver kettleSettingsResolver) {
        this.kettleSettingsResolver = kettleSettingsResolver;
    }

    @Autowired
    public void setBssProtocolAdapter(BssProtocolAdapter bssProtocolAdapter) {
        this.bssProtocolAdapter = bssProtocolAdapter;
    }

    @Autowired
    public void setJndiTemplate(JndiTemplate jndiTemplate) {
        this.jndiTemplate = jndiTemplate;
    }

    @Value("${kettlePluginDirectory: ''}")
    private String kettlePluginDirectory;


    /**
     * The flag should be set to true if kettle connection settings should be injected into the
     * etl repository during execution.
     */
    private Boolean enableKettleConnectionInjection = true;

    public void setEnableKettleConnectionInjection(Boolean enableKettleConnectionInjection) {
        this.enableKettleConnectionInjection = enableKettleConnectionInjection;
    }

    private Result internalExecuteJob(EtlJobDefinition def, Map<String, String> parameterMap, String bssJobId) throws EtlExecutionException {
        Map<String, String> internalProcessorParams = (parameterMap != null) ? new HashMap<>(parameterMap) : new HashMap<>();
        KettleJobExecutionContext jobContext = null;
        File extractDir = null;
        Result result;
        try {
            // The directory name carries an MD5 of the zipped repository. A changed blob under the
            // same identifier and version is therefore extracted into a new directory, while
            // identical content reuses the old one. For identifier "import" and version "2", the
            // name is "import-2-" followed by 32 hex digits.
            String md5EtlZip = DigestUtils.md5Hex(def.getKettleRepoZipFileResource().getContent());
            String etlJobTempPath = FilenameUtils.concat(etlJobsTempDir, def.getIdentifier() + "-" + def.getVersion() + "-" + md5EtlZip);
            // An existing directory is used as it is, without extracting again. Connection
            // settings injected with the parameter map of the first run stay in the files for
            // later runs of the same content.
            File etlJobTempDir = new File(etlJobTempPath);
            // check if etl job already is extracted into temp directory
            if (!etlJobTempDir.exists()) {
                log.info("Creating ETL Job dir at : " + etlJobTempPath);
                // Extracted into a sibling of its own and renamed into place once complete, so a
                // failed or still running extraction is never taken for the repository.
                String extractPath = etlJobTempPath + "-" + GarrinorUtils.generateUuid();
                extractDir = new File(extractPath);
                // create a stream reader for the content of the blob holding the zipped etl repository
                ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(def.getKettleRepoZipFileResource().getContent()));
                // extract all items into the temp dir
                for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                    String fileName = ze.getName();
                    String newFile = FilenameUtils.concat(extractPath, fileName);
                    log.debug("Extracting file: " + newFile);
                    // Both the target file and its parent folder are canonicalized and must stay
                    // below the extraction directory. An entry such as "../x.ktr" aborts the whole
                    // extraction with an IOException.
                    String folder = FilenameUtils.concat(extractPath, FilenameUtils.getPath(fileName));
                    if (!isInsideDirectory(extractDir, newFile) || !isInsideDirectory(extractDir, folder)) {
                        throw new IOException("Zip entry is outside of the etl job dir: " + fileName);
                    }
                    FileUtils.forceMkdir(new File(folder));
                    // Names ending in a forward or back slash are directory entries, so only the
                    // folder is created for them.
                    if (!fileName.endsWith("/") && !fileName.endsWith("\\")) {
                        // write the file content into temp dir
                        try (FileOutputStream fop = new FileOutputStream(newFile)) {
                            // inject kettle connection settings into an etl element of type kettle transformation or job
                            InputStream patchedFile = ((enableKettleConnectionInjection
                                                        && (StringUtils.endsWithIgnoreCase(fileName, ".kjb")
                                                            || StringUtils.endsWithIgnoreCase(fileName, ".ktr")
                                                            || StringUtils.endsWithIgnoreCase(fileName, ".kdb")))) ?
                                    connectionInjector.injectConnectionSettings(zis, parameterMap) : zis;
                            // Reading from the zip stream stops at the end of the current entry,
                            // so each copy writes exactly one entry. Only .kjb, .ktr and .kdb
                            // files pass through the injector. The injector receives the caller's
                            // map, which may be null, not the copy.
                            IOUtils.copy(patchedFile, fop);
                        }
                    }
                }
                zis.closeEntry();
                zis.close();
                // A concurrent run of the same content may have renamed its copy into place first;
                // that one is used then, and this copy is deleted at the end.
                extractDir.renameTo(etlJobTempDir);
            } else {
                log.info("Using existing ETL Job dir at : " + etlJobTempPath);
            }

            // open a repository that is located in the temporary job directory
            KettleFileRepository repo = new KettleFileRepository();
            // The repository is opened on the extracted directory and identified by the definition
            // id.
            KettleFileRepositoryMeta meta = new KettleFileRepositoryMeta(def.getId(), "", "", etlJobTempPath);
            repo.init(meta);
            repo.connect("admin", "");
            RepositoryDirectoryInterface directoryInterface = repo.loadRepositoryDirectoryTree();

            // retrieve the root etl job that will be executed
            JobMeta jobMeta = repo.loadJob(def.getKettleRootJobName(), directoryInterface, null, null);

            // setup the etl job
            Job jobToExecute = new Job(repo, jobMeta) {
                // Declares the parameter before setting it, so the job accepts values for names it
                // does not declare itself, such as the settings URLs and request parameters. A
                // duplicate means the name is already declared, and only the value is set.
                @Override
                public void setParameterValue(String key, String value) throws UnknownParamException { // NOSONAR
                    try {
                        addParameterDefinition(key, value, "server-generated parameter");
                    } catch (DuplicateParamException ex) {
                        // Ignore it
                    }
                    super.setParameterValue(key, value);
                }
            };

            // Declared parameters are copied from the job meta first, then the settings are added,
            // and the request parameters come last. A request parameter therefore overrides a
            // setting of the same name.
            jobToExecute.initializeVariablesFrom(null);
            jobToExecute.getJobMeta().setInternalKettleVariables(jobToExecute);
            jobToExecute.copyParametersFrom(jobToExecute.getJobMeta());
            // register the etl server urls, these are used of job start up
            // variables are set via <symbol>Url that can be in turn accessed by ${<symbol>Url} inside an etl definition
            kettleSettingsResolver.addKettleSettingsToJob(jobToExecute);
            // register the custom etl params (passed via a request)
            for (Map.Entry<String, String> parameter : internalProcessorParams.entrySet()) {
                jobToExecute.setParameterValue(parameter.getKey(), parameter.getValue());
            }
            // Must follow all setParameterValue calls; only values set before activation become
            // job variables.
            jobToExecute.activateParameters();
            
            // Registered only once the job is fully set up, so a failure during extraction or
            // loading leaves no entry in activeJobs.
            jobContext = registerJobContext(def, jobToExecute, bssJobId);

            // Keyed by definition id. A level set through setLogLevelForJob applies from the next
            // run on; MINIMAL is used otherwise.
            LogLevel customLogLevel = jobLogLevels.get(def.getId());
            if (customLogLevel != null) {
                jobToExecute.setLogLevel(customLogLevel);
            } else {
                jobToExecute.setLogLevel(LogLevel.MINIMAL);
            }

            // execute the etl job
            result = jobToExecute.execute(0, new Result());
            jobToExecute.waitUntilFinished();
            // Job errors are only logged. The result is still returned to the caller and no
            // exception is thrown.
            if (jobToExecute.getErrors() > 0) {
                log.error("{} Errors during execution", jobToExecute.getErrors());
            }
            jobToExecute.setFinished(true);
        } catch (KettleException e) {
            log.error(e.getMessage(), e);
            throw new EtlExecutionException("Elt job execution failed", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new EtlExecutionException("Error unpacking zip to etl job dir", e);
        } catch (Exception e) { // NOSONAR
            log.error(e.getMessage(), e);
            throw new EtlExecutionException("Error executing etl", e);
        } finally {
            // Runs on success and on failure alike, so an execution never stays listed after it
            // ends. A null context is ignored.
            if (jobContext != null) {
                log.info("Etl execution finished " + jobContext.getEtlJobInfo().getExecutionId());
            }
            removeJobContext(jobContext);
            // A copy left after a failed extraction, or after a concurrent run came first.
            FileUtils.deleteQuietly(extractDir);
        }

        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator suffix
     * stops a sibling with the same prefix from passing; base "/tmp/job" would otherwise accept
     * "/tmp/job2/a". A null path counts as outside; FilenameUtils.concat returns null for names it
     * cannot normalize.
     */
    private static boolean isInsideDirectory(File baseDir, String path) throws IOException {
        if (path == null) {
            return false;
        }
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    @Override
    public Result executeEtlJob(String etlJobDefinitionId, Map<String, String> parameterMap, String bssJobId) throws EtlExecutionException {
        // An unknown id raises an EtlExecutionException without a cause.
        EtlJobDefinition def = etlJobDefinitionRepository.findById(etlJobDefinitionId);

        if (def != null) {
            return internalExecuteJob(def, parameterMap, bssJobId);
        } else {
            String message = MessageFormat.format("Could not find ETL Job Definition with id {0}", etlJobDefinitionId);
            log.error(message);
            throw new EtlExecutionException(message, null);
        }
    }

    @Override
    public Result executeEtlJob(String context, String identifier, String version, Map<String, String> parameterMap, String bssJobId) throws EtlExecutionException {
        EtlJobDefinition def = this.etlJobDefinitionRepository.findByContextAndIdentifierAndVersion(context, identifier, version);

        if (def != null) {
            return internalExecuteJob(def, parameterMap, bssJobId);
        } else {
            String message = MessageFormat.format("Could not find ETL Job Definition with context {0}, identifer {1} and version {2}", context, identifier, version);
            log.error(message);
            throw new EtlExecutionException(message, null);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        checkKettleWorkDirIsWriteable();
        try {
            // check if the user has set a kettle plugin folder
            if (StringUtils.isNotEmpty(kettlePluginDirectory)) {
                // register the plugin folder for step and job entry plugins
                PluginFolder pluginFolder = new PluginFolder(kettlePluginDirectory, true, true, true);
                // Plugin folders are registered before KettleEnvironment.init below, so its plugin
                // scan includes them.
                StepPluginType.getInstance().getPluginFolders().add(pluginFolder);
                JobEntryPluginType.getInstance().getPluginFolders().add(pluginFolder);
            }

            // initialize the kettle ETL environment
            KettleEnvironment.init(false);
            // Failures in this block are only logged and startup continues; connectionInjector
            // then stays unset.
            LoggingBuffer loggingBuffer = KettleLogStore.getAppender();
            kettleSl4fjLoggingAdapter = new KettleSl4fjLoggingAdapter();
            loggingBuffer.addLoggingEventListener(kettleSl4fjLoggingAdapter);

            connectionInjector = new KettleConnectionSettingsInjector(jndiTemplate);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        BssProtocolAdapterHolder.setCurrentAdapter(new DefaultBssEtlProtocolAdapter(bssProtocolAdapter));

        // retrieve the flag to enable kettle connection injection
        try {
            // A JNDI entry overrides the default and any value set through the setter. A missing
            // or non-Boolean entry leaves the current value.
            enableKettleConnectionInjection = (Boolean) jndiTemplate.lookup("java:comp/env/enableKettleConnectionInjection");
        } catch (Exception e) {
            // ignore, the current value is kept
        }

        // setup a temp directory on the filesystem for etl job execution,
        String uniqueId = GarrinorUtils.generateUuid();
        // A fresh UUID per service instance keeps instances on the same host from sharing
        // extracted jobs. destroy deletes this directory again.
        etlJobsTempDir = FilenameUtils.concat(FileUtils.getTempDirectoryPath(),"bss-etl-tmp-" + uniqueId);
        FileUtils.forceMkdir(new File(etlJobsTempDir));
        log.info("Creating BSS ETL temp directory: " + etlJobsTempDir);
    }

    /**
     * Only warns; startup continues even when the directory is not writable. Writes and deletes a
     * file named bss_write_test in KETTLE_HOME, or in user.home when KETTLE_HOME is unset or
     * empty.
     */
    private void checkKettleWorkDirIsWriteable() {
        String envKettleHome = System.getenv("KETTLE_HOME");
        String writeTestFileName = (StringUtils.isNotEmpty(envKettleHome) ? envKettleHome : System.getProperty("user.home")) + "/" + "bss_write_test";
        try {
            File writeTestFile = new File(writeTestFileName);
            FileUtils.write(writeTestFile, "TEST");
            FileUtils.forceDelete(writeTestFile);
        } catch (IOException e) {
            String errorMessage = "WARNING! -  Can not write to " + (StringUtils.isNotEmpty(envKettleHome) ? "KETTLE_HOME" : "user.home") + " (" + writeTestFileName + "). Write access to " + (StringUtils.isNotEmpty(envKettleHome) ? "KETTLE_HOME" : "user.home") + " is requried by the kettle engine. Kettle may not work properly!";
            log.warn(errorMessage, e);
        }
    }

    @Override
    public void destroy() throws Exception { // NOSONAR
        // Kettle is shut down even if deleting the temp directory fails.
        try {
            // delete the etl job temp dir
            FileUtils.deleteDirectory(new File(etlJobsTempDir));
            log.info("ETL Temp directory deleted: " + etlJobsTempDir);
        } catch (Exception e) {
            log.error("Error deleting ETL Temp dir", e);
        }

        // shutdown the kettle environment
        KettleEnvironment.shutdown();
    }

    private KettleJobExecutionContext registerJobContext(EtlJobDefinition def, Job kettleJob, String bssJobInstanceId) {
        // Each run gets its own UUID, so concurrent runs of one definition are tracked separately.
        String executionId = GarrinorUtils.generateUuid();
        EtlTaskInfo jobInfo = new EtlTaskInfo(def, "ACTIVE", executionId);
        KettleJobExecutionContext info = new KettleJobExecutionContext(jobInfo, kettleJob, bssJobInstanceId);
        activeJobs.put(executionId, info);
        return info;
    }

    private void removeJobContext(KettleJobExecutionContext activeJob) {
        if (activeJob != null && activeJob.getEtlJobInfo() != null) {
            activeJobs.remove(activeJob.getEtlJobInfo().getExecutionId());
        }
    }

    @Override
    public List<EtlTaskInfo> listActiveTasks() {
        List<EtlTaskInfo> result = new ArrayList<>();
        // A copy, taken under the map's lock, so concurrent starts and ends cannot break the loop.
        for (KettleJobExecutionContext context : new ArrayList<>(activeJobs.values())) {
            EtlTaskInfo jobInfo = context.getEtlJobInfo();
            // Refreshes the status from the Kettle job on every call. The returned objects are the
            // same ones held in activeJobs.
            jobInfo.setStatus(context.getKettleJob().getStatus());
            result.add(jobInfo);
        }
        return result;
    }

    @Override
    public Boolean stopActiveTasks(String executionId) {
        Boolean jobStopped = false;

        try {
            // An unknown execution id gives a null context; the resulting exception is logged and
            // false is returned. True means only that stopAll returned, not that the job has
            // ended.
            KettleJobExecutionContext context = activeJobs.get(executionId);

            // tries to stop the job using the "normal" way
            context.getKettleJob().stopAll();
            jobStopped = true;
            log.info("ETL Job {} {} with execution id : {} stopped.", context.etlJobInfo.getEtlJobDefinition().getIdentifier(), context.etlJobInfo.getEtlJobDefinition().getVersion(), executionId);

        } catch (Exception e) {
            log.error("Could not kill job with execution id " + executionId, e);
        }

        return jobStopped;
    }

    private Boolean stopActiveTaskByContext(KettleJobExecutionContext context) {
        Boolean jobStopped = false;

        try {
            // tries to stop the job using the "normal" way
            context.getKettleJob().stopAll();
            jobStopped = true;
            log.info("ETL Job {} {} stopped.", context.etlJobInfo.getEtlJobDefinition().getIdentifier(), context.etlJobInfo.getEtlJobDefinition().getVersion());

        } catch (Exception e) {
            log.error("Could not kill job " +  context.etlJobInfo.getEtlJobDefinition().getIdentifier(), e);
        }

        return jobStopped;
    }

    @Override
    public void setLogLevelForJob(String id, LogLevel level) {
        // The level is read when an execution starts, so running executions keep their current
        // level.
        if (!jobLogLevels.containsKey(id)) {
            jobLogLevels.put(id, level);
        } else {
            jobLogLevels.replace(id, level);
        }
    }

    @Override
    public void clearLogLevels() {
        jobLogLevels.clear();
    }

    @Override
    public Boolean stopTaskUsingBssJobId(String bssJobId) {
        Boolean result = false;

        // A null or empty id returns false. Only the first execution with a matching BSS job id is
        // stopped.
        if (StringUtils.isNotEmpty(bssJobId)) {
            for (KettleJobExecutionContext activeJob : new ArrayList<>(activeJobs.values())) {
                if (StringUtils.equals(activeJob.getBssJobId(), bssJobId)) {
                    result = stopActiveTaskByContext(activeJob);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Links an execution's task info with its running Kettle job and with the external BSS job id
     * used to stop it.
     */
    private class KettleJobExecutionContext {
        private EtlTaskInfo etlJobInfo;
        private Job kettleJob;
        private String bssJobId;

        public KettleJobExecutionContext(EtlTaskInfo etlJobInfo, Job kettleJob, String bssJobId) {
            this.etlJobInfo = etlJobInfo;
            this.kettleJob = kettleJob;
            this.bssJobId = bssJobId;
        }

        public EtlTaskInfo getEtlJobInfo() {
            return etlJobInfo;
        }



        public Job getKettleJob() {
            return kettleJob;
        }

        public String getBssJobId() {
            return bssJobId;
        }
    }
}
