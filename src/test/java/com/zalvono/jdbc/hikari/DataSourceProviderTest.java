/*
 * Builds a pool from Example.Settings against a local PostgreSQL server. It checks that the
 * provider records the engine and server version, copies each configured value into the pool, and
 * registers a wait timer and two health checks named after the pool. A second pool then checks
 * that a configured minimum idle is passed through.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.zalvono.example.Example;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataSourceProviderTest {
  /**
   * Returns the first column of the first row as a string; the other pool tests reuse it.
   */
  static String query(Connection connection, String sql) throws SQLException {
    ResultSet resultSet = connection.createStatement().executeQuery(sql);
    resultSet.next();
    return resultSet.getString(1);
  }

  @Test
  void postgreSQLPoolWithMetricsAndHealthChecks() throws SQLException {
    Example.Settings settings = new Example.Settings("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
    HealthCheckRegistry healthChecks = new HealthCheckRegistry();
    MetricRegistry metrics = new MetricRegistry();
    try (HikariDataSource dataSource = (HikariDataSource) new DataSourceProvider(settings, healthChecks, metrics).get();
         Connection connection = dataSource.getConnection()) {
      assertEquals(CurrentDatabaseEngine.DatabaseEngine.postgresql, CurrentDatabaseEngine.current);
      // The recorded version is expected to be exactly what the server reports as server_version.
      assertEquals(query(connection, "SHOW server_version"), CurrentDatabaseEngine.version);

      assertEquals(5000, dataSource.getConnectionTimeout());
      assertEquals(5000, dataSource.getValidationTimeout());
      assertEquals(600000, dataSource.getIdleTimeout());
      assertEquals(1800000, dataSource.getMaxLifetime());
      assertEquals(4, dataSource.getMaximumPoolSize());
      // Settings gives -1 for minimum idle, and the pool is expected to hold 4, its maximum size.
      assertEquals(4, dataSource.getMinimumIdle());
      // TRANSACTION_READ_COMMITTED from the settings shows up on the server as "read committed".
      assertEquals("read committed", query(connection, "SHOW transaction_isolation"));

      String pool = dataSource.getPoolName();
      assertTrue(metrics.getTimers().containsKey(pool + ".pool.Wait"), metrics.getNames().toString());
      Map<String, HealthCheck.Result> results = healthChecks.runHealthChecks();
      // Exactly two checks are expected, connectivity and the 99th percentile one, and every check
      // must be healthy.
      assertEquals(2, results.size(), results.toString());
      assertTrue(results.containsKey(pool + ".pool.ConnectivityCheck"), results.toString());
      assertTrue(results.containsKey(pool + ".pool.Connection99Percent"), results.toString());
      results.values().forEach(result -> assertTrue(result.isHealthy(), result.toString()));
    }

    // Only this field changes, so a second pool shows that a positive minimum idle reaches the
    // pool unchanged.
    settings.minimumIdle = 1;
    try (HikariDataSource dataSource = (HikariDataSource) new DataSourceProvider(settings, new HealthCheckRegistry(), new MetricRegistry()).get()) {
      assertEquals(1, dataSource.getMinimumIdle());
    }
  }
}
