package com.zalvono.configuration;

import java.nio.file.Path;

/**
 * The settings that the database helpers read. The application that uses the library implements it.
 *
 */
public interface ZalvonoConfiguration {
  /**
   * @return the milliseconds to wait for a connection from the pool.
   */
  long databaseConnectionTimeout();

  /**
   * @return the milliseconds a connection may sit idle in the pool.
   */
  long databaseConnectionIdleTimeout();

  /**
   * @return the longest lifetime of a pooled connection, in milliseconds.
   */
  long databaseConnectionMaxLifetime();

  /**
   * @return the most connections the pool holds.
   */
  int databaseMaximumPoolSize();

  /**
   * @return the transaction isolation name, such as TRANSACTION_READ_COMMITTED, or null for the driver's default.
   */
  String databaseTransactionIsolation();

  /**
   * @return the fewest idle connections the pool keeps, or -1 for the pool's default.
   */
  int databaseConnectionMinimumIdle();

  /**
   * @return the 99th percentile time in milliseconds above which the pool's health check fails.
   */
  String databaseHealthCheckMilliseconds();

  /**
   * @return the JDBC URL; one starting with jdbc:mysql selects MySQL, any other PostgreSQL.
   */
  String databaseURL();

  /**
   * @return the database user.
   */
  String databaseUsername();

  /**
   * @return the database user's password.
   */
  String databasePassword();

  /**
   * @return whether a MySQL server whose encoding is not utf8mb4 stops the start.
   */
  boolean databaseMySQLEnforceUTF8();

  /**
   * @return the application's home directory, holding web/WEB-INF/lib.
   */
  Path homeDirectory();

  /**
   * @return the version of the MySQL connector jar to fetch.
   */
  String databaseMySQLConnectorVersion();
}
