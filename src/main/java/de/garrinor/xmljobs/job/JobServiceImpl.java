/*
 * Manages XML-defined jobs: definitions come from the job repository, each is wrapped in a shared
 * in-memory XmlJob held in the jobs map together with a FIFO queue of parameter lists, and cron
 * triggers and executions run on a ConcurrentTaskScheduler. A manual start via startJob or a timed
 * start via XmlJobStarter enqueues one parameter list and submits an XmlJobCallable. Each callable
 * polls one list, parses and runs the flow, writes history, and resubmits itself while entries
 * remain. Status changes are guarded by synchronizing on the XmlJob instance. init must run first,
 * since it builds the scheduler; the globalStop flag and the persist/restore pair move pending
 * queues to the database across a shutdown.
 */
package de.garrinor.xmljobs.job;

import de.garrinor.core.available.AvailableService;
import de.garrinor.core.identity.IdentityService;
import de.garrinor.core.version.VersionNumber;
import de.garrinor.domain.FileResource;
import de.garrinor.etl.EtlService;
import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.FlowParser;
import de.garrinor.xmljobs.flow.FlowParserFactory;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.domain.JobNotSupportedException;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobExecutionHistoryEntry;
import de.garrinor.xmljobs.job.domain.JobExecutionQueueEntry;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.domain.JobStatus;
import de.garrinor.xmljobs.job.domain.XmlJob;
import de.garrinor.xmljobs.job.domain.XmlJobDefinition;
import de.garrinor.xmljobs.job.mail.JobMailSender;
import de.garrinor.xmljobs.job.repositories.JobExecutionHistoryEntryRepository;
import de.garrinor.xmljobs.job.repositories.JobExecutionQueueEntryRepository;
import de.garrinor.xmljobs.job.repositories.JobRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jndi.JndiTemplate;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.util.Assert;

