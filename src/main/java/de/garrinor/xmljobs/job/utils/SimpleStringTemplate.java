package de.garrinor.xmljobs.job.utils;

import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Klasse zur Auswertung von String Expressions.
 * 
 * Die Platzhalter stehen zwischen dem im Konstruktor angegebenen Prefix und Suffix.
 * 
 * Innerhalb der Platzhalter können Eigenschaften vom Bean oder einer in der Map
 * enthaltenen Bean namentlich mit . separiert angegeben werden.
 */

public class SimpleStringTemplate {

    /** Regexp für die Platzhalter. */
    private static final String REGEXP_PATTERN = "([a-zA-Z\\_\\[\\]\\.0-9]+?)";

    /** Das Muster für den Ausdruck. */
    private Pattern expressionPattern;

    /**
     * Der Konstruktor.
     * 
     * @param prefix
     *            Der Prefix
     * @param suffix
     *            Der Suffix
     */
    public SimpleStringTemplate(final String prefix, final String suffix) {
        // With prefix "${" and suffix "}", this compiles \$\{([a-zA-Z\_\[\]\.0-9]+?)\}.
        String regExp = encode(prefix) + REGEXP_PATTERN + encode(suffix);

        expressionPattern = Pattern.compile(regExp);
    }

    /**
     * Führt die Auswertung des Ausdrucks durch.
     * 
     * @param script
     *            Ausdruck für die Auswertung
     * @param parameter
     *            die enthaltenen Parameter in der Expression
     * @return den String
     * @throws XmlJobsException
     *             When the expression is not parsable
     */
    public String evaluate(final String script, final Map<String, Object> parameter)
            throws XmlJobsException {
        try {
            StringBuilder out = new StringBuilder();

            int position = 0;

            // A null or empty script gives "" rather than null.
            if (!StringUtils.isEmpty(script)) {
                Matcher matcher = expressionPattern.matcher(script);

                // The reluctant quantifier ends each name at the first suffix. Placeholders
                // containing other characters do not match and are copied as plain text.
                while (matcher.find()) {
                    out.append(script.substring(position, matcher.start()));
                    out.append(getValue(parameter, matcher.group(1)));
                    position = matcher.end();
                }
                out.append(script.substring(position));
            }
            return out.toString();
        } catch (Exception e) {
            throw new XmlJobsException(String.format(
                    "Fehler bei Auswertung des Ausdrucks: %s",
                    script), e);
        }
    }

    /**
     * Ermittelt den Wert anhand vom Ausdruck
     * 
     * @param parameter
     *            the parameters
     * @param name
     *            Name der (verschachtelten) Eigenschaft
     * @return den Wert als String.
     * @throws IllegalAccessException
     *             wenn zugriff nicht moeglich
     * @throws InvocationTargetException
     *             bei Interfaeh Problemen
     * @throws NoSuchMethodException
     *             bei Interfaeh Problemen
     */
    private String getValue(final Map<String, Object> parameter, final String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Indexes get their own segment: "jobs[1].name" becomes "jobs.[1].name". The first segment
        // is looked up as a key of the map.
        return BeanUtils.getNestedProperty(parameter, name.replace("[", ".["));
    }

    /**
     * Encoding des Wertes.
     * 
     * @param s
     *            der Wert
     * @return den codierten Wert
     */
    private static String encode(final String s) {
        // Only {, } and $ are escaped, so "${" becomes \$\{.
        return s.replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
