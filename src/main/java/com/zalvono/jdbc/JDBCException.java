package com.zalvono.jdbc;

/**
 * Unchecked exception for failures in the JDBC helpers.
 *
 */
public class JDBCException extends RuntimeException {
  public JDBCException() {
  }

  public JDBCException(String message) {
    super(message);
  }

  public JDBCException(String message, Throwable cause) {
    super(message, cause);
  }

  public JDBCException(Throwable cause) {
    super(cause);
  }
}
