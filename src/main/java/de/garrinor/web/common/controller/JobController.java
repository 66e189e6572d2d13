/*
 * Serves the Spring MVC pages for job administration: listing, scheduling, halting, starting,
 * stopping and clearing job queues, editing and saving XmlJob definitions, and browsing or
 * deleting execution history. Most actions call JobService, store German user messages under
 * "messages" or errors under "errors" as flash attributes, and redirect to /job/list/ so the list
 * page shows them after the redirect. Editing takes two requests: edit loads, validates and
 * renders a job, then save merges the posted parameters with the stored ones, validates again with
 * the nested JobValidator, and either re-renders the form or updates the job. History pages use
 * the history repository directly and show at most 1000 entries.
 */
package de.garrinor.web.common.controller;

import de.garrinor.core.available.AvailableService;
import de.garrinor.core.identity.IdentityService;
import de.garrinor.xmljobs.job.JobService;
import de.garrinor.xmljobs.job.domain.JobExecutionHistoryEntry;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.domain.JobParameterType;
import de.garrinor.xmljobs.job.domain.XmlJob;
import de.garrinor.xmljobs.job.repositories.JobExecutionHistoryEntryRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class JobController extends ControllerBase {

	private static final Logger log = LoggerFactory.getLogger(JobController.class);

	private static final String JOB_TAB = "job";

	private static final String MESSAGES_KEY = "messages";	

	private static final String ERRORS_KEY = "errors";

	@Resource
	private JobService jobService;

	@Resource
    private AvailableService availableService;

	@Resource
	private IdentityService identityService;

	@Resource
	private JobExecutionHistoryEntryRepository jobExecutionHistoryEntryRepository;

	public void setJobService(JobService jobService) {
		this.jobService = jobService;
	}

	public void setJobExecutionHistoryEntryRepository(JobExecutionHistoryEntryRepository jobExecutionHistoryEntryRepository) {
		this.jobExecutionHistoryEntryRepository = jobExecutionHistoryEntryRepository;
	}


	/**
	 * Sets the tab name field inherited from ControllerBase to "job".
	 */
	public JobController() {
		this.controllerTabName = JOB_TAB;
	}


	@RequestMapping("/job")
	public ModelAndView index() {

		return new ModelAndView("redirect:/job/list/");
	}

	@RequestMapping("/job/list")
	public ModelAndView list() {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/job/list");
		try {
			List<XmlJob> jobs = jobService.getAllJobs();
			modelAndView.addObject("jobs", jobs);
			// An empty job list still renders the page, with an informational message in place of
			// rows.
			if (jobs.size() == 0) {
				List<String> messages = Arrays.asList(new String[] { "Es sind keine Jobs vorhanden." });
				modelAndView.addObject(MESSAGES_KEY, messages);
			}

			// Runs whether or not jobs exist; both this error and the empty-list message can
			// appear together.
			if (StringUtils.isBlank(identityService.getId())) {
				// Stores a single String under the errors key, while the catch blocks store a
				// List; an exception caught below replaces this value.
				modelAndView.addObject(ERRORS_KEY, "Die Server-ID ist nicht gesetzt");
			}

		} catch (Exception e) {
			log.error("Fehler in list()", e);
			// Re-adds "jobs" as an empty list so the view always has the attribute, even when the
			// failure came after the real list was added.
			modelAndView.addObject("jobs", Collections.emptyList());
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler bei Laden der Jobs: '%s' (%s).",
					e.getMessage(), e.getClass().getSimpleName()) });
			modelAndView.addObject(ERRORS_KEY, error);
		}

		// Runs outside the try block, so an exception from this call leaves the handler uncaught.
		modelAndView.addObject("isPreparedForShutdown", jobService.isPreparedForShutdown());

		addDefaults(modelAndView);
		return modelAndView;
	}

	@RequestMapping("/job/schedule")
	public ModelAndView schedule(RedirectAttributes redirectAttrs) {
		try {
			// Returns only the jobs that were scheduled; for two jobs with identifiers A and B at
			// versions 1 and 2 the message lists 'A 1', 'B 2'.
			List<XmlJob> scheduledJobs = jobService.scheduleAllJobs();
			if (scheduledJobs.size() > 0) {
				List<String> jobNames = new ArrayList<>();
				for (XmlJob job: scheduledJobs) {
					jobNames.add(createJobName(job.getId(), job));
				}

				List<String> message = Arrays.asList(new String[] { String.format("Die Jobs %s wurden erfolgreich eingeplant.",
						StringUtils.join(jobNames, ", ")) });
				redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);
			} else {
				List<String> message = Arrays.asList(new String[] { "Es wurden keine Jobs eingeplant." });
				redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);
			}
		} catch (Exception e) {
			log.error("Fehler in schedule()", e);
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler bei Einplanen der Jobs: '%s' (%s).",
					e.getMessage(), e.getClass().getSimpleName()) });
			redirectAttrs.addFlashAttribute(ERRORS_KEY, error);
		}

		return new ModelAndView("redirect:/job/list/");
	}

	@RequestMapping("/job/haltAll")
	public ModelAndView haltAll(RedirectAttributes redirectAttrs) {

        // Sets the flag that list() reads through isPreparedForShutdown, so the list page reflects
        // the halted state after the redirect.
        jobService.prepareShutDown(true);
        List<String> message = Arrays.asList(new String[]{ "Eine weitere Ausführung aller Jobs wird unterbunden. Noch laufende Jobs werden werden nicht unterbrochen."});
        redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);

        return new ModelAndView("redirect:/job/list/");
    }

	@RequestMapping("/job/unhaltAll")
	public ModelAndView unhaltAll(RedirectAttributes redirectAttrs) {

        // Clears the same flag that haltAll sets.
        jobService.prepareShutDown(false);
        List<String> message = Arrays.asList(new String[]{ "Die Jobs sind jetzt wieder ausführbar."});
        redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);

        return new ModelAndView("redirect:/job/list/");
    }

	@RequestMapping("/job/start/{id}")
	public ModelAndView start(@PathVariable String id, RedirectAttributes redirectAttrs) {
		try {
			// The returned job supplies the identifier and version for the success message.
			XmlJob job = jobService.startJob(id);
			List<String> message = Arrays.asList(new String[] { String.format("Job %s wurde erfolgreich gestartet.",
					createJobName(id, job)) });
			redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);
		} catch (Exception e) {
			log.error(String.format("Fehler in start(ID='%s')", id), e);
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler bei Starten des Jobs '%s': '%s' (%s).", id,
					e.getMessage(), e.getClass().getSimpleName()) });
			redirectAttrs.addFlashAttribute(ERRORS_KEY, error);
		}

		return new ModelAndView("redirect:/job/list/");
	}

	@RequestMapping("/job/stop/{id}")
	public ModelAndView stop(@PathVariable String id, RedirectAttributes redirectAttrs) {

		// Declared outside the try so the catch block can name the job; if stopJob throws, it
		// stays null and createJobName falls back to the raw id.
		XmlJob job = null;
		try {
			jobService.stopJob(id);
			// Loaded after stopping, only to build the readable job name.
			job = jobService.getJob(id);
			List<String> message = Arrays.asList(new String[] { String.format("Job %s wurde erfolgreich abgebrochen.",
					createJobName(id, job)) });
			redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);
		} catch (Exception e) {
			log.error(String.format("Fehler in stop(ID='%s')", id), e);
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler bei Abbrechen des Jobs %s: '%s' (%s).",
					createJobName(id, job),
					e.getMessage(), e.getClass().getSimpleName()) });
			redirectAttrs.addFlashAttribute(ERRORS_KEY, error);
		}

		return new ModelAndView("redirect:/job/list/");
	}

	@RequestMapping("/job/clearQueue/{id}")
	public ModelAndView clearQueue(@PathVariable String id, RedirectAttributes redirectAttrs) {

		// Same pattern as stop: null until the queue was cleared, so a failure names the job by
		// its id.
		XmlJob job = null;
		try {
			jobService.clearJobQueue(id);
			job = jobService.getJob(id);
			List<String> message = Arrays.asList(new String[] { String.format("Queue des Jobs %s wurde erfolgreich geleert.",
					createJobName(id, job)) });
			redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);
		} catch (Exception e) {
			log.error(String.format("Fehler beim leeren der Queue (ID='%s')", id), e);
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler beim leeren der Queue des Jobs %s: '%s' (%s).",
					createJobName(id, job),
					e.getMessage(), e.getClass().getSimpleName()) });
			redirectAttrs.addFlashAttribute(ERRORS_KEY, error);
		}

		return new ModelAndView("redirect:/job/list/");
	}

	@RequestMapping(value={"/job/edit/{id}"})
	public ModelAndView edit(@PathVariable String id, RedirectAttributes redirectAttrs) {

		XmlJob job = null;
		try {
			job = jobService.getJob(id);
			// Copies whether the job is bound to this server into the form flag, so the form shows
			// the current binding and save can read it back.
			job.setBindToServerId(job.isBoundToActualServer());

			// Validates the stored job on load, so an invalid cron trigger or parameter errors are
			// shown before the user changes anything.
			BeanPropertyBindingResult errors = new BeanPropertyBindingResult(job, JOB_TAB);
			JobValidator jobValidator = new JobValidator();
			jobValidator.validate(job, errors);

			ModelAndView modelAndView = new ModelAndView();
			modelAndView.setViewName("/job/edit");

			// Strips internal parameters from the job's own list after validation and before
			// rendering, so they never become form fields.
			modelAndView.addObject("job", removeInternalParams(job));
			modelAndView.addObject("jobGroups", getJobGroups(job));
			addDefaults(modelAndView);

			// Exposing the errors under the binding-result key lets the form tags attach each
			// message to its field.
			modelAndView.addObject(BindingResult.MODEL_KEY_PREFIX + JOB_TAB, errors);

			return modelAndView;

		} catch (Exception e) {
			log.error(String.format("Fehler in edit(ID='%s')", id), e);
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler beim Laden des Jobs %s: '%s' (%s).",
					createJobName(id, job),
					e.getMessage(), e.getClass().getSimpleName()) });
			redirectAttrs.addFlashAttribute(ERRORS_KEY, error);
			return new ModelAndView("redirect:/job/list/");
		}
	}

	@RequestMapping(value={"/job/save/{id}"}, method = RequestMethod.POST)
	public ModelAndView save(@ModelAttribute(JOB_TAB) XmlJob job, BindingResult result, @PathVariable String id, RedirectAttributes redirectAttrs) {

		try {
			// Each save stamps the job with this server's id, whatever was posted.
			job.setExternalServerId(identityService.getId());
			// The form flag decides whether the definition is pinned to this server's id or
			// unpinned with null.
			if (job.isBindToServerId()) {
				job.getJobDefinition().setServerId(identityService.getId());
			} else {
				job.getJobDefinition().setServerId(null);
			}
			// The stored job supplies attributes the form does not post, such as validators and
			// rendering hints.
			XmlJob jobFromDb = jobService.getJob(id);
			mergeJobParameters(jobFromDb.getJobDefinition().getJobParameters(), job.getJobDefinition().getJobParameters());
			// The id from the path overrides any id bound from the form.
			job.getJobDefinition().setId(id);

			JobValidator jobValidator = new JobValidator();
			// Writes into the same BindingResult that holds the binding errors, so type-conversion
			// and validation errors are shown together.
			jobValidator.validate(job, result);

			// On errors the form is rendered directly with the posted values rather than
			// redirected, so the user's input and the error messages survive.
			if (result.hasErrors()) {
				ModelAndView modelAndView = new ModelAndView();
				modelAndView.setViewName("/job/edit");

				modelAndView.addObject("job", removeInternalParams(job));
				modelAndView.addObject("jobGroups", getJobGroups(job));
				addDefaults(modelAndView);
				return modelAndView;
			}

			XmlJob updatedJob = jobService.updateJob(job);
			List<String> message = Arrays.asList(new String[] { String.format("Job %s erfolgreich gespeichert.",
					createJobName(id, updatedJob)) });
			redirectAttrs.addFlashAttribute(MESSAGES_KEY, message);

			return new ModelAndView("redirect:/job/list/");

		} catch (Exception e) {
			log.error(String.format("Fehler in update(ID='%s')", id), e);
			List<String> error = Arrays.asList(new String[] { String.format(
					"Fehler bei Speichern des Jobs %s: '%s' (%s).",
					createJobName(id, job),
					e.getMessage(), e.getClass().getSimpleName()) });

			ModelAndView modelAndView = new ModelAndView();
			modelAndView.setViewName("/job/edit");

			modelAndView.addObject("job", removeInternalParams(job));
			modelAndView.addObject("jobGroups", getJobGroups(job));

			modelAndView.addObject(ERRORS_KEY, error);

			return modelAndView;
		}
	}

	/**
	 * Group used for parameters whose rendering hints carry no "group" entry.
	 */
	private static String GROUP_NAME_DEFAULT_SETTINGS = "Standard Einstellungen";

	/**
	 * Groups keep the order in which each group first appears; for parameters a (group X), b (no
	 * group) and c (X) the result is X with a and c, then the default group with b.
	 */
	private List<GroupedJobParameter> getJobGroups(XmlJob job) {
		ArrayList<GroupedJobParameter> groups = new ArrayList<>();

		GroupedJobParameter current;
		for (JobParameter jobParameter: job.getJobDefinition().getJobParameters()) {

			if (jobParameter.isInternalParameter()) {
				log.debug("Skipping internal parameter {}, not visible in UI.", jobParameter.getName());
				continue;
			}

			String groupName = jobParameter.getRenderingHints().get("group");
			// Both a null and an empty hint count as missing, while a whitespace-only name forms
			// its own group.
			if (StringUtils.isEmpty(groupName)) {
				groupName = GROUP_NAME_DEFAULT_SETTINGS;
			}

			current = null;
			// Linear search by name, so each group name appears once in the result.
			for (GroupedJobParameter gjp: groups) {
				if (StringUtils.equals(gjp.getGroupName(), groupName)) {
					current = gjp;
					break;
				}
			}

			if (current == null) {
				current = new GroupedJobParameter(groupName);
				groups.add(current);
			}

			current.getJobParameters().add(jobParameter);
		}

		return groups;
	}

	private XmlJob removeInternalParams(XmlJob job) {

		// Collects the internal parameters first and removes them afterwards, which avoids
		// changing the list while it is being streamed; the passed job is changed in place and
		// returned.
		for (JobParameter jobParameter : job.getJobDefinition().getJobParameters().stream().filter(p -> p.isInternalParameter()).collect(Collectors.toList())) {
			job.getJobDefinition().getJobParameters().remove(jobParameter);
		}
		return job;
	}

	/**
	 * Overwrite the JobParameters from DB with the values of the parameters from the GUI.
	 * Some attributes are maintained in the DB and not edited in the GUI, f.e. the validators
	 *
	 * @param jobParametersFromDb
	 * @param jobParametersFromGui
	 */
	private void mergeJobParameters(List<JobParameter> jobParametersFromDb,	List<JobParameter> jobParametersFromGui) {
		if (log.isDebugEnabled()) {
			log.debug("Merge JobParameters From DB = {}; from GUI = {}.", jobParametersFromDb, jobParametersFromGui);
		}

		// Keyed by parameter name; if two stored parameters share a name, the later one wins.
		Map<String, JobParameter> jobParameterFromDbMap = new HashMap<>();
		for (JobParameter jobParameter : jobParametersFromDb) {
			jobParameterFromDbMap.put(jobParameter.getName(), jobParameter);
		}

		JobParameter jobParameterFromDb;
		// Posted parameters with no stored match stay as posted, and stored parameters missing
		// from the form are not added back.
		for (JobParameter jobParameterFromGui: jobParametersFromGui) {
			jobParameterFromDb = jobParameterFromDbMap.get(jobParameterFromGui.getName());
			if (jobParameterFromDb != null) {
				// The posted value is saved and written back after copying validators and hints,
				// so the posted value is what remains whatever those setters do.
				String oldValue = jobParameterFromGui.getValue();
				jobParameterFromGui.setValidators(jobParameterFromDb.getValidators());
                jobParameterFromGui.setRenderingHints(jobParameterFromDb.getRenderingHints());
				jobParameterFromGui.setValue(oldValue);
				//workaround, for password type prefill the existing Password in spring form
                if (JobParameterType.PASSWORD == jobParameterFromGui.getType() && jobParameterFromGui.getValue() == null) {
						// Only a null posted password is replaced; a non-null posted value, even
						// an empty one, is kept.
						jobParameterFromGui.setObjectValue(jobParameterFromDb.getObjectValue());
				}
			}
		}
	}

	/**
	 * Quotes the name for messages: a job with identifier IMPORT and version 3 gives 'IMPORT 3',
	 * and a null job gives the quoted id.
	 */
	private String createJobName(String jobId, XmlJob job) {
		StringBuilder jobNameSb = new StringBuilder();
		jobNameSb.append('\'');
		if (job != null) {
			jobNameSb.append(job.getJobDefinition().getIdentifier());
			jobNameSb.append(' ');
			jobNameSb.append(job.getJobDefinition().getVersion());
		} else {
			jobNameSb.append(jobId);
		}
		jobNameSb.append('\'');
		return jobNameSb.toString();
	}

	/**
	 * Created anew in edit and save rather than registered with the binder, so it runs only where
	 * called explicitly.
	 */
	static class JobValidator implements Validator {

		@Override
		public boolean supports(Class<?> clazz) {
			// True when the given class is XmlJob or one of its supertypes.
			return clazz.isAssignableFrom(XmlJob.class);
		}

		@Override
		public void validate(Object target, Errors errors) {

			XmlJob job = (XmlJob) target;
			String trigger = job.getJobDefinition().getTrigger();

			// An empty or null trigger is not validated.
			if (!StringUtils.isEmpty(trigger)) {
				try {
					//diese Instanziierung wirft eine Exception, wenn die Syntax falsch ist
					new CronTrigger(trigger);
				} catch (IllegalArgumentException e) {
					// Field path and message code resolve against the form object; the German text
					// is the default when the code has no message.
					errors.rejectValue("jobDefinition.trigger", "default.invalid.cron.message",
							"Das Format entspricht keiner gültigen Cron-Definition.");
				}
			}


			//Validate JobParameters
			for (int i = 0; i < job.getJobDefinition().getJobParameters().size(); i++) {
				// The error path uses the parameter's position in the full list, internal
				// parameters included.
				JobParameter jobParameter = job.getJobDefinition().getJobParameters().get(i);
				if (!jobParameter.isInternalParameter()) {
					// Each message is rejected with an empty code, so the message text itself is
					// what the form displays.
					List<String> errorMessages = jobParameter.getErrors();
					for (String errorMessage : errorMessages) {
						errors.rejectValue(String.format("jobDefinition.jobParameters[%d].value", i),
								"",
								errorMessage);

					}
				}
			}
		}

	}

	/**
	 * Non-static inner class that pairs a group name with a mutable list, filled by getJobGroups
	 * for the edit view.
	 */
	public class GroupedJobParameter
	{
		private String groupName;
		private List<JobParameter> jobParameters;

		public String getGroupName() {
			return groupName;
		}

		public List<JobParameter> getJobParameters() {
			return jobParameters;
		}

		public GroupedJobParameter(String name) {
			this.groupName = name;
			this.jobParameters = new ArrayList<>();
		}
	}

	/**
	 * Suche nach dem Text in der Historien Liste
	 */
	@RequestMapping("/job/historysearch/{jobId}")
	public ModelAndView searchHistory(@PathVariable String jobId, @RequestParam("searchText") String searchText,
			RedirectAttributes redirectAttrs) {

		// Added as a plain redirect attribute rather than a flash attribute, so searchText travels
		// as a query parameter that showHistoryDetail reads with @RequestParam.
		redirectAttrs.addAttribute("searchText", searchText);
		// The literal "*" is passed as entryId; when findById finds no entry for it, the detail
		// page falls back to the first listed entry.
		return new ModelAndView("redirect:/job/history/" + jobId + "/*");
	}

	/**
	 * Anzeige der Historie zu einem Job
	 */
	@RequestMapping("/job/history/{jobId}")
	public ModelAndView showHistory(@PathVariable String jobId, RedirectAttributes redirectAttrs) {
		// Shows the history without a search by redirecting to the same detail URL.
		return new ModelAndView("redirect:/job/history/" + jobId + "/*");
	}

	/**
	 * Anzeige der Historie zu einem Job mit Details zu einem Eintrag
	 */
	@RequestMapping("/job/history/{jobId}/{entryId}")
	public ModelAndView showHistoryDetail(@PathVariable String jobId, @PathVariable String entryId,
			RedirectAttributes redirectAttrs,
			@RequestParam(value = "searchText", required = false) String searchText) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/job/history");
		modelAndView.addObject("jobId", jobId);

		//load Job Info
		String jobInfo = jobId;
		// A failure here is only logged, and the page shows the raw job id as its job info.
		try {
			XmlJob job = jobService.getJob(jobId);
			jobInfo = "Job: " + job.getJobDefinition().getDescription() +
					", Code: " + job.getJobDefinition().getIdentifier() +
					", Version: " + job.getJobDefinition().getVersion();
		} catch (Exception e) {
			log.error("Error getting job info", e);
		}

		modelAndView.addObject("jobInfo", jobInfo);

		List<JobExecutionHistoryEntry> entryList = null;
		// With search text the repository search is used, otherwise the plain per-job list; both
		// ask for at most 1000 entries.
		if (StringUtils.isNotEmpty(searchText)) {
			entryList = jobExecutionHistoryEntryRepository.searchForEntries(jobId, searchText, 1000);
			modelAndView.addObject("searchText", searchText);
		} else {
			entryList = jobExecutionHistoryEntryRepository.listByJob(jobId, false, 1000);
		}


		modelAndView.addObject("entryList", entryList);

		// An unknown entryId yields null here, which triggers the fallback to the first entry of
		// the shown list.
		JobExecutionHistoryEntry historyEntry = jobExecutionHistoryEntryRepository.findById(entryId);
		if (historyEntry == null && entryList.size() > 0) {
			// Reloads the first listed entry by its id instead of using the list element directly.
			historyEntry = jobExecutionHistoryEntryRepository.findById(entryList.get(0).getId());
		}
		if (historyEntry != null) {
			modelAndView.addObject("historyEntry", historyEntry);
			modelAndView.addObject("historyEntryParameter", historyEntry.getSimpleJobParameters());
			modelAndView.addObject("entryId", historyEntry.getId());
		}

		addDefaults(modelAndView);

		return modelAndView;

	}

    /**
     * Löschen eines Eintrags in der Job-Historie
     */
	@RequestMapping("/job/history/delete/{jobId}/{entryId}")
	public ModelAndView deleteHistoryEntry(@PathVariable String jobId, @PathVariable String entryId,
			RedirectAttributes redirectAttrs) {
		// Looks the entry up by id and passes the result to delete; the redirect then goes through
		// showHistory to the detail page.
		jobExecutionHistoryEntryRepository.delete(jobExecutionHistoryEntryRepository.findById(entryId));
		return new ModelAndView("redirect:/job/history/" + jobId);
	}
	
    /**
     * Löschen aller Einträge in der Job-Historie eines Jobs
     */
	@RequestMapping("/job/history/deleteAll/{jobId}")
	public ModelAndView deleteAllHistoryEntries(@PathVariable String jobId, RedirectAttributes redirectAttrs) {
		// Deletes every history entry of the job, then returns to the job's history page.
		jobExecutionHistoryEntryRepository.deleteByJobId(jobId);
		return new ModelAndView("redirect:/job/history/" + jobId);
	}
}
