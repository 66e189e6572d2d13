/*
 * Runs a templated SQL query and streams the rows, as maps of column name to value, into groups of
 * groupSize. Each full group, plus the final partial one, is handed to the sub-flow in a copy of
 * the FlowContext under the queryResult attribute. Before each row the break condition and the
 * thread interrupt are checked, and either one ends the query with CancelException. A
 * stop-job-only flag raised in a copied context is carried back to the original.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.JobBreakCondition;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.domain.CancelException;
import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.utils.SimpleStringTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Action, mit der Daten aus der Datenbank abgefragt werden.
 */
public class QueryAction {

    private static final String PARAMATER_JOB_PARAMETERS = "jobParameters";

    private static final String PARAMATER_JOB_STATUS = "jobStatus";

    public static final String ATTRIBUTE_QUERY_RESULT = "queryResult";

    private static final Logger log = LoggerFactory.getLogger(QueryAction.class);

    private JdbcTemplate jdbcTemplate;

    private String selectSql;

    private String groupSize;

    private XmlFlow subFlow;

    private JobBreakCondition breakCondition;

    private static SimpleStringTemplate stringTemplate = new SimpleStringTemplate("${", "}");

    /**
     * Führt die Action aus.
     * @param flowContext  Aktueller Flow-Kontext.
     */
    public void execute(FlowContext flowContext) {

        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put(PARAMATER_JOB_STATUS, new JobExecution(flowContext.getJobExecution()));
        parameter.put(PARAMATER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));

        // The SQL and group size are templates resolved with a new JobExecution built from the
        // current one under jobStatus and the parameter map under jobParameters.
        String selectSql = stringTemplate.evaluate(this.selectSql, parameter);

        log.debug(String.format("Execute Query %s.", selectSql));
        // With a group size of 0 or less every row is processed as its own group, because a size
        // of 1 already meets the capacity.
        int groupSize = Integer.valueOf(stringTemplate.evaluate(this.groupSize, parameter));
        AggregatedRowCallbackHandler rowCallbackHandler = new AggregatedRowCallbackHandler(groupSize, flowContext);
        this.jdbcTemplate.query(selectSql, rowCallbackHandler);
        // Flushes the rows left after the last full group: 25 rows with group size 10 are handed
        // over as 10, 10 and 5.
        rowCallbackHandler.processRows();
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public void setSubFlow(XmlFlow subFlow) {
        this.subFlow = subFlow;
    }

    public void setGroupSize(String groupSize) {
        this.groupSize = groupSize;
    }

    public void setBreakCondition(JobBreakCondition breakCondition) {
        this.breakCondition = breakCondition;
    }

    /**
     * Callback für die Abarbeitung von Queryergebnissen.
     */
    class AggregatedRowCallbackHandler implements RowCallbackHandler {

        private ColumnMapRowMapper rowMapper = new ColumnMapRowMapper();

        private int capacity;

        private List<Map<String, Object>> rows;

        private FlowContext flowContext;

        public AggregatedRowCallbackHandler(int capacity, FlowContext flowContext) {
            super();
            this.capacity = capacity;
            this.flowContext = flowContext;
            this.rows = new ArrayList<Map<String, Object>>();
        }

        @Override
        public void processRow(ResultSet rs) throws SQLException {
            // A cancel here leaves the rows already buffered unprocessed, because the flush after
            // the query never runs.
            if (breakCondition != null) {
                if (breakCondition.evaluate(flowContext)) {
                    log.info(String.format("Abbruch wegen Abbruchbedingung."));
                    throw new CancelException();
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                log.info(String.format("Abbruch wegen unterbrochenem Thread."));
                throw new CancelException();
            }

            // Rows still allowed before the entry limit. With a limit of 100 and 95 items
            // processed, a group is flushed at 5 rows even when groupSize is 10. Once the count
            // reaches the limit, the break condition above has already thrown.
            int itemsTillCancel = Integer.MAX_VALUE;
            if (breakCondition != null && breakCondition.getMaxEntriesProcessed(flowContext.getJobParameters()) != null) {
                itemsTillCancel = breakCondition.getMaxEntriesProcessed(flowContext.getJobParameters()) - flowContext.getJobExecution().getItems();
            }

            Map<String, Object> rowData = rowMapper.mapRow(rs, 0);
            this.rows.add(rowData);
            // Länge der ArrayList entspricht maximal GroupSize Einträgen
            if (this.rows.size() >= this.capacity || this.rows.size() == itemsTillCancel) {
                processRows();
            }
        }

        public void processRows() {
            if (this.rows.size() > 0) {
                log.debug(String.format("Process %s rows.", this.rows.size()));

                // The copy gets its own attribute map, so attributes set by the sub-flow stay
                // local, while JobExecution and parameters are shared. The stop-job-only flag is
                // not copied, hence the transfer below.
                FlowContext subFlowContext = new FlowContext(flowContext);
                subFlowContext.setAttribute(ATTRIBUTE_QUERY_RESULT, this.rows);

                try {
                    subFlow.execute(subFlowContext);
                } finally {
                    // Runs in finally so the flag reaches the outer context even when the sub-flow
                    // throws.
                    if (subFlowContext.isStopJobOnly()) {
                        flowContext.setStopJobOnly();
                    }
                }
                // A new list instead of clearing the old one, since the handed-over list is still
                // referenced from the sub-flow context.
                this.rows = new ArrayList<Map<String, Object>>();
            }
        }
    }
}
