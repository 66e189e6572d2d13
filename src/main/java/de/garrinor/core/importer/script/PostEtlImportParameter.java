package de.garrinor.core.importer.script;

import de.garrinor.domain.auth.User;
import de.garrinor.etl.EtlExecutionException;

import java.util.Map;

import org.pentaho.di.core.Result;

/**
 * <p>
 * A container for the parameters which are passed to a {@link PostEtlImportScript}.
 * </p>
 * 
 */
public class PostEtlImportParameter {

    /**
     * All fields can be replaced through setters, and null is accepted everywhere.
     */
    private User user;
    /**
     * The map is stored as given, not copied, so changes made by the script are visible to the
     * caller.
     */
    private Map<String, String> parameter;
    /**
     * Null when the ETL run raised no exception; scripts check this to tell failure from success.
     */
    private EtlExecutionException etlExecutionException;
    /**
     * Pentaho result of the ETL run, stored as given.
     */
    private Result etlResult;

    /**
     * <p>
     * Creates a new parameter container with the given parameters.
     * </p>
     * 
     * @param user current user or <code>null</code> if anonymous.
     * @param parameter map with parameters passed to the script.
     * @param etlExecutionException exceptions which may occurred during ETL execution or null.
     * @param etlResult result informations from ETL execution.
     */
    public PostEtlImportParameter(final User user, 
                                   final Map<String, String> parameter, 
                                   final EtlExecutionException etlExecutionException, 
                                   final Result etlResult) {

        // The constructor only assigns; it does no null checks.
        this.user = user;
        this.parameter = parameter;
        this.etlExecutionException = etlExecutionException;
        this.etlResult = etlResult;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }


    /**
     * @param user the user to set
     */
    public void setUser(final User user) {
        this.user = user;
    }


    /**
     * @return map with parameters
     */
    public Map<String, String> getParameter() {
        return parameter;
    }


    /**
     * @param parameter to put in the map
     */
    public void setParameter(final Map<String, String> parameter) {
        this.parameter = parameter;
    }


    /**
     * @return the exception, which are occurred during
     *         ETL execution or <code>null</code> if there
     *         was no exception.
     */
    public EtlExecutionException getEtlExecutionException() {
        return etlExecutionException;
    }


    /**
     * @param etlException the etlExecutionExeption to set
     */
    public void setEtlExecutionException(final EtlExecutionException etlException) {
        this.etlExecutionException = etlException;
    }

    /**
     * @return the etlResult
     */
    public Result getEtlResult() {
        return etlResult;
    }

    /**
     * @param etlResult the etlResult to set
     */
    public void setEtlResult(final Result etlResult) {
        this.etlResult = etlResult;
    }


}
