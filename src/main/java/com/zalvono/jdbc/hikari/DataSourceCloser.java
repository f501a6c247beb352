/*
 * Wraps a HikariDataSource so that code which closes Closeable resources can shut the pool down;
 * close just closes the wrapped pool.
 */
package com.zalvono.jdbc.hikari;

import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a Hikari pool as a {@link Closeable}.
 *
 */
public class DataSourceCloser implements Closeable {
  private final HikariDataSource dataSource;

  public DataSourceCloser(HikariDataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public void close() throws IOException {
    dataSource.close();
  }
}
