package de.garrinor.core.audit.spy;

/**
 * This is the base interface of all spy-classes.
 */
public interface Spy {

  /**
   * Get the connection-number so all
   * logging actions can be correlated to
   * a single connection.
   * @return the connection-number or null if
   *         no connection is already established
   */
  public Integer getConnectionNumber ();

  /**
   * This will return the JDBC interface that the
   * particular class is spying on.
   * Examples: For ConnectionSpy would return "Connection"
   *           for ResultSetSpy would return "ResultSet"
   * @return the jdbc class name
   */
  public String getClassType ();

} // Spy
