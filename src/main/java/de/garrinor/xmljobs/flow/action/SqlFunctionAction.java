/*
 * Fills the ${name} placeholders of a configured SQL text from the call's parameters and runs it
 * on a new connection in the executor. execute opens the connection and statement on the calling
 * thread, so failures there surface at once as XmlJobsException. It then submits a task that
 * executes the statement and closes both. The returned AsyncActionResult pairs the statement,
 * which a caller can cancel, with the future that reports completion or failure.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.utils.SimpleStringTemplate;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.springframework.jdbc.support.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an SQL function text (a ${...} template over the parameters) asynchronously; the returned
 * statement lets the caller cancel it.
 */
public class SqlFunctionAction {

    private static final Logger log = LoggerFactory.getLogger(SqlFunctionAction.class);

    private DataSource dataSource;

    private String function;

    private ExecutorService executorService;

    /**
     * Shared by all instances; placeholders open with ${ and close with }.
     */
    private static SimpleStringTemplate stringTemplate = new SimpleStringTemplate("${", "}");

    public AsyncActionResult<Statement> execute(Map<String, Object> parameter) {
        final String sql = stringTemplate.evaluate(this.function, parameter);
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            final Connection con = connection;
            final Statement statement = con.createStatement();
            // From here the task owns the statement and connection, and its finally block closes
            // them whether the SQL succeeds or fails.
            Future<Void> future = executorService.submit(() -> {
                try {
                    log.debug(String.format("Execute SQL-Function %s.", sql));
                    statement.execute(sql);
                } finally {
                    JdbcUtils.closeStatement(statement);
                    JdbcUtils.closeConnection(con);
                }
                return null;
            });
            return new AsyncActionResult<Statement>(statement, future);
        } catch (SQLException e) {
            // Reached before any task exists, when getConnection or createStatement fails.
            // JdbcUtils.closeConnection accepts null, which covers the case where getConnection
            // itself threw.
            JdbcUtils.closeConnection(connection);
            throw new XmlJobsException(e);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
}
