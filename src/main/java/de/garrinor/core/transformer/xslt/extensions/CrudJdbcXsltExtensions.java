/*
 * Runs a single-value SQL query from an XSLT stylesheet through the named-parameter JDBC template
 * inherited from the base class and returns the value as a string. Arguments are bound by
 * position, no row gives an empty string, and any other data access error is rethrown together
 * with the statement and its arguments.
 */
package de.garrinor.core.transformer.xslt.extensions;

import de.garrinor.core.transformer.xslt.AbstractJdbcXsltExtension;

import java.text.MessageFormat;
import java.util.HashMap;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

public class CrudJdbcXsltExtensions extends AbstractJdbcXsltExtension {

    public String lookup(String statement, String... params) {

        HashMap<String,String> parameterMap = new HashMap<>();
        int parameterOffset = 1;
        String concatenatedParams = "";
        for(String par : params) {
            // Keys are the 1-based positions, so for the arguments ("a", "b") the map holds 1→a
            // and 2→b, and the statement refers to them as :1 and :2.
            parameterMap.put(String.valueOf(parameterOffset), par);
            parameterOffset++;
            concatenatedParams+="'" + par +"' ";
        }

        String result = "";
        try {
            result = getNamedParameterJdbcTemplate().queryForObject(statement, parameterMap, String.class);
        }
        catch(EmptyResultDataAccessException e) {
            result ="";
        }
        catch(DataAccessException e) {
            throw new RuntimeException(MessageFormat.format("Error with Statement ''{0}'', params: {1}, message: {2}", statement, concatenatedParams, e.getMessage()), e);
        }

        return result;
    }

    @Override
    public String getExtensionNamespace() {
        return "http://www.garrinor.de/extensions/database";
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

}
