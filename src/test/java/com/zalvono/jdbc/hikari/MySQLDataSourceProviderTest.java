/*
 * Builds a pool against a local MySQL server with default Settings, where UTF-8 enforcement is on.
 * It checks that the provider records mysql and the server's VERSION() result, and that the server
 * reports utf8mb4, so the start had to pass the encoding check.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.zalvono.example.Example;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MySQLDataSourceProviderTest {
  @Test
  void mySQLPoolOnAUtf8mb4Server() throws SQLException {
    Example.Settings settings = new Example.Settings("jdbc:mysql://127.0.0.1:3306/test", "root", "");
    try (HikariDataSource dataSource = (HikariDataSource) new DataSourceProvider(settings, new HealthCheckRegistry(), new MetricRegistry()).get();
         Connection connection = dataSource.getConnection()) {
      assertEquals(CurrentDatabaseEngine.DatabaseEngine.mysql, CurrentDatabaseEngine.current);
      assertEquals(DataSourceProviderTest.query(connection, "SELECT VERSION()"), CurrentDatabaseEngine.version);
      assertEquals("utf8mb4", DataSourceProviderTest.query(connection, "SELECT @@character_set_server"));
    }
  }
}
