/*
 * Lists and cancels ETL tasks under /etltask. The bare path and the cancel action both redirect to
 * the list, which shows etlService's active tasks together with the base defaults and marks the
 * etltask tab active.
 */
package de.garrinor.web.common.controller;

import de.garrinor.etl.EtlService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller für das Auflisten und Beenden von ETL-Tasks
 */
@Controller
public class EtlTaskController extends ControllerBase {
    private static final String ETL_TASK_TAB = "etltask";

    @Autowired
    private EtlService etlService;

    public void setEtlService(EtlService etlService) {
        this.etlService = etlService;
    }

    public EtlTaskController() {
        // Set in the constructor so it is in place before any request, and addDefaults reports
        // this tab as active.
        controllerTabName = ETL_TASK_TAB;
    }

    @RequestMapping(value="/etltask")
    public ModelAndView index() {
        return new ModelAndView("redirect:/etltask/list/");
    }

    @RequestMapping(value="/etltask/list")
    public ModelAndView list() {
        ModelAndView modelAndView = new ModelAndView();

        modelAndView.setViewName("/etltask/list");
        // Added before addDefaults; taskInfos is not one of the default keys, so it survives.
        modelAndView.addObject("taskInfos", etlService.listActiveTasks());
        addDefaults(modelAndView);

        return modelAndView;
    }

    @RequestMapping(value="/etltask/cancel/{executionId}")
    public ModelAndView cancel(@PathVariable String executionId) {
        // executionId is passed straight from the URL path. Redirecting afterwards instead of
        // rendering means a browser refresh reloads the list rather than repeating the cancel.
        etlService.stopActiveTasks(executionId);
        return new ModelAndView("redirect:/etltask/list/");
    }
}
