/*
 * Executes one script statement through JdbcTemplate as a CallableStatement and discards any
 * results. The resolver first replaces each placeholder with ? and collects the values by
 * position. When the statement allows it, the extended preprocessor then rewrites the text, and
 * the values are bound as strings in that order. The data source and resolver must be set before
 * executeScript, and the preprocessor too when extended processing is enabled.
 */
package de.garrinor.core.exporter.generator.jdbc;

import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessor;
import de.garrinor.domain.data.xml.exporter.StatementType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class executes SQL and PL/SQL scripts.
 */
public class SqlScriptExecutor {

    private static final Logger log = LoggerFactory.getLogger(SqlScriptExecutor.class);

    private JdbcTemplate jdbcTemplate = new JdbcTemplate();
    private SqlScriptParameterResolver sqlScriptParameterResolver;
    private ExtendedStatementPreprocessor extendedStatementPreprocessor;

    public void executeScript(StatementType statement, Map<String, Object> placeholder) {
        // A null, empty or whitespace-only statement is skipped without touching the database.
        if (!StringUtils.isBlank(statement.getStatement())) {
            List<String> orderedParams = new ArrayList<String>();
            String processedScript = sqlScriptParameterResolver.makePreparedStatementReadyScript(
                    statement.getStatement(), placeholder, orderedParams);
            // The preprocessor sees text that already holds ? markers, so it must keep their
            // number and order, because values are bound by position.
            processedScript = statement.isAllowExtendedStatementProcessing() ? extendedStatementPreprocessor.preprocess(
                    processedScript, placeholder) : processedScript;
            log.debug("Now executing a JDBC/SQL statement. The content is: '{}'.", processedScript);
            jdbcTemplate.execute(new ScriptCallableStatementCreator(processedScript, orderedParams),
                    new DoNothingCallableStatementCallBack());
        }
    }

    /**
     * Runs the statement and returns nothing, so result sets and update counts are ignored;
     * JdbcTemplate owns the statement and closes it.
     */
    private final class DoNothingCallableStatementCallBack implements CallableStatementCallback<Void> {
        @Override
        public Void doInCallableStatement(CallableStatement callableStatement) throws SQLException, DataAccessException {
            callableStatement.execute();
            return null;
        }
    }

    /**
     * Prepares the script on the connection supplied by JdbcTemplate and binds the collected
     * values by position. Each value is the string form produced by the resolver, or null.
     */
    private final class ScriptCallableStatementCreator implements CallableStatementCreator {
        private final String sqlScript;
        private final List<String> statementParams;

        private ScriptCallableStatementCreator(String sqlScript, List<String> statementParams) {
            this.sqlScript = sqlScript;
            this.statementParams = statementParams;
        }

        @Override
        public CallableStatement createCallableStatement(Connection con) throws SQLException {
            CallableStatement callableStatement = con.prepareCall(sqlScript);
            for (int i = 0; i < statementParams.size(); i++) {
                String parameter = statementParams.get(i);
                // JDBC parameter indexes start with 1 for the first argument!
                callableStatement.setObject(i + 1, parameter);
            }
            return callableStatement;
        }
    }

    public void setSqlScriptParameterResolver(SqlScriptParameterResolver sqlScriptParameterResolver) {
        this.sqlScriptParameterResolver = sqlScriptParameterResolver;
    }

    /**
     * The data source is not kept in a field; only the template holds it, and it opens and
     * releases connections per execution.
     */
    public void setDataSource(DataSource dataSource) {
        jdbcTemplate.setDataSource(dataSource);
    }

    public void setExtendedStatementPreprocessor(ExtendedStatementPreprocessor extendedStatementPreprocessor) {
        this.extendedStatementPreprocessor = extendedStatementPreprocessor;
    }

}
