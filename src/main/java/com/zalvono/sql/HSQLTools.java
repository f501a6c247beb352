/*
 * Opens a connection to a named in-memory HSQLDB database after loading its JDBC driver.
 */
package com.zalvono.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Creates connections to in-memory HSQLDB databases.
 *
 */
public class HSQLTools {

  public static Connection getConnection(String dbName) throws SQLException {
    try {
      Class.forName("org.hsqldb.jdbcDriver");
    } catch (Exception e) {
      // Any failure to load the driver becomes a SQLException that carries no cause.
      throw new SQLException("ERROR: failed to load HSQLDB JDBC driver.");
    }

    return DriverManager.getConnection("jdbc:hsqldb:mem:" + dbName, "sa", "");
  }

}
