/*
 * Finds placeholders of the form prefix + name + suffix, where the name is made of letters, digits
 * and underscores. It rewrites them for JDBC in one of several ways: positional ? with an ordered
 * value list, named :name markers with their values, literal text substitution, or a sorted list
 * of names. The regex is compiled only by the two-argument constructor and the setters. With the
 * no-argument constructor, setPrefix or setSuffix must be called before any method that matches
 * text.
 */
package de.garrinor.core.exporter.generator.jdbc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlScriptParameterResolver {

    private String prefix = "";
    private String suffix = "";
    private static final Logger log = LoggerFactory.getLogger(SqlScriptParameterResolver.class);

    public SqlScriptParameterResolver() {

    }

    public SqlScriptParameterResolver(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
        compileRegExPattern();
    }

    /**
     * The reluctant group ends a name at the first suffix. With prefix "${" and suffix "}", the
     * text "${id}" yields the name id.
     */
    private final String REGEXP_PATTERN = "([a-zA-Z\\_0-9]*?)";
    /**
     * Prefix and suffix quoted literally around the name group. It is also used to build the
     * pattern that removes surrounding quotes.
     */
    private String fullRegExp;
    private Pattern pattern;

    /**
     * Fills orderedParams in order of appearance, clearing it first. A null or empty script
     * returns null and leaves the list empty.
     */
    public String makePreparedStatementReadyScript(String sqlScript, Map<String, Object> namedParams,
            List<String> orderedParams) {
        // the suffix and prefix should be different enough, to ensure that these are not prefixes
        orderedParams.clear();
        if (StringUtils.isNotEmpty(sqlScript)) {
            Matcher matcher = pattern.matcher(sqlScript);
            while (matcher.find()) {
                String paramName = matcher.group(1);
                // note: if a parameter is used more that once,
                // it's bound twice
                if (namedParams.containsKey(paramName)) {
                    // A parameter used twice is added twice, matching the two '?' it becomes. A null
                    // value is added as null and bound as SQL NULL.
                    orderedParams.add(ObjectUtils.toString(namedParams.get(paramName), null));
                } else {
                    log.debug("No global parameter found with name {}. Maybe the statement is not executeable.",
                            paramName);
                }
            }
            // replace the placeholders (quoted or not) with '?'
            sqlScript = sqlScript.replaceAll("'" + fullRegExp + "'", "?");
            return sqlScript.replaceAll(pattern.pattern(), "?");
        } else {
            return null;
        }

    }

    /**
     * Plain text replacement, not regex, of each key's placeholder by its value, quoted form first
     * for the same reason as above. Values are inserted unescaped, and a null script returns null.
     */
    public String replaceStatementParams(String sqlScript, Map<String, String> namedParams) {
        String res = sqlScript;
        if (res != null) {
            for (Map.Entry<String, String> entry : namedParams.entrySet()) {
                res = res.replace("'" + prefix + entry.getKey() + suffix + "'", entry.getValue());
                res = res.replace(prefix + entry.getKey() + suffix, entry.getValue());
            }
        }
        return res;
    }

    /**
     * Clears convertedParams, then copies in the value of each placeholder found in globalParams
     * and rewrites that placeholder to :name. Example: "x = '${id}'" with {id=7} gives "x = :id"
     * and convertedParams {id=7}. Unknown names stay in the text unchanged.
     */
    public String convertGlobalParamsToNamedParamPlaceholders(String sqlScript, Map<String, Object> globalParams,
            Map<String, Object> convertedParams) {

        Map<String, String> convMap = new HashMap<String, String>();
        convertedParams.clear();
        if (StringUtils.isNotEmpty(sqlScript)) {
            Matcher matcher = pattern.matcher(sqlScript);
            while (matcher.find()) {
                if (globalParams.containsKey(matcher.group(1))) {
                    // TODO: Hack exakt wie in Spring!!!
                    convertedParams.put(matcher.group(1), globalParams.get(matcher.group(1)));
                    convMap.put(matcher.group(1), ":" + matcher.group(1));
                } else {
                    log.debug("No global parameter found with name {}. Maybe the statement is not executeable.",
                            matcher.group(1));
                }
            }
            return replaceStatementParams(sqlScript, convMap);
        } else {
            return null;
        }
    }

    /**
     * Returns each placeholder name once, in sorted order, or null for a null or empty script.
     */
    public SortedSet<String> getParameter(String sqlScript) {
        SortedSet<String> parameter = new TreeSet<String>();
        if (StringUtils.isNotEmpty(sqlScript)) {
            Matcher matcher = pattern.matcher(sqlScript);
            while (matcher.find()) {
                parameter.add(matcher.group(1));
            }
            return parameter;
        } else {
            return null;
        }
    }

    /**
     * Rebuilt on every prefix or suffix change, so the pattern always matches the current pair.
     */
    private void compileRegExPattern() {
        fullRegExp = Pattern.quote(prefix) + REGEXP_PATTERN + Pattern.quote(suffix);
        pattern = Pattern.compile(fullRegExp);
    }

    /**
     * @param prefix
     *            the prefix to set
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
        compileRegExPattern();
    }

    /**
     * @param suffix
     *            the suffix to set
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
        compileRegExPattern();
    }
}
