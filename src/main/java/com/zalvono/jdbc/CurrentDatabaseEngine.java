package com.zalvono.jdbc;

/**
 * The database engine and version that DataSourceProvider connected to last. The SQL helpers and type handlers
 * read it to decide how values are bound.
 *
 */
public class CurrentDatabaseEngine {
  public enum DatabaseEngine {
    mysql,
    postgresql
  }

  public static volatile DatabaseEngine current;

  public static volatile String version;
}