public class JobServiceImpl implements JobService, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(JobServiceImpl.class);

    private AvailableService availableService;

    private JobRepository jobRepository;

    private FlowParserFactory flowParserFactory;

    private ConcurrentTaskScheduler concurrentTaskScheduler;

    private ExecutorService jobExecutorService;

    private ScheduledExecutorService scheduledExecutorService;

    private IdentityService identityService;

    private JndiTemplate jndiTemplate;

    /**
     * the futures of all scheduled jobs
     */
    private Map<String, ScheduledFuture<?>> scheduledFutures;

    /**
     * the futures of all started jobs
     */
    private Map<String, Future<?>> jobFutures;

    private VersionNumber currentServerVersion;

    /**
     * Set only by prepareShutDown. While true, getJobReferenz returns non-stoppable jobs as
     * SERVER_SHUTDOWN, and a finishing run ends in SERVER_SHUTDOWN instead of being resubmitted.
     */
    private AtomicBoolean globalStop = new AtomicBoolean(false);

    private JobExecutionQueueEntryRepository jobExecutionQueueEntryRepository;

    private JobExecutionHistoryEntryRepository jobExecutionHistoryEntryRepository;

    private JobMailSender jobMailSender;

    /**
     * One entry per job id, added by createJob the first time a definition is looked up; no method
     * here removes entries. The XmlJob stored here is the shared, mutable instance, and callers
     * outside the class only receive copies made with new XmlJob(job).
     */
    protected Map<String, JobWithQueue> jobs = new ConcurrentHashMap<String, JobServiceImpl.JobWithQueue>();

    public JobServiceImpl() {
        // Both maps are written from request threads, scheduler threads (XmlJobStarter) and the
        // callables' finally blocks, so each is wrapped in a synchronized view.
        scheduledFutures = Collections.synchronizedMap(new HashMap<String, ScheduledFuture<?>>());
        jobFutures = Collections.synchronizedMap(new HashMap<String, Future<?>>());
    }

    public void setAvailableService(AvailableService availableService) {
        this.availableService = availableService;
    }

    public void setJobRepository(JobRepository jobRepository) {
        this.jobRepository = jobRepository;
    }

    public void setJobExecutorService(ExecutorService jobExecutorService) {
        this.jobExecutorService = jobExecutorService;
    }

    public void setFlowParserFactory(FlowParserFactory flowParserFactory) {
        this.flowParserFactory = flowParserFactory;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public void setIdentityService(IdentityService identityService) {
        this.identityService = identityService;
    }

    public void setJndiTemplate(JndiTemplate jndiTemplate) {
        this.jndiTemplate = jndiTemplate;
    }

    public void setCurrentServerVersion(VersionNumber currentServerVersion) {
        this.currentServerVersion = currentServerVersion;
    }

    @Autowired
    private EtlService etlService;

    public void setEtlService(EtlService etlService) {
        this.etlService = etlService;
    }

    public void setJobExecutionQueueEntryRepository(JobExecutionQueueEntryRepository jobExecutionQueueEntryRepository) {
        this.jobExecutionQueueEntryRepository = jobExecutionQueueEntryRepository;
    }

    public void setJobExecutionHistoryEntryRepository(JobExecutionHistoryEntryRepository jobExecutionHistoryEntryRepository) {
        this.jobExecutionHistoryEntryRepository = jobExecutionHistoryEntryRepository;
    }

    public void setJobMailSender(JobMailSender jobMailSender) {
        this.jobMailSender = jobMailSender;
    }


    /**
     * Hook called once by init to build the scheduler before the two executors are wired into it;
     * overriding it changes which scheduler instance every start and schedule goes through.
     */
    protected ConcurrentTaskScheduler createConcurrentTaskScheduler() {
        return new ConcurrentTaskScheduler();
    }

    /**
     * When the availability service reports "JOBS" as unavailable, the repository, parser factory,
     * scheduler and future maps are set to null and nothing is scheduled. Otherwise the scheduler
     * is built and job loading continues on a background thread, so init returns before any flow
     * file has been parsed.
     */
    public void init() {
        if (!availableService.isServiceAvailable("JOBS")) {
            jobRepository = null;
            flowParserFactory = null;
            concurrentTaskScheduler = null;
            scheduledFutures = null;
            jobFutures = null;
        } else {
            concurrentTaskScheduler = createConcurrentTaskScheduler();
            concurrentTaskScheduler.setConcurrentExecutor(jobExecutorService);
            concurrentTaskScheduler.setScheduledExecutor(scheduledExecutorService);

            // schedule jobs in a separate thread
            Thread jobInitThread = new Thread(){

                @Override
                public void run() {

                    try{
                        // Order matters: scheduleAllJobs fills the jobs map through getJobReferenz
                        // and createJob, and restoreJobQueues only iterates that map. Run the
                        // other way round, it would find no jobs to restore entries into.
                        scheduleAllJobs();
                        // restore previously persisted queues
                        restoreJobQueues();

                    }catch (Exception e) {
                        // If scheduleAllJobs throws, restoreJobQueues is skipped and the persisted
                        // queue entries stay in the database.
                        log.warn("Error while Scheduling Jobs in init()",e);
                    }
                }


            };
            // Jobs are started on this thread only through the scheduler, never directly.
            jobInitThread.start();


        }
    }


    /**
     * Returns copies, so callers cannot change the shared instances held in the jobs map.
     */
    public List<XmlJob> getAllJobs() {
        return cloneJobs(getAllJobsReferenz());
    }

    /**
     * Each definition goes through getJobReferenz, so listing all jobs also parses every flow file
     * and creates missing map entries. A definition whose flow fails to parse records an error
     * history entry and sends an error mail each time it is listed.
     */
    private List<XmlJob> getAllJobsReferenz() {
        List<XmlJob> jobList = new ArrayList<>();
        final List<XmlJobDefinition> jobDefinitions = jobRepository.listAll();
        for (final XmlJobDefinition jobDefinition : jobDefinitions) {
            jobList.add(getJobReferenz(jobDefinition.getId()));
        }
        return jobList;
    }

    /**
     * Throws IllegalArgumentException for a null id and returns null when no definition exists;
     * otherwise it returns a copy of the refreshed shared job.
     */
    public XmlJob getJob(final String jobId) {
        log.debug("getJob with Id = '{}'", jobId);
        Assert.notNull(jobId, "jobId cannot be null.");
        final XmlJob job = getJobReferenz(jobId);
        if (job != null) {
            return new XmlJob(job);
        }
        return null;
    }

    /**
     * Central lookup behind every public method. It loads the definition, merges its stored
     * parameters with those parsed from the flow file, attaches the rendering hints, and refreshes
     * the shared XmlJob through createJob. Outcomes: null when the id is unknown, UNSUPPORTED when
     * the parser factory throws JobNotSupportedException, and ERROR with a synthetic execution
     * recorded and mailed for any other exception.
     */
    private XmlJob getJobReferenz(final String jobId) {
        final XmlJobDefinition jobDefinition = jobRepository.findById(jobId, true);
        if (jobDefinition != null) {
            try {
                // During shutdown preparation, createJob is called once just to read the current
                // status. A job whose isStoppable is false is returned as SERVER_SHUTDOWN without
                // parsing. A stoppable one falls through, so createJob runs a second time with the
                // merged definition.
                if(globalStop.get()){
                    XmlJob job = createJob(jobDefinition);  // hole aktuellen Jobstatus
                    if(!job.isStoppable()){
                        log.warn("Shutdown preparation was initiated! Execution not allowed! JobId {}", jobId);
                        // Job is not allowed to run, modify returned object so start is not possible
                        job.setStatus(JobStatus.SERVER_SHUTDOWN);
                        return job;
                    }else
                        log.debug("Job {} is already running, next start will be prevented.",jobId);
                }
                final FlowParser flowParser = getFlowParser(jobDefinition.getFlowFileResource());
                final List<JobParameter> jobParametersFromXml = flowParser.parseJobParameters(jobDefinition.getFlowFileResource());
                // The merged list replaces the definition's own parameters, so the XML decides
                // which parameters exist and in what order; see mergeJobParameters.
                final List<JobParameter> mergedJobParameter = mergeJobParameters(jobDefinition.getJobParameters(), jobParametersFromXml);
                jobDefinition.setJobParameters(mergedJobParameter);
                final Map<String,String> renderingHints = flowParser.parseRenderingHints(jobDefinition.getFlowFileResource());
                jobDefinition.setRenderingHints(renderingHints);
                return createJob(jobDefinition);
            } catch (final JobNotSupportedException e) {
                final XmlJob job = createJob(jobDefinition);
                job.setStatus(JobStatus.UNSUPPORTED);
                return job;
            } catch (final Exception e) {
                final XmlJob job = createJob(jobDefinition);
                job.setStatus(JobStatus.ERROR);
                JobExecution jobExecution = new JobExecution();
                jobExecution.setStarted(DateTime.now());
                jobExecution.setJobId(jobId);
                jobExecution.setStatus(JobStatus.ERROR);
                jobExecution.setError(e);

                if(job!=null && job.getJobDefinition()!= null){
                    jobExecution.setJobName(job.getJobDefinition().getIdentifier());
                    jobExecution.setContext(job.getJobDefinition().getContext());                    
                }

                // This synthetic execution has a start time but no finish time. It is stored with
                // an empty parameter list and becomes the job's last execution, so the failure is
                // visible without a run ever having started.
                job.setLastExecution(jobExecution);
                storeExecutionHistory(jobExecution, new ArrayList<JobParameter>());

                jobMailSender.sendErrorMail(job, jobExecution);

                return job;
            }
        } else {
            log.warn("Job with id = '{}' not found", jobId);
            return null;
        }
    }

    /**
     * Stores the definition, reloads the shared job, and recomputes its status unless it is
     * running. The JNDI override wins over the definition's enabled flag. The job is then
     * rescheduled, which may turn the status into SCHEDULED. Returns a copy.
     */
    public XmlJob updateJob(final XmlJob job) {
        Assert.notNull(job, "job must not be null.");
        log.debug("updateJob with Id = '{}'", job.getId());
        // The internal job is checked before the definition is stored, so a forbidden change is
        // never written.
        final JobWithQueue currentJob = jobs.get(job.getId());
        if (currentJob != null && !currentJob.getXmlJob().isEditable()) {
            throw new XmlJobsException("Job ist nicht änderbar.");
        }
        final XmlJobDefinition jobDefinition = jobRepository.update(job.getJobDefinition());
        final XmlJob internalJob = getJobReferenz(jobDefinition.getId());
        // A running job keeps RUNNING here; the callable's finally block chooses its next status
        // when the run ends.
        if (internalJob.getStatus() != JobStatus.RUNNING) {
            synchronized(internalJob) {
                if (isDisabledByServer(internalJob)) {
                    internalJob.setStatus(JobStatus.DISABLED_BY_SERVER);
                } else {
                    internalJob.setStatus(internalJob.getJobDefinition().isEnabled() ? JobStatus.ENABLED : JobStatus.DISABLED);
                }
            }
        }
        // Called on every update, so a changed cron expression or enabled flag takes effect at
        // once: the old trigger is cancelled and a new one is registered if the job is
        // schedulable.
        updateJobSchedule(internalJob);
        return new XmlJob(internalJob);
    }

    /**
     * Looks up the JNDI entry java:comp/env/jobs/<id>/enabled. For id "42", the name is
     * "jobs/42/enabled"; if it is bound to Boolean.FALSE, the result is true. A missing entry
     * means not disabled, while failing to obtain the env context itself throws XmlJobsException.
     */
    private boolean isDisabledByServer(final XmlJob job) {
        Context envContext = null;
        try {
            envContext = (Context)jndiTemplate.lookup("java:comp/env");
        } catch (final NamingException e) {
            throw new XmlJobsException("Error while getting JNDI context.", e);
        }

        try {
            return !(Boolean)envContext.lookup(String.format("jobs/%s/enabled", job.getId()));
        } catch (final NamingException e) {
            return false;
        }
    }


    /**
     * A null parameter list means the run uses the definition's default parameter values.
     */
    @Override
    // Soll ein konkreter Job-Engine-Task gestartet werden    
    public XmlJob startJob(final String jobId) {
        return startJob(jobId, null);
    }

    
    /**
     * Throws XmlJobsException if the job is unknown, or if it is neither running nor startable.
     * For a running job, the parameters are only queued; the running callable picks them up when
     * it finishes.
     */
    @Override
    // Soll ein konkreter Job-Engine-Task gestartet werden    
    public XmlJob startJob(final String jobId, final List<PriorityJobParameter> priorityJobParams) {
        Assert.notNull(jobId, "jobId cannot be null.");
        final XmlJob job = getJobReferenz(jobId);

        if (job == null) {
            throw new XmlJobsException(String.format("Job '%s' nicht gefunden,", jobId));
        }
        log.info("Starting job - context: '{}', code: '{}', version: '{}', id: '{}'  " , new Object[]{ job.getJobDefinition().getContext(), job.getJobDefinition().getIdentifier(), job.getJobDefinition().getVersion(),job.getJobDefinition().getId() });
        // This is the same monitor the callable holds when it switches to RUNNING and in its
        // finally block. A list enqueued here while the job is RUNNING is therefore seen by the
        // finally block's peek, and a second callable is never submitted beside a running one.
        synchronized(job) {
            if (job.getStatus() == JobStatus.RUNNING) {                
                log.debug("job is running adding parameter "+ jobId);
                // The map entry exists here because getJobReferenz just went through createJob for
                // this id.
                jobs.get(jobId).enqueueWithParams(priorityJobParams);
                log.debug("job parameter queued for next execution "+ jobId);
            } else {                
                log.debug("preparing job for execution "+ jobId);                
                if (!job.isStartable()) {
                    throw new XmlJobsException(String.format("Job '%s' kann nicht ausgeführt werden (aktiv: %s, status: %s).", job.getJobDefinition().getIdentifier(), job.getJobDefinition().isEnabled(), job.getStatus()));
                }
                // Example for the branch below: with two restored entries in the queue and no
                // parameters, nothing is added, and the two runs drain the existing entries. With
                // parameters [p], a third entry is appended and runs after the two existing ones,
                // since the queue is FIFO.
                job.setStatus(JobStatus.QUEUED);
                    
                // enqueue for execution
                
                if((jobs.get(jobId).getQueue().size() !=0) && ((priorityJobParams==null) || priorityJobParams.size()<=0)){
                    // queue is not empty and no job params supplied, so resume with existing items
                    log.info("Job execution queue contains {} items, resuming job execution with existing items...",jobs.get(jobId).getQueue().size());
                }else{
                    log.info("Job execution queue is empty or job execution params supplied, starting new job execution...");    
                    // add queue item using supplied params (params are null when default values are to be used)
                    jobs.get(jobId).enqueueWithParams(priorityJobParams);
                }
                    
                                    
                // Only the latest future per id is kept, overwriting earlier ones; stopJob can
                // cancel only this one.
                final Future<Void> jobFuture = concurrentTaskScheduler.submit(new XmlJobCallable(job.getId()));
                jobFutures.put(jobId, jobFuture);      
                log.debug("job added to task scheduler "+ jobId);    
            }
        }
        
        return new XmlJob(job);
    }


    /**
     * Asks the ETL service to stop its task for this job id, then interrupts the latest recorded
     * future. Returns the result of cancel, or false when no future was recorded. Pending queue
     * entries are not touched; clearJobQueue drops those.
     */
    @Override
    public boolean stopJob(final String jobId) {
        log.info("stopJob with Id = '{}'", jobId);
        Assert.notNull(jobId, "jobId cannot be null.");
        
        // zusätzlich gleich auch den ETL-Task zum Abbruch veranlassen        
        etlService.stopTaskUsingBssJobId(jobId);
        
        final Future<?> jobFuture = jobFutures.get(jobId);
        if (jobFuture != null) {
            return jobFuture.cancel(true);
        }
        return false;
    }


    /**
     * Removes all pending parameter lists. A run already in progress continues, but its finally
     * block then finds the queue empty and does not resubmit. An unknown id is only logged.
     */
    public void clearJobQueue(String jobId) {
        log.info("clear Queue for job with Id = '{}'", jobId);
        Assert.notNull(jobId, "jobId cannot be null.");
        
        
        if (jobs.get(jobId)!=null){
            jobs.get(jobId).clearQueue();
            log.debug("Job queue cleared for job with id {}",jobId);            
        }else{            
            log.error("Job with id {} does not exist.",jobId);            
        }
    }


    /**
     * Returns copies of only those jobs for which updateJobSchedule registered a cron trigger.
     */
    public List<XmlJob> scheduleAllJobs() {
        log.debug("scheduleAllJobs");
        final List<XmlJob> allJobs = getAllJobsReferenz();
        List<XmlJob> scheduledJobs = new ArrayList<>();
        for (final XmlJob job : allJobs) {
            if (updateJobSchedule(job)) {
                scheduledJobs.add(job);
            }
        }
        return cloneJobs(scheduledJobs);
    }

    
    /**
     * One instance performs one execution. The job is looked up by id at run time, so edits made
     * while the run was queued are used.
     */
    class XmlJobCallable implements Callable<Void> {

        private final String jobId;

        XmlJobCallable(final String jobId) {
            this.jobId = jobId;
        }

        /**
         * Exceptions and Errors are rethrown after being recorded, so the future completes
         * exceptionally, and the finally block always updates history and status.
         */
        public Void call() throws Exception {
            log.debug("Start Job '{}'.", jobId);

            List<PriorityJobParameter> priorityParams = new ArrayList<>();
            // set priority params defined for this execution
            if (jobs.containsKey(jobId)) {                
                // Each run takes exactly one entry from the head of the job's queue. An empty list
                // means the default parameters, as enqueueWithDefaulParams adds. A queue emptied by
                // clearJobQueue before this run polls gives null, which means the defaults too.
                priorityParams = Objects.requireNonNullElse(jobs.get(jobId).getQueue().poll(), priorityParams);

            }
            
            
            // Lookup happens after the poll, so the parameter entry is consumed even if the job
            // turns out to be missing or not startable below.
            XmlJob job = getJobReferenz(jobId);
            final JobExecution jobExecution = new JobExecution();
            jobExecution.setJobId(jobId);
            jobExecution.setStarted(DateTime.now());
            jobExecution.setStatus(JobStatus.RUNNING);
            if(job!=null && job.getJobDefinition()!= null){
                jobExecution.setJobName(job.getJobDefinition().getIdentifier());
                jobExecution.setContext(job.getJobDefinition().getContext());
                
                
            }

            
            XmlFlow flow = null;
            FlowContext context = null;
            try {
                

                // With no job, the error is thrown before the try's finally has anything to
                // update; no history entry is written, because the finally block requires a
                // non-null job.
                if (job == null || job.getJobDefinition() == null) {
                    throw new XmlJobsException(String.format("Job mit der ID '%s' kann nicht ausgeführt werden, da er nicht mehr vorhanden ist.", jobId));
                }

                if (job.getJobDefinition().getErrors().size() > 0) {
                    throw new XmlJobsException(String.format("Job mit der ID '%s' kann nicht ausgeführt werden, da es Validierungsfehler gibt: %s.", jobId, job.getJobDefinition().getErrors().toString()));
                }

                // The startable check and the switch to RUNNING happen under the job lock, so a
                // concurrent startJob sees RUNNING and only enqueues. The flow is parsed inside
                // the lock, but flow.execute runs after it is released, so startJob and updateJob
                // are not blocked for the length of the run.
                synchronized(job) {
                    if (!job.isStartable()) {
                        throw new XmlJobsException(String.format("Job '%s' kann nicht ausgeführt werden, da er inaktiv ist.", job.getJobDefinition().getIdentifier()));
                    }
                    job.setStatus(JobStatus.RUNNING);
                    flow = getFlowParser(job.getJobDefinition().getFlowFileResource()).parseXmlFlow(job.getJobDefinition().getFlowFileResource());
                    
                    ArrayList<JobParameter> params = new ArrayList<>();
                    
                    // The definition's order is kept; for each parameter, the first priority entry
                    // with the same name overrides it, and priority names that match none are
                    // ignored. Example: definition a=1, b=2 with priority [b="5"] gives context
                    // parameters [a=1, b=5]. The override is written into the definition's own
                    // JobParameter objects.
                    for (JobParameter pm : job.getJobDefinition().getJobParameters() ) {
                        for(PriorityJobParameter prioparam : priorityParams){                            
                            if (StringUtils.equals(prioparam.getName(),pm.getName())){
                                log.debug("Priority param {} with value {} overrides default value {}", new Object[]{prioparam.getName(),prioparam.getValue(),pm.getObjectValue()});
                                // set values from priority param
                                
                                // values are supplied either as Strings or as objects
                                if (prioparam.getValue() instanceof String) {
                                    pm.setValue((String)prioparam.getValue());
                                } else {
                                    pm.setObjectValue(prioparam.getValue());
                                }
                                
                                break;
                            }
                        }
                        params.add(pm);
                    }                    
                    context = new FlowContext(jobExecution, params);                    
                    job.setJobProgressTextProvider(context);
                }
                flow.execute(context);
                // A flow that asked to stop only ends as STOPPED rather than FINISHED; the same
                // flag decides the job status in the finally block.
                if (context.isStopJobOnly()) {
                    jobExecution.setStatus(JobStatus.STOPPED);
                } else {
                jobExecution.setStatus(JobStatus.FINISHED);
                }
                return null;
                
            } catch (final Exception e) {
                // The original exception is rethrown after being recorded.
                handleException(jobExecution, context, e);
                throw e;

                
            } catch (final Error e) {
                // An Error is wrapped only so it can be stored on the execution; the original
                // Error is what propagates.
                handleException(jobExecution, context, new XmlJobsException(e));
                throw e;
            } finally {
                // The order of the branches below decides the next status: shutdown first, then
                // DISABLED (for example, when a lookup through createJob during the run found the
                // definition disabled), then stop-only, then resubmission while the queue has
                // entries, and finally SCHEDULED or ENABLED.
                jobExecution.setFinished(DateTime.now());
                if (job != null) {
                    synchronized(job) {
                        job.setLastExecution(jobExecution);
                        storeExecutionHistory(jobExecution, context!=null ? context.getJobParameters() : null);
                        log.info("job finished - status: '{}', context: '{}', code: '{}', version: '{}', id: '{}'  " , new Object[]{ jobExecution.getStatus().toString(), job.getJobDefinition().getContext(), job.getJobDefinition().getIdentifier(), job.getJobDefinition().getVersion(),job.getJobDefinition().getId() });
                        
                        //JobExecutedMails
                        if(jobExecution.getStatus() == JobStatus.ERROR) {
                            jobMailSender.sendErrorMail(job, jobExecution);                        			
                        }

                        // Under shutdown, the remaining queue is left as it is and nothing is
                        // resubmitted.
                        if(globalStop.get()){
                            log.warn("Shutdown preparation was initiated! No further executions of job with id {} allowed", job.getId());
                            job.setStatus(JobStatus.SERVER_SHUTDOWN);
                        }else if (job.getStatus() == JobStatus.DISABLED) {
                            // clean the job queue now, because job was disabled
                            jobs.get(job.getId()).clearQueue();
                            // The queue is cleared first, so no queued run follows. Rescheduling
                            // then drops the cron trigger, because a disabled job is expected not
                            // to be schedulable.
                            updateJobSchedule(job);
                        } else if (context != null && context.isStopJobOnly()) {
                            job.setStatus(JobStatus.STOPPED);
                            updateJobSchedule(job);
                        // queue might not be empty so schedule it again for execution
                        }else if(jobs.get(job.getId()).getQueue().peek()!=null){
                            // Each run consumes one entry and submits the next: three queued
                            // entries give three runs one after another. Holding the job lock here
                            // keeps startJob from seeing a non-running status between the peek and
                            // the resubmission.
                            job.setStatus(JobStatus.QUEUED);
                            Future<Void> jobFuture = concurrentTaskScheduler.submit(new XmlJobCallable(job.getId()));
                            jobFutures.put(jobId, jobFuture);
                        } else {
                            // A job still holding a cron future goes back to SCHEDULED; otherwise
                            // it is ENABLED.
                            if (scheduledFutures.containsKey(job.getId())) {
                                job.setStatus(JobStatus.SCHEDULED);
                            } else {
                                job.setStatus(JobStatus.ENABLED);
                            }
                            
                        }
                    }
                }
            }
        }
        
        /**
         * Marks the execution ERROR and stores the exception. If the flow had requested stop-only,
         * the status becomes STOPPED, but the exception stays attached.
         */
        protected void handleException(JobExecution jobExecution, FlowContext context, Exception e){

            jobExecution.setStatus(JobStatus.ERROR);
            jobExecution.setError(e);
            if (context != null && context.isStopJobOnly()) {
                jobExecution.setStatus(JobStatus.STOPPED);
            } 
            log.error("Error executing job '{}'.", jobId, e);

        }

    }

    /**
     * Allows ({@code ConcurrentTaskScheduler#schedule(Runnable, Trigger)}) to start job asynchronous to the main thread.
     */
    class XmlJobStarter implements Runnable {

        private final String jobId;

        XmlJobStarter(final String jobId) {
            this.jobId = jobId;
        }

        /**
         * Runs on each cron tick. If the job has left the map or is not startable, for example
         * because it is still running, the tick is dropped. Unlike startJob, it does not queue
         * behind a running execution.
         */
        public void run() {
            
            JobWithQueue job = jobs.get(jobId);            
            if (job==null) return; // job was deleted in the meantime
            XmlJob xmlJob = job.getXmlJob();
            
            if (xmlJob != null && xmlJob.isStartable()) {
                xmlJob.setStatus(JobStatus.QUEUED);       
                
                // since this is time based, fill queue with default params always
                // (MUST NOT propagate priority params from previous run to not miss this execution)
                // Priority params can be given by manual intervention only
                log.info("Start Job from Scheduler - context: '{}', code: '{}', version: '{}', id: '{}'  " , new Object[]{ xmlJob.getJobDefinition().getContext(), xmlJob.getJobDefinition().getIdentifier(), xmlJob.getJobDefinition().getVersion(),xmlJob.getJobDefinition().getId() });
                
                // Each tick adds exactly one empty list, which the callable treats as the default
                // parameters.
                job.enqueueWithDefaulParams();
                
                
                final Future<Void> jobFuture = concurrentTaskScheduler.submit(new XmlJobCallable(jobId));
                jobFutures.put(jobId, jobFuture);
            }
        }

    }


    /**
     * Reuses the existing instance when one is present, so every holder of the shared reference
     * sees the new definition. Locking on the jobs map ensures two threads cannot create two
     * instances for the same id. A new job takes its status from JNDI and the enabled flag. The
     * checks at the end override any earlier status, including RUNNING.
     */
    private XmlJob createJob(final XmlJobDefinition jobDefinition) {
        XmlJob job = null;

        synchronized (jobs) {
            if (jobs.containsKey(jobDefinition.getId())) {
                JobWithQueue jwq = jobs.get(jobDefinition.getId());
                job = jwq.getXmlJob();
                job.setJobDefinition(jobDefinition);

                // This snapshot of the queue length is what copies handed to callers report.
                job.setQueueCount(jwq.getQueue().size());
                
                
                if (log.isDebugEnabled()) {
                    log.debug("existing Job with id = '{}' created.", job.getId());                    
                }

                if (job.getExternalServerId() == null) {
                    log.debug("external server ID null for job '{}' ",job.getId());
                }

                // reset shutdown / unsupported status if the job is supported by the current server version
                if ((job.getStatus() == JobStatus.SERVER_SHUTDOWN) || (job.getStatus() == JobStatus.UNSUPPORTED)) {
                    // A job left in SERVER_SHUTDOWN or UNSUPPORTED becomes ENABLED again once its
                    // definition supports the running server version. For example, a cancelled
                    // shutdown takes effect on the next lookup.
                    if (jobDefinition.supports(currentServerVersion)) {
                        job.setStatus(JobStatus.ENABLED);
                    }
                }
                
                
            } else {
                job = new XmlJob();
                job.setJobDefinition(jobDefinition);

                // der letzte ServerId ist heir noch null da man noch nicht gelaufen ist

                job.setExternalServerId(identityService.getId());
                // The external server id is assigned only here, when the job is created, from the
                // identity service.
                jobs.put(job.getId(), new JobWithQueue(job));

                if (log.isDebugEnabled()) {
                    log.debug("new Job with id = '{}' created.", job.getId());
                }
                // JNDI is consulted only for new jobs; later changes reach existing jobs through
                // updateJob.
                if (isDisabledByServer(job)) {
                    job.setStatus(JobStatus.DISABLED_BY_SERVER);
                } else {
                    job.setStatus(jobDefinition.isEnabled() ? JobStatus.ENABLED : JobStatus.DISABLED);
                }
            }
            // The binding check comes first: an unbound job shows DISABLED even when its version
            // is also unsupported or it is disabled.
            if (!job.isBoundToActualServer()) {
                job.setStatus(JobStatus.DISABLED);
            } else if (!jobDefinition.supports(currentServerVersion)) {
                job.setStatus(JobStatus.UNSUPPORTED);
            } else if (!jobDefinition.isEnabled()) {
                job.setStatus(JobStatus.DISABLED);
            }
        }

        return job;
    }

    /**
     * The XML list decides which parameters exist and their order. A DB parameter survives only if
     * it has the same name and a non-null, equal type name; it then gets its metadata from the XML
     * and keeps its stored value. Example: DB {x:int=5, y:string} and XML {x:int, z:bool} give
     * [x=5 with XML metadata, z from XML], and y is dropped.
     */
    private List<JobParameter> mergeJobParameters(final List<JobParameter> jobParametersFromDb, final List<JobParameter> jobParametersFromXml) {
        if (log.isDebugEnabled()) {
            log.debug("Merge JobParameters From DB = {}; from XML = {}.", jobParametersFromDb, jobParametersFromXml);
        }

        List<JobParameter> result = new ArrayList<JobParameter>();

        Map<String, JobParameter> jobParameterFromDbMap = new HashMap<String, JobParameter>();

        for (JobParameter jobParameter : jobParametersFromDb) {
            jobParameterFromDbMap.put(jobParameter.getName(), jobParameter);
        }

        for (JobParameter jobParameterFromXml : jobParametersFromXml) {
            JobParameter jobParameterFromDb = jobParameterFromDbMap.get(jobParameterFromXml.getName());
            // On a type mismatch, for example x stored as string but declared int in the XML, the
            // XML parameter replaces it and the stored value is not carried over. With duplicate
            // names in the DB list, the later one wins in the map.
            if (jobParameterFromDb == null || jobParameterFromDb.getTypeName() == null
                    || !jobParameterFromDb.getTypeName().equals(jobParameterFromXml.getTypeName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Use JobParmeter from DB: {}", jobParameterFromXml);
                }
                result.add(jobParameterFromXml);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Use JobParmeter from DB: {}", jobParameterFromDb);
                }
                // The stored value is read before the XML metadata is applied and written back
                // afterwards, so the result carries the DB value.
                String oldValue = jobParameterFromDb.getValue();
                jobParameterFromDb.setValidators(jobParameterFromXml.getValidators());
                jobParameterFromDb.setRenderingHints(jobParameterFromXml.getRenderingHints());
                jobParameterFromDb.setValue(oldValue);
                jobParameterFromDb.setDisplayName(jobParameterFromXml.getDisplayName());
                jobParameterFromDb.setInternalParameter(jobParameterFromXml.isInternalParameter());
                result.add(jobParameterFromDb);
            }
        }

        return result;
    }

    /**
     * Returns true only when a new trigger was registered. Any old trigger is removed first, even
     * when the job is no longer schedulable, so disabling a job also stops its timed starts.
     */
    private boolean updateJobSchedule(final XmlJob job) {
        synchronized (job) {
            // remove old schedule if present
            final ScheduledFuture<?> oldScheduledFuture = scheduledFutures.get(job.getId());
            if (oldScheduledFuture != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Remove scheduled Job: {}", job.getId());
                }
                // cancel(false) does not interrupt a start already fired by the old trigger; it
                // only prevents further ticks.
                oldScheduledFuture.cancel(false);
                scheduledFutures.remove(job.getId());
            }
            // add job schedule if possible
            final String newTrigger = job.getJobDefinition().getTrigger();
            // A running job keeps RUNNING; the SCHEDULED status is then set by its finally block
            // when the run ends.
            if (job.isSchedulable()) {
                if (job.getStatus() != JobStatus.RUNNING) {
                    job.setStatus(JobStatus.SCHEDULED);
                }
                log.debug("Create new scheduled Job '{}' with Trigger {}.", job.getId(), newTrigger);
                // Spring's CronTrigger takes six fields with seconds first, so "0 0 2 * * *" fires
                // daily at 02:00 in the default time zone. An invalid expression throws
                // IllegalArgumentException out of this method.
                Trigger trigger = new CronTrigger(newTrigger);
                ScheduledFuture<?> scheduledFuture = concurrentTaskScheduler.schedule(new XmlJobStarter(job.getId()), trigger);

                scheduledFutures.put(job.getId(), scheduledFuture);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Copies each job with the copy constructor, keeping the list order.
     */
    private List<XmlJob> cloneJobs(final List<XmlJob> jobs) {
        List<XmlJob> clonedJobs = new ArrayList<XmlJob>();
        for (XmlJob job : jobs) {
            clonedJobs.add(new XmlJob(job));
        }
        return clonedJobs;
    }

    /**
     * The declared JobNotSupportedException is what getJobReferenz turns into the UNSUPPORTED
     * status.
     */
    private FlowParser getFlowParser(final FileResource configFile) throws JobNotSupportedException {
        return flowParserFactory.getFlowParser(configFile);
    }
    
    

    /**
     * Pairs the shared XmlJob with the FIFO of pending executions. Each list is one run, and an
     * empty list means the default parameters.
     */
    class JobWithQueue{
    
        private  XmlJob xmlJob;
            
        /**
         * The queue is a ConcurrentLinkedQueue, so request, scheduler and job threads can add to
         * it and poll it without holding the job lock.
         */
        private  ConcurrentLinkedQueue<List<PriorityJobParameter>> queue;
            
        public JobWithQueue(XmlJob xmlJob){
    
            this.xmlJob=xmlJob;
            this.queue = new ConcurrentLinkedQueue<List<PriorityJobParameter>>();
        }
    
        public XmlJob getXmlJob() {
            return xmlJob;
        }

        public ConcurrentLinkedQueue<List<PriorityJobParameter>> getQueue() {
            return queue;
        }
            
        public void enqueueWithDefaulParams(){
            log.debug("jobexecution enqueued with default params for job-id {}", xmlJob.getId());
            queue.add(new ArrayList<PriorityJobParameter>());
        }
        
        public void enqueueWithParams(List<PriorityJobParameter> params){
            
            if (params!=null){
                if (log.isDebugEnabled()){
                    log.debug("jobexecution enqueued with priority params for job-id {} -> Params {}", xmlJob.getId(), StringUtils.join(params,";") );
                }
                // The caller's list is copied, so later changes to it do not alter the queued run.
                queue.add(new ArrayList<PriorityJobParameter>(params));                
            } else{
                enqueueWithDefaulParams();
            }
        }
        
        
        
        public void clearQueue() {
            queue.clear();
        }
        
    }
    
    
    /**
     * The method is synchronized with persistJobQueues and restoreJobQueues, so a prepare and a
     * cancel cannot interleave. prepare must not be null, because both the set call and the if
     * unbox it. true persists and empties the in-memory queues; false clears the flag and reloads
     * them.
     */
    @Override
    public synchronized void prepareShutDown(Boolean prepare) {
        globalStop.set(prepare);
        if(prepare){
            log.info("Preparing job engine for shutdown...");
            persistJobQueues();
        }else{
            log.info("Shutdown canceled, resetting all jobs to default mode ...");
            restoreJobQueues();
        }

    }



    /**
     * Reports the flag set by prepareShutDown.
     */
    @Override
    public boolean isPreparedForShutdown() {

        if(globalStop.get()) return true;
        return false;
    }

    
    
    /**
     * For each job, the queue is copied with toArray and then cleared, and the copied entries are
     * written in FIFO order. Numbering continues after the job's last stored position: if that is
     * 4 and three entries are queued, the orders are 5, 6 and 7.
     */
    protected synchronized void persistJobQueues(){
        // run through al list of jobs in memory, 
        // save all entries in queue and 
        // remove from queue aftwards 
        // -> job entries will be persisted in db now
        log.info("Persisting all Job Queues");
        for (JobWithQueue job : jobs.values()) {
            // iterate over all jobs
            
            if (job.getQueue().size()>0){
                // queue is not empty, persist with order in db
                Object[] completeQueue = job.getQueue().toArray();          
                
                // clear memory queue now
                job.clearQueue();
                
                log.debug("Persisting queue for job {}, queue size is {}",job.getXmlJob().getId(),completeQueue.length);
                int order = jobExecutionQueueEntryRepository.getLastOrderPos(job.getXmlJob().getId()) + 1;
                for (Object object : completeQueue) {
                    // iterate over all enqued params
                                        
                    List<PriorityJobParameter> parameterList = (List<PriorityJobParameter>)object;
                    
                    JobExecutionQueueEntry persistentJobQueueEntry = new JobExecutionQueueEntry(job.getXmlJob().getId(), order,parameterList);
                    // if params json is null, this is default param set and can be omitted ...
                    // as default params are always used as fallback anyway -> saving space in db
                    if (persistentJobQueueEntry.getParamsJson()!=null){                    
                        // Skipped default entries still consume an order number, so gaps can
                        // appear. After a restore, only the parameterized entries come back.
                        jobExecutionQueueEntryRepository.insert(persistentJobQueueEntry);
                    }
                    order++;
                }
            }            
        }
    }
    
    
    /**
     * Only ids already in the jobs map are restored, which is why init loads all jobs first.
     * Stored entries are appended after any in-memory entries, in the order listByJob returns
     * them, and each one is deleted from the database right after being enqueued.
     */
    protected synchronized void restoreJobQueues(){
        // run through all current job objects, if there are entries stored in db,
        // put entries into queue again
        log.info("Restoring all Job Queues");
        
        for (JobWithQueue job : jobs.values()) {
            // iterate over all queue entries for this job id, if exist
            
            List<JobExecutionQueueEntry> persistedQueueEntries = jobExecutionQueueEntryRepository.listByJob(job.getXmlJob().getId());
            if (persistedQueueEntries.size()>0){
                log.info("{} persistent queue entries found for job {}, restoring job queue...",persistedQueueEntries.size(),job.getXmlJob().getId());
                //restore job queue
                for (JobExecutionQueueEntry jobExecutionQueueEntry : persistedQueueEntries) {                    
                    // An entry whose parameters come back as null is queued as a default run by
                    // enqueueWithParams.
                    job.enqueueWithParams(jobExecutionQueueEntry.getJobParameters());
                    // remove from db
                    jobExecutionQueueEntryRepository.delete(jobExecutionQueueEntry);                    
                }                
            }
        }
        
    }


    
    /**
     * Failures are logged, not thrown, so a failed history write cannot change the outcome of an
     * execution or skip the mail and status steps in the callable's finally block. The parameter
     * list may be null when no flow context was built.
     */
    protected void storeExecutionHistory(JobExecution jobExecution,List<JobParameter> jobParameterList){
        
        log.debug("Storing Job History...");
        
        JobExecutionHistoryEntry historyEntry = new JobExecutionHistoryEntry(jobExecution,jobParameterList);
        try{
            jobExecutionHistoryEntryRepository.insert(historyEntry);    
        }catch(Exception e){
            log.error("Can not store Job Execution history "+(historyEntry!=null?historyEntry.toString():""),e);
        }
        
        
        
    }


    
    /**
     * Spring calls this on container shutdown. The stop flag is set and the queues are persisted
     * before any run is stopped, so a finishing run ends in SERVER_SHUTDOWN instead of
     * resubmitting.
     */
    @Override
    public void destroy() throws Exception {
        
        prepareShutDown(true);
        
        log.info("Shutting down Job Engine, trying to stop all running jobs...");
        
        // Only jobs that report themselves stoppable are stopped; each stopJob call asks the ETL
        // service to stop the job's task and interrupts the latest recorded future.
        for (JobWithQueue job : jobs.values()) {
            if(job.getXmlJob().isStoppable()){
                stopJob(job.getXmlJob().getId());
            }                                            
        }
                        
    }


    

    
    
}
