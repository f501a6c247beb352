/*
 * Builds the pooled DataSource that Guice injects: get() fills a HikariConfig with driver and
 * credentials, metrics and pool limits, opens the pool, checks the MySQL character set, then
 * records the server version. configureConnection runs first because it sets the static
 * CurrentDatabaseEngine.current that the later steps read. The validation state and logging flag
 * are static, so one failure affects every later get() in the JVM.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zalvono.mysql.MySQLHelper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceProvider implements Provider<DataSource> {

  private static final Logger logger = LoggerFactory.getLogger(DataSourceProvider.class);

  /**
   * Stays Unknown while no check has completed; a passing check stores Ok, and a failing one
   * stores Failed only under enforcement. With enforcement off it remains Unknown, so each get()
   * repeats the check and its log message.
   */
  private enum EncodingValidationState {
    Unknown,
    Failed,
    Ok
  }

  /**
   * Only the first failing get() logs; later failures are still thrown.
   */
  private static volatile boolean errorLogged = false;

  private static EncodingValidationState validationState = EncodingValidationState.Unknown;

  private final ZalvonoConfiguration configuration;

  private final HealthCheckRegistry healthCheckRegistry;

  private final MetricRegistry metricRegistry;

  @Inject
  public DataSourceProvider(ZalvonoConfiguration configuration,
                            HealthCheckRegistry healthCheckRegistry,
                            MetricRegistry metricRegistry) {
    this.configuration = configuration;
    this.healthCheckRegistry = healthCheckRegistry;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public DataSource get() {
    // Failed is recorded only when the encoding check found errors with enforcement on. From then
    // on every call returns null without building a pool.
    if (validationState == EncodingValidationState.Failed) {
      return null;
    }

    HikariConfig hikariConfig = new HikariConfig();
    configureConnection(hikariConfig);
    configureMetrics(hikariConfig);
    configureHikari(hikariConfig);

    try {
      final HikariDataSource hikariDataSource = new HikariDataSource(hikariConfig);
      if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
        validateCharacterEncoding(hikariDataSource);
      }
      setDbEngineVersion(hikariDataSource);

      return hikariDataSource;
    } catch (Exception e) {
      // Runtime failures from opening the pool or from the encoding check, including its
      // ProvisionException, arrive here and are always rethrown unchanged. When a cause exists,
      // only the cause is logged.
      if (!errorLogged) {
        if (e.getCause() != null) {
          logger.error("Error caught initializing hikari. Cause: ", e.getCause());
        } else {
          logger.error("Error caught initializing hikari", e);
        }
        errorLogged = true;
      }

      throw e;
    }
  }

  protected void configureHikari(HikariConfig hikariConfig) {
    hikariConfig.setConnectionTimeout(configuration.databaseConnectionTimeout());
    hikariConfig.setIdleTimeout(configuration.databaseConnectionIdleTimeout());
    hikariConfig.setMaxLifetime(configuration.databaseConnectionMaxLifetime());
    hikariConfig.setMaximumPoolSize(configuration.databaseMaximumPoolSize());
    hikariConfig.setTransactionIsolation(configuration.databaseTransactionIsolation());
    // A configured connection timeout of 30000 ms also caps each connection liveness check at
    // 30000 ms.
    hikariConfig.setValidationTimeout(hikariConfig.getConnectionTimeout());

    // -1 means unset, leaving Hikari's default minimum idle.
    if (configuration.databaseConnectionMinimumIdle() != -1) {
      hikariConfig.setMinimumIdle(configuration.databaseConnectionMinimumIdle());
    }
  }

  protected void configureMetrics(HikariConfig hikariConfig) {
    Properties healthCheckProperties = new Properties();
    // The health check treats this value as the expected 99th percentile time in milliseconds to
    // get a connection.
    healthCheckProperties.setProperty("expected99thPercentileMs", configuration.databaseHealthCheckMilliseconds());
    hikariConfig.setHealthCheckProperties(healthCheckProperties);
    hikariConfig.setMetricRegistry(metricRegistry);
    hikariConfig.setHealthCheckRegistry(healthCheckRegistry);
  }

  private void configureConnection(HikariConfig hikariConfig) {
    String url = configuration.databaseURL();
    // Only the URL prefix picks the engine: jdbc:mysql selects the MySQL driver after
    // MySQLHelper.downloadMySQLConnector runs, and any other URL gets the PostgreSQL driver.
    if (url.startsWith("jdbc:mysql")) {
      MySQLHelper.downloadMySQLConnector(configuration);
      hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
      CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.mysql;
      logger.info("Connecting to MySQL database at [{}]", url);
    } else {
      hikariConfig.setDriverClassName("org.postgresql.Driver");
      CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.postgresql;
      logger.info("Connecting to PostgreSQL database at [{}]", url);
    }

    hikariConfig.setJdbcUrl(url);
    hikariConfig.setUsername(configuration.databaseUsername());
    hikariConfig.setPassword(configuration.databasePassword());
  }

  /**
   * An SQLException here is only logged; the pool is still returned and
   * CurrentDatabaseEngine.version keeps its earlier value.
   */
  private void setDbEngineVersion(HikariDataSource hikariDataSource) {
    try (Connection connection = hikariDataSource.getConnection();
         Statement statement = connection.createStatement()) {
      // Both queries return one row holding the version text in column 1.
      String sql = CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql ? "SELECT VERSION()" : "SHOW server_version";

      ResultSet resultSet = statement.executeQuery(sql);
      resultSet.next();
      CurrentDatabaseEngine.version = resultSet.getString(1);
    } catch (SQLException e) {
      logger.error("Failed to get the DB Engine version.", e);
    }
  }

  private void validateCharacterEncoding(HikariDataSource hikariDataSource) {
    if (validationState != EncodingValidationState.Unknown) {
      return;
    }

    try (Connection connection = hikariDataSource.getConnection();
         Statement statement = connection.createStatement()) {
      List<String> errors = new ArrayList<>();
      // Both values must begin with utf8mb4, so a collation such as utf8mb4_unicode_ci passes
      // while utf8 or latin1 is recorded as an error.
      for (final String name : Arrays.asList("character_set_server", "collation_server")) {
        String query = String.format("SHOW VARIABLES LIKE '%s'", name);

        ResultSet resultSet = statement.executeQuery(query);
        // We expect only one row back for these queries
        resultSet.next();
        // Zero rows also fail here, since isLast is false on an empty result.
        if (!resultSet.isLast()) {
          throw new ProvisionException("Only a single row was expected from the query [" + query + "].");
        }

        String value = resultSet.getString("Value");
        if (value == null || !value.startsWith("utf8mb4")) {
          errors.add("Expected [" + name + "] to start with or be equal to [utf8mb4] but found [" + value + "]");
        }
      }

      if (errors.isEmpty()) {
        validationState = EncodingValidationState.Ok;
      } else {
        // Under enforcement, Failed is stored before the pool is closed, and a ProvisionException
        // listing every error propagates out of get().
        if (configuration.databaseMySQLEnforceUTF8()) {
          validationState = EncodingValidationState.Failed;
          try {
            new DataSourceCloser(hikariDataSource).close();
            throw new ProvisionException("\n" +
                "Enforcing utf8mb4 character encoding. Review the following messages:\n\n" +
                " Errors that caused startup to fail:\n  " + String.join("\n  ", errors) + "\n\n");
          } catch (IOException e) {
            // A failure to close the data source is ignored
          }
        } else {
          // Without enforcement the errors are only logged and the pool is returned.
          logger.info("\n" +
              "Enforcement disabled. Be advised that MySQL is not configured to fully support 4 byte UTF-8 encoding. Review the following messages:\n\n  " +
              String.join("\n  ", errors) + "\n");
        }
      }
    } catch (SQLException e) {
      // On an SQLException the pool is still returned and the state stays Unknown, so the next
      // get() checks again.
      logger.error("Failed to verify character set on client connection.", e);
    }
  }
}
