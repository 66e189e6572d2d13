package de.garrinor.core.audit.spy;

/** This interface is used by all spy classes to issue logging for various
*   JDBC events.  Using this one can perform logging any way they wish.
*/

public interface SpyLogDelegator {

  /** Check to see if JDBC logging is enabled
   */
  public boolean isJdbcLoggingEnabled ();

/**
 * This method is called when an exception occurs.  This exception
 * can be logged.
 * @param source The spy object where the event occured.
 * @param methodCall The method where the exception occured.
 * @param e Exception that occured.
 * @param sql The SQL statement.
 * @param execTime The execution time (millis).
 */
  public void exceptionOccured (Spy source, String methodCall, Exception e, String sql, long execTime);

/**
 * This method is called when a method in a spy class returns a value
 * that will be logged.
 * @param source The spy object where the event occured.
 * @param methodCall The method where the value was returned from.
 * @param returnValueDisplay The return value to be logged.
 */
  public void methodReturned (Spy source, String methodCall, String returnValueDisplay);

/**
 * This method is called when a constructor in a spy class has returned
 * normally.
 * @param source The new instance of the spy class.
 * @param methodCall The constructor that was called.
 */
  public void constructorReturned (Spy source, String methodCall);

/**
 * This method is called when an SQL statement occurs.
 * @param source The spy object where the event occured.
 * @param methodCall The method that was called.
 * @param sql The SQL statement.
 */
  public void sqlOccured (Spy source, String methodCall, String sql);

/**
 * This method is called to time the execution of sql statements.
 * @param source The spy object where the event occured.
 * @param execTime The execution time (millis).  This can be used to log
 *        the time it takes an SQL statement to execute.
 * @param methodCall The method that was called.
 * @param sql The SQL statement.
 */
  public void sqlTimingOccured (Spy source, long execTime, String methodCall, String sql);

/**
 * This method is called when a connection has been opened by the driver
 * @param source The new instance of the spy class.
 */
  public void connectionOpened (Spy source);

/**
 * This method is called when a connection has been closed by the driver
 * @param source The spy object of the closed connection.
 */
  public void connectionClosed (Spy source);

/**
 *    Do a simple debug display (no parameters).
 */
  public void debug (String msg);

} // SpyLogDelegator
