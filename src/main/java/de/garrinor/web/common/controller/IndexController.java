/*
 * Serves the start, login, user-info and access-denied pages, plus two maintenance actions that
 * clear the interface-definition cache or the XML exporter cache. Each handler builds a new
 * ModelAndView, adds German texts under 'messages' or 'errors' where needed, picks a view and ends
 * with addDefaults.
 */
package de.garrinor.web.common.controller;

import de.garrinor.core.exporter.XMLExporterService;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class IndexController extends ControllerBase {
    private final static String MESSAGES_KEY = "messages";
    private final static String ERRORS_KEY = "errors";

    private static final Logger log = LoggerFactory.getLogger(IndexController.class);

    /**
     * Injected through the setter. reloadDefinitions checks it for null and shows a failure
     * message instead of clearing.
     */
    private FileResourceRepository fileResourceRepository;

    @Autowired
    private XMLExporterService xmlExporterService;



    public IndexController() {
        // addDefaults puts INDEX into the model as activeTab.
        controllerTabName = "INDEX";
    }

    @Autowired
    public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }

    @RequestMapping(value="/")
    public ModelAndView showIndexPage() {
        ModelAndView mav = new ModelAndView();
        mav.setViewName("index");
        addDefaults(mav);
        return mav;
    }

    @RequestMapping(value="/login")
    public ModelAndView login() {
        ModelAndView mav = new ModelAndView();
        mav.setViewName("login");
        // For an unauthenticated request the user map from the base class is empty, so the login
        // view gets no username or logged keys.
        addDefaults(mav);
        return mav;
    }

    @RequestMapping(value="/reloadDefinitions")
    public ModelAndView reloadDefinitions() {
        ModelAndView mav = new ModelAndView();
        if(fileResourceRepository != null) {
            fileResourceRepository.clearCache();
            List<String> messages = Arrays.asList("Schnittstellen-Definitionen erneut geladen.");
            mav.addObject(MESSAGES_KEY, messages);
        }
        else {
            // The failure text also goes under MESSAGES_KEY, not ERRORS_KEY, and is shown on the
            // same index view.
            List<String> messages = Arrays.asList("Schnittstellen-Definitionen konnte nicht geladen werden.");
            mav.addObject(MESSAGES_KEY, messages);
        }
        // Both branches end on the index page, so the result of the maintenance action appears on
        // the start page.
        mav.setViewName("index");
        addDefaults(mav);
        return mav;
    }

    @RequestMapping(value="/clearXmlgenCache")
    public ModelAndView clearXmlgenCache() {
        ModelAndView mav = new ModelAndView();

        // Any exception from clearCache leaves the handler before the success message is added.
        xmlExporterService.clearCache();

        List<String> messages = Arrays.asList("XML-Export Cache erfolgreich geleert.");

        mav.addObject(MESSAGES_KEY, messages);
        mav.setViewName("index");
        addDefaults(mav);
        return mav;
    }

    @RequestMapping(value="/userinfo")
    public ModelAndView showUserInfo() {
        ModelAndView mav =  new ModelAndView();

        mav.setViewName("userinfo");
        addDefaults(mav);
        return mav;
    }

    @RequestMapping(value="/accessdenied")
    public ModelAndView accessDenied() {
        ModelAndView mav =  new ModelAndView();
        List<String> messages = Arrays.asList("Zugriff auf die angeforderte Seite ist nicht gestattet.");

        // The denial text goes under ERRORS_KEY and is rendered with the index view, so the user
        // lands on the start page with an error instead of a separate page.
        mav.addObject(ERRORS_KEY, messages);
        mav.setViewName("index");

        addDefaults(mav);
        return mav;
    }


}
