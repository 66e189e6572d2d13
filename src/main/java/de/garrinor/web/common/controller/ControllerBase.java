/*
 * Shared base for the web controllers. addDefaults fills a ModelAndView with common values: the
 * logged-in user, the server identity, the subclass's active tab, feature flags from properties
 * and a grid of dashboard tiles filtered by permission. Subclasses set controllerTabName in their
 * constructors. The subclasses shown call addDefaults after adding their own objects, so its keys
 * overwrite any earlier entries with the same names.
 */
package de.garrinor.web.common.controller;

import de.garrinor.core.available.AvailableService;
import de.garrinor.core.identity.IdentityService;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.core.security.authentication.UserDetailsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ControllerBase {
    public static final String PARAMETER_ACTIVE_TAB = "activeTab";
    public static final String PARAMETER_SERVERNAME = "serverName";
    public static final String PARAMETER_ID = "serverID";

    @Autowired
    private AvailableService availableService;
    @Autowired
    private IdentityService identityService;

    /**
     * The ':false' default keeps this non-null when Spring injects it, which matters because
     * getTileButtons unboxes it in a boolean condition.
     */
    @Value("${isEtlTaskViewEnabled:false}")
    protected Boolean isEtlTaskViewEnabled;
    @Value("${logConfigEnabled:true}")
    protected Boolean isLogConfigEnabled;
    @Value("${bssProfile:}")
    protected String bssProfile;

    /**
     * Setzt bei jedem View den aktiven Tab. Wird von den abgeleiteten Controllern gesetzt.
     */
    protected String controllerTabName;

    /**
     * Adds username and logged=true only when the principal is a UserDetailsWrapper with a
     * non-empty name. Anonymous or other principals give an empty map, so neither key appears in
     * the model.
     */
    private Map<String, ?> getLoggedUserParameter() {
        Map<String, Object> params = new HashMap<String, Object>();
        Authentication at = SecurityContextHolder.getContext().getAuthentication();
        if (at != null && at.getPrincipal() != null && at.getPrincipal() instanceof UserDetailsWrapper) {
            String username = ((UserDetailsWrapper) at.getPrincipal()).getUsername();
            if (!username.isEmpty()) {
                params.put("username", username);
                params.put("logged", true);
            }
        }

        return params;
    }

    private Map<String, ?> getActiveTabParameter() {
        Map<String, Object> params = new HashMap<String, Object>();
        // If a subclass never set controllerTabName, the key is still put, with a null value.
        params.put(PARAMETER_ACTIVE_TAB, controllerTabName);

        return params;
    }
    
    private Map<String, ?> getIdentity() {
        Map<String, Object> params = new HashMap<String, Object>();
        
        // If identityService was not injected, the map stays empty, so serverName and serverID are
        // missing from the model rather than null.
        if(identityService != null) {
            params.put(PARAMETER_SERVERNAME, identityService.getName());
            params.put(PARAMETER_ID, identityService.getId());
        }

        return params;
    }
    
    /**
     * Inner non-static class holding a tile's label, icon class and target URL. It has only
     * getters, so its values are fixed at construction.
     */
    public class TileButtonDefintion {
        private String name;
        private String icon;
        private String url;
        
        public TileButtonDefintion(String name, String icon, String url) {
            this.name = name;
            this.icon = icon;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getUrl() {
            return url;
        }
        
    }
    
    /**
     * Builds the tiles in two stages. First, each tile is added only if the user has the matching
     * authority, plus a service or flag check for Jobs and ETL. Then the flat list is split into
     * rows of two.
     */
    private List<List<TileButtonDefintion>> getTileButtons() {
        List<List<TileButtonDefintion>> tileButtonList =  new ArrayList<List<TileButtonDefintion>>();
        List<TileButtonDefintion> baseList = new ArrayList<TileButtonDefintion>();
        
        if(SecurityContextHelper.userHasAuthority("ROLE_ACCESS_FACH_PROTOKOLL"))
            baseList.add(new ControllerBase.TileButtonDefintion("Server-Protokoll", "icon-list", "/protocol"));
        // Jobs needs any one of the three job roles and also requires the JOBS service to be
        // available.
        if((SecurityContextHelper.userHasAuthority("ROLE_RUN_JOBS") || SecurityContextHelper.userHasAuthority("ROLE_EDIT_JOBS") || SecurityContextHelper.userHasAuthority("ROLE_KILL_JOBS")) && availableService.isServiceAvailable("JOBS"))
            baseList.add(new ControllerBase.TileButtonDefintion("Jobs", "icon-time", "/job"));
        if(SecurityContextHelper.userHasAuthority("ROLE_ACCESS_ETL_TASKVIEW") && isEtlTaskViewEnabled)
            baseList.add(new ControllerBase.TileButtonDefintion("ETL-Tasks", "icon-tasks", "/etltask"));
        if(SecurityContextHelper.userHasAuthority("ROLE_ACCESS_LOGVIEWER"))
            baseList.add(new ControllerBase.TileButtonDefintion("Logausgaben", "icon-eye-open", "/logmanagement"));
        if(SecurityContextHelper.userHasAuthority("ROLE_EXECUTE_SQL"))
            baseList.add(new ControllerBase.TileButtonDefintion("DB-Werkzeuge", "icon-wrench", "/sqlqueries"));
        
        // Buttons in Zweiergruppen aufteilen
        int count = 0;
        List<TileButtonDefintion> currentTileButtonGroup = new ArrayList<TileButtonDefintion>();
        for(TileButtonDefintion tileButtonDefintion : baseList) {
            currentTileButtonGroup.add(tileButtonDefintion);
            // count is the index of the button just added, so an odd index closes a pair. With
            // three buttons, indices 0 and 1 form the first group, and index 2 starts a second
            // group that the loop leaves open.
            if(count % 2 == 1) {
                tileButtonList.add(currentTileButtonGroup);
                currentTileButtonGroup = new ArrayList<TileButtonDefintion>();
            }
            count++;
        }
        // Adds the leftover single-button group when the count is odd. With no permitted buttons
        // nothing is added and the result is an empty list.
        if(currentTileButtonGroup.size() > 0)
            tileButtonList.add(currentTileButtonGroup);
        
        return tileButtonList;
    }

    /**
     * Keys added here replace any same-named entries already in the model, so callers should not
     * rely on their own values for these keys.
     */
    protected void addDefaults(ModelAndView mav) {
        // Benutzer-Parameter
        mav.addAllObjects(getLoggedUserParameter());
        // Identitäts-abhängige Parameter (Server-Name, Server-ID)
        mav.addAllObjects(getIdentity());
        // Aktiver Tab
        mav.addAllObjects(getActiveTabParameter());
        // Evaluated on each call, so the flag reflects the JOBS service's availability at render
        // time.
        mav.addObject("isJobServiceEnabled", availableService.isServiceAvailable("JOBS"));
        mav.addObject("isEtlTaskViewEnabled", isEtlTaskViewEnabled);
        mav.addObject("isLogConfigEnabled", isLogConfigEnabled);
        mav.addObject("bssProfile", bssProfile);
        mav.addObject("tileButtons", getTileButtons());
    }
}
