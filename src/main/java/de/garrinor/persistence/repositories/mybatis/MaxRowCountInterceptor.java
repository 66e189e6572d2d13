/*
 * MyBatis plugin around ResultSetHandler.handleResultSets that lets a query report its total row
 * count. Before the handler maps any rows, it looks for a ROW_COUNT column in a scroll-insensitive
 * result set, reads the value from the first row and rewinds the cursor. After mapping, an
 * ArrayList result is replaced by a MaxRowCountArrayList that carries that count.
 */
package de.garrinor.persistence.repositories.mybatis;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

@Intercepts({ @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = { Statement.class }) })
public class MaxRowCountInterceptor implements Interceptor {
    
    private final String ROW_COUNT_FIELD_NAME = "ROW_COUNT";
    
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
	
	boolean wrapResultWithMaxRowCount = false;
	int maxRowCount = 0;
	
	if (invocation.getArgs().length > 0) {
	    Statement stmt = (Statement) invocation.getArgs()[0];
	    
	    ResultSet rs = stmt.getResultSet();
	    
	    // Only a scrollable result set allows the rewind with beforeFirst below, so forward-only
	    // results pass through unwrapped.
	    if (rs != null && rs.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE) {
		int idx = -1;
		try {
		    idx = rs.findColumn(ROW_COUNT_FIELD_NAME);
		    
		} catch (Exception e) {
		    // column does not exist in resultSet
		}
		
		// findColumn throws when the column is absent, which leaves idx at -1, and JDBC column
		// indexes start at 1.
		if (idx > 0) {
		    if (rs.next()) {
			maxRowCount = rs.getInt(idx);
			wrapResultWithMaxRowCount = true;
		    }
		    
		    // back to first row
		    rs.beforeFirst();
		}
	    }
	}
	
	// The handler then maps every row, including the first row read above, because the cursor was
	// rewound.
	Object invocationResult = invocation.proceed();
	// Wrap the result with our custom object
	if (wrapResultWithMaxRowCount && invocationResult != null && invocationResult instanceof java.util.ArrayList<?>) {
	    invocationResult = new MaxRowCountArrayList<Object>((ArrayList<Object>) invocationResult, maxRowCount);
	}
	
	return invocationResult;
    }
    
    @Override
    public Object plugin(Object target) {
	return Plugin.wrap(target, this);
    }
    
    @Override
    public void setProperties(Properties properties) {
	
    }
    
}
