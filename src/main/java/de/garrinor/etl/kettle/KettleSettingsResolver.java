package de.garrinor.etl.kettle;

import de.garrinor.core.security.oauth.SimpleOauth2Client;
import de.garrinor.utils.GarrinorStringUtils;
import de.garrinor.utils.JndiUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.job.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jndi.JndiTemplate;
import org.springframework.stereotype.Component;

/**
 * This util class resolves kettle settings from the app config (JNDI entries below java:comp/env/ip2urls).
 * An entry named Analyse is registered as a kettle url variable of name AnalyseUrl.
 */
@Component
public class KettleSettingsResolver implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(KettleSettingsResolver.class);

    /**
     * Appended to each JNDI child name, so an entry "Analyse" becomes the job parameter
     * "AnalyseUrl".
     */
    private final String urlPostfix = "Url";
    @Autowired
    private JndiTemplate jndiTemplate;

    @Autowired
    private SimpleOauth2Client simpleOauthClient;

    private Map<String, String> appUrls;

    private String oauthServerUrl;

    public void addKettleSettingsToJob(Job targetJob) throws UnknownParamException {
        // register all kettle and fachterm urls
        for (Map.Entry<String, String> entry : appUrls.entrySet()) {
            // The values were read once at startup, so JNDI changes take effect only after a
            // restart.
            targetJob.setParameterValue(entry.getKey() + urlPostfix, entry.getValue());
        }

        // register the oauth server url
        if (StringUtils.isNotEmpty(oauthServerUrl)) {
            // The encoded client credentials are passed only together with a configured OAuth
            // server URL.
            targetJob.setParameterValue("oauthServerUrl", oauthServerUrl);
            targetJob.setParameterValue("oauthClientIdAndSecretEncodeded", simpleOauthClient.encodeClientAndPasswordForBasicAuth());
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // register all kettle and fachterm urls
        Map<String, String> result = JndiUtils.getChildren(this.jndiTemplate, "java:comp/env/ip2urls");
        // Without children below ip2urls, no URL parameters are registered.
        appUrls = result != null ? result : new HashMap<String, String>();

        // check if an oauth2 server is registered
        try {
            // make sure that a trailing slash always exists
            oauthServerUrl = GarrinorStringUtils.appendTrailingSlash(this.jndiTemplate.lookup("java:comp/env/oauthServerUrl").toString());

            // Reached only when the lookup succeeds. Otherwise oauthServerUrl stays null and no
            // OAuth parameters are added. The stored URL always ends with a slash, so "auth"
            // becomes "auth/".
            log.info("Registering kettle param [{}] with value [{}] for all kettle jobs.", "oauthServerUrl", oauthServerUrl);
        } catch (Exception e) { // NOSONAR
           // no oauth server url configured
        }
    }
}
