/*
 * Runs a fragment's query once per parent row and hands each result row to a callback as a
 * JdbcDataRow. On a fragment's first run, global placeholders are rewritten to named parameters
 * and the result is cached on the fragment. A prepared statement is then built and cached per base
 * element on one connection, which is opened lazily and shared by every fragment this instance
 * runs. Later runs only rebind values taken from the cached parameters and the parent row. The
 * connection and statements stay open across calls until cleanUpResources is called.
 */
package de.garrinor.core.exporter.generator.jdbc;

import de.garrinor.core.exporter.generator.AbstractFragmentStatementRunner;
import de.garrinor.core.exporter.generator.DataRow;
import de.garrinor.core.exporter.generator.DataRowProviderCallbackHandler;
import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessor;
import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessorException;
import de.garrinor.core.exporter.generator.FragmentStatementRunnerService;
import de.garrinor.domain.data.xml.exporter.Fragment;
import de.garrinor.domain.data.xml.exporter.ReferenceParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class JdbcFragmentStatementRunnerService extends AbstractFragmentStatementRunner implements
        FragmentStatementRunnerService {


    private static final Logger log = LoggerFactory.getLogger(JdbcFragmentStatementRunnerService.class);

    private SqlScriptParameterResolver sqlScriptParameterResolver;

    private DataSource dataSource;

    private Connection localConnection;

    /**
     * Keyed by the fragment's base element. Fragments that share a base element share one
     * statement, and its SQL text is the one prepared first.
     */
    private Map<String, PreparedStatementProcessor> preparedStatementMap = new HashMap<String, PreparedStatementProcessor>();

    public JdbcFragmentStatementRunnerService(SqlScriptParameterResolver sqlScriptParameterResolver,
            ExtendedStatementPreprocessor extendedStatementPreprocessor, DataSource dataSource) {
        this.sqlScriptParameterResolver = sqlScriptParameterResolver;
        this.extendedStatementPreprocessor = extendedStatementPreprocessor;
        this.dataSource = dataSource;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.garrinor.core.exporter.generator.FragmentStatementRunnerService#executeFragmentStatement
     * (de.garrinor.domain.data.xml.exporter.Fragment,
     * de.garrinor.core.exporter.generator.DataRow, java.util.Map,
     * de.garrinor.core.exporter.generator.DataRowProviderCallbackHandler)
     */
    @Override
    public void executeFragmentStatement(Fragment fragment, DataRow parentDataRow,
            Map<String, Object> globalScriptParams, DataRowProviderCallbackHandler callBackHandler)
            throws ExtendedStatementPreprocessorException {
        String processedStatement;
        Map<String, Object> staticParams = new HashMap<String, Object>();
        // Parsing happens only while the fragment has no processed statement. If preprocessing
        // leaves it empty, the next call parses again, and no query runs.
        if (StringUtils.isEmpty(fragment.getProcessedStatement())) {
            Map<String, Object> internalParams = new HashMap<String, Object>();
            // for both prepared and non-prepared param modes, we need a normal sql statement, which will
            // be "decorated" afterwards
            processedStatement = sqlScriptParameterResolver.convertGlobalParamsToNamedParamPlaceholders(fragment
                    .getStatement().getStatement(), globalScriptParams, internalParams);
            // The preprocessed text is read back from the fragment on the next line rather than
            // taken from a return value, so this call must come before that read.
            preProcessStatement(processedStatement, fragment, globalScriptParams);
            processedStatement = fragment.getProcessedStatement();
            fragment.setProcessedParams(internalParams);
            staticParams = internalParams;
        } else {
            processedStatement = fragment.getProcessedStatement();
            staticParams = fragment.getProcessedParams();
        }
        // Copies the cached params so that parent values never write into the fragment's stored
        // map. Parent values win on equal names: static {a=1} with parent {id=7, a=2} gives {a=2,
        // id=7}.
        Map<String, Object> dynamicParams = new HashMap<String, Object>(staticParams);
        if (parentDataRow != null && parentDataRow.getEvaluatedReferenceParameterValues() != null) {
            for (Map.Entry<String, Object> entry : parentDataRow.getEvaluatedReferenceParameterValues().entrySet()) {
                dynamicParams.put(entry.getKey(), entry.getValue());
            }
        }
        log.debug("Filtered Bindings for real use in Statement: {}", dynamicParams);
        // final statement
        if (StringUtils.isNotEmpty(processedStatement)) {
            log.debug("The complete processed statement is '{}'", processedStatement.trim());
            // A cache hit only rebinds values on the existing statement. A miss prepares a new
            // statement with these values already bound.
            PreparedStatementProcessor preparedStatementProcessor = preparedStatementMap.get(fragment
                    .getBaseElement());
            if (preparedStatementProcessor != null) {
                preparedStatementProcessor.setParameters(dynamicParams);
            } else {
                // The connection is opened once and reused for every later statement of this
                // instance.
                Connection con = localConnection;
                if (con == null) {
                    // as long, as we implement a read-only access, repeatable read will be
                    // not necesssary
                    con = getConnection(dataSource);
                    localConnection = con;
                }
                preparedStatementProcessor = new PreparedStatementProcessor(processedStatement, con, dynamicParams);
                this.preparedStatementMap.put(fragment.getBaseElement(), preparedStatementProcessor);
            }
            // The query runs on every call, including cache hits, with whatever values were bound
            // last.
            queryStatement(preparedStatementProcessor.getPreparedStatement(), callBackHandler,
                    fragment.getReferenceParameters(), parentDataRow);
        }
    }

    /**
     * Executes the statement and calls the handler once per row, in result order. The result set
     * is closed on every path, and every failure reaches the caller as a
     * DataRetrievalFailureException.
     */
    private void queryStatement(PreparedStatement prepStmt, DataRowProviderCallbackHandler callBackHandler,
            List<ReferenceParameter> referenceParameterDefinitions, DataRow parentDataRow) {
        ResultSet rs = null;
        try {
            rs = prepStmt.executeQuery();
            while (rs.next()) {
                // Every row object wraps the same ResultSet, so the handler must read its values
                // before returning and the cursor moves on.
                callBackHandler.handleRow(new JdbcDataRow(rs, referenceParameterDefinitions, parentDataRow));
            }
        } catch (DataRetrievalFailureException e) {
            DbUtils.closeQuietly(rs);
            throw e;
        } catch (Exception e) {
            DbUtils.closeQuietly(rs);
            throw new DataRetrievalFailureException(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(rs);
        }
    }

    /**
     * Turns the checked SQLException into Spring's unchecked connection exception, so callers need
     * no throws clause.
     */
    private Connection getConnection(DataSource dataSource) {
        try {
            return dataSource.getConnection();
        } catch (SQLException ex) {
            throw new CannotGetJdbcConnectionException("Could not get JDBC Connection", ex);
        }
    }

    @Override
    public void cleanUpResources() {
        for (Map.Entry<String, PreparedStatementProcessor> entry : preparedStatementMap.entrySet()) {
            entry.getValue().cleanParameters();
            DbUtils.closeQuietly(entry.getValue().getPreparedStatement());
        }
        DbUtils.closeQuietly(localConnection);
    }

    /**
     * Holds one named-parameter SQL text, parsed once, and the prepared statement built from it.
     * It lets the outer service rebind new values without preparing again.
     */
    private class PreparedStatementProcessor {

        private ParsedSql parsedSql = null;
        private PreparedStatementCreator preparedStatementCreator;
        private PreparedStatement preparedStatement;

        /**
         * Creating the statement through Spring's creator binds the initial values at once. An
         * SQLException becomes a DataRetrievalFailureException after closing whatever was created.
         */
        public PreparedStatementProcessor(String sql, Connection conn, Map<String, Object> params) {
            parsedSql = NamedParameterUtils.parseSqlStatement(sql);
            preparedStatementCreator = getPreparedStatementCreator(new MapSqlParameterSource(params));
            try {
                preparedStatement = preparedStatementCreator.createPreparedStatement(conn);
            } catch (SQLException e) {
                DbUtils.closeQuietly(preparedStatement);
                throw new DataRetrievalFailureException(e.getMessage(), e);
            }
        }

        public void cleanParameters() {
            if (preparedStatementCreator != null) {
                ((ParameterDisposer) preparedStatementCreator).cleanupParameters();
            }
        }

        public PreparedStatement getPreparedStatement() {
            return preparedStatement;
        }

        /**
         * Builds a fresh creator for the new values and uses it as a setter on the already
         * prepared statement. The statement is never re-prepared, so the text and placeholder
         * count from the first preparation stay in force.
         */
        public void setParameters(Map<String, Object> params) {
            if (preparedStatementCreator != null) {
                ((ParameterDisposer) preparedStatementCreator).cleanupParameters();
                PreparedStatementSetter pss;
                try {
                    pss = (PreparedStatementSetter) getPreparedStatementCreator(new MapSqlParameterSource(params));
                    pss.setValues(preparedStatement);
                } catch (SQLException e) {
                    DbUtils.closeQuietly(preparedStatement);
                    throw new DataRetrievalFailureException(e.getMessage(), e);
                }
            }
        }

        /**
         * Rewrites :name markers to ? and lines up the values in marker order. Example: "id = :id
         * and a = :a" with {id=7, a=2} gives "id = ? and a = ?" with values [7, 2].
         */
        private PreparedStatementCreator getPreparedStatementCreator(SqlParameterSource paramSource) {
            String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, paramSource);
            Object[] params = NamedParameterUtils.buildValueArray(parsedSql, paramSource, null);
            List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, paramSource);
            PreparedStatementCreatorFactory preparedStatementCreatorFactory = new PreparedStatementCreatorFactory(
                    sqlToUse, declaredParameters);
            return preparedStatementCreatorFactory.newPreparedStatementCreator(params);
        }
    }

}
