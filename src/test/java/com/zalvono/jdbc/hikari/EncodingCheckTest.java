/*
 * Sets a local MySQL server's global encoding to latin1 and checks the provider's UTF-8 check.
 * With enforcement off, a pool starts and connects on each of two attempts. With enforcement on,
 * the start fails with a ProvisionException naming both server variables, leaves the server's
 * connection count as it was, and a further attempt returns null. The original charset and
 * collation are read first and restored in finally.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.ProvisionException;
import com.zalvono.example.Example;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The encoding check keeps static state, so this class runs in a JVM of its own (surefire's reuseForks=false).
 */
class EncodingCheckTest {
  private static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

  /**
   * Each call builds a provider with fresh registries, so only the settings and the encoding
   * check's own state differ between calls.
   */
  private static DataSource get(Example.Settings settings) {
    return new DataSourceProvider(settings, new HealthCheckRegistry(), new MetricRegistry()).get();
  }

  private static void setServerEncoding(Connection admin, String charset, String collation) throws SQLException {
    // SET GLOBAL changes what later sessions see, so pools created afterwards report latin1.
    try (PreparedStatement statement = admin.prepareStatement("SET GLOBAL character_set_server = ?, collation_server = ?")) {
      statement.setString(1, charset);
      statement.setString(2, collation);
      statement.execute();
    }
  }

  @Test
  void latin1ServerIsLoggedOrRefused() throws SQLException {
    try (Connection admin = DriverManager.getConnection(URL, "root", "")) {
      String charset = DataSourceProviderTest.query(admin, "SELECT @@GLOBAL.character_set_server");
      String collation = DataSourceProviderTest.query(admin, "SELECT @@GLOBAL.collation_server");
      // The PROCESSLIST count measures open server connections before and after the refused start.
      String connections = "SELECT COUNT(*) FROM information_schema.PROCESSLIST";
      setServerEncoding(admin, "latin1", "latin1_swedish_ci");
      try {
        Example.Settings settings = new Example.Settings(URL, "root", "");
        settings.enforceUTF8 = false;
        // Two starts show that with enforcement off a latin1 server starts a pool each time, not
        // just the first.
        for (int i = 0; i < 2; i++) {
          try (HikariDataSource dataSource = (HikariDataSource) get(settings); Connection connection = dataSource.getConnection()) {
            assertEquals("latin1", DataSourceProviderTest.query(connection, "SELECT @@character_set_server"));
          }
        }

        settings.enforceUTF8 = true;
        String before = DataSourceProviderTest.query(admin, connections);
        ProvisionException e = assertThrows(ProvisionException.class, () -> get(settings));
        assertTrue(e.getMessage().contains("[character_set_server]") && e.getMessage().contains("[collation_server]"), e.getMessage());
        // Equal counts show that the refused start left no connections open.
        assertEquals(before, DataSourceProviderTest.query(admin, connections));
        assertNull(get(settings));
      } finally {
        setServerEncoding(admin, charset, collation);
      }
    }
  }
}
