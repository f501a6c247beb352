/*
 * Runs the library end to end against a live database. Settings supplies fixed pool values plus
 * the URL, user and password from the arguments, and Module binds those settings, the
 * DataSourceProvider and ItemMapper into Guice. main gets the DataSource from the injector,
 * creates a table whose UUID column type depends on the engine, upserts two rows and renames one,
 * prints every row through the mapper, and counts rows with a built WHERE clause. The pool is
 * closed in finally whether or not a step fails.
 */
package com.zalvono.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zalvono.jdbc.Upsert;
import com.zalvono.jdbc.hikari.DataSourceCloser;
import com.zalvono.jdbc.hikari.DataSourceProvider;
import com.zalvono.mybatis.guice.ZalvonoMyBatisModule;
import com.zalvono.sql.SelectBuilder;
import com.zalvono.sql.WhereBuilder;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Select;

/**
 * An application's use of the library: its configuration, its module and mapper, an upsert and a count.
 * <p>
 * Arguments: JDBC URL (PostgreSQL by default, or a jdbc:mysql URL), user and password.
 *
 */
public class Example {
  /**
   * The application's configuration, as plain values.
   */
  public static class Settings implements ZalvonoConfiguration {
    public String url;

    public String username;

    public String password;

    public boolean enforceUTF8 = true;

    /**
     * Defaults to the JVM temp directory; MySQLHelperTest points it at a temporary folder instead,
     * so the connector fetch writes there.
     */
    public Path home = Path.of(System.getProperty("java.io.tmpdir"));

    /**
     * -1 asks for the pool's default minimum idle; DataSourceProviderTest expects that to come out
     * as 4, the maximum pool size, and sets this field to 1 to check that a value is passed
     * through.
     */
    public int minimumIdle = -1;

    public Settings(String url, String username, String password) {
      this.url = url;
      this.username = username;
      this.password = password;
    }

    /**
     * DataSourceProviderTest reads these fixed values back from the pool, and it also expects the
     * validation timeout to equal this 5000.
     */
    public long databaseConnectionTimeout() { return 5000; }

    public long databaseConnectionIdleTimeout() { return 600000; }

    public long databaseConnectionMaxLifetime() { return 1800000; }

    public int databaseMaximumPoolSize() { return 4; }

    public String databaseTransactionIsolation() { return "TRANSACTION_READ_COMMITTED"; }

    public int databaseConnectionMinimumIdle() { return minimumIdle; }

    /**
     * The 99th percentile threshold is a string; with it the pool gets a second health check next
     * to the connectivity check.
     */
    public String databaseHealthCheckMilliseconds() { return "1000"; }

    public String databaseURL() { return url; }

    public String databaseUsername() { return username; }

    public String databasePassword() { return password; }

    public boolean databaseMySQLEnforceUTF8() { return enforceUTF8; }

    public Path homeDirectory() { return home; }

    public String databaseMySQLConnectorVersion() { return "9.5.0"; }
  }

  /**
   * One row of the example table.
   */
  public static class Item {
    public long id;

    public String name;

    public UUID ref;

    public ZonedDateTime createdAt;

    @Override
    public String toString() {
      return id + " " + name + " " + ref + " " + createdAt;
    }
  }

  /**
   * The application's mapper.
   */
  public interface ItemMapper {
    @Select("SELECT id, name, ref, created_at FROM example_items ORDER BY id")
    List<Item> all();
  }

  /**
   * The application's module: its configuration, the DataSource provider and its mapper.
   */
  public static class Module extends ZalvonoMyBatisModule {
    private final Settings settings;

    public Module(Settings settings) {
      this.settings = settings;
    }

    /**
     * DataSourceProvider takes the configuration in its constructor, as the tests show, so binding
     * this instance gives Guice the settings to build the pool with.
     */
    @Override
    protected void installDataSourceProvider() {
      bind(ZalvonoConfiguration.class).toInstance(settings);
      bindDataSourceProviderType(DataSourceProvider.class);
    }

    @Override
    protected void initialize() {
      // Calling super.initialize() first keeps the base module's own setup before ItemMapper is
      // added.
      super.initialize();
      addMapperClass(ItemMapper.class);
    }
  }

  public static void main(String[] args) throws Exception {
    // Missing arguments fall back to a local PostgreSQL database, user postgres and an empty
    // password.
    Settings settings = new Settings(args.length > 0 ? args[0] : "jdbc:postgresql://127.0.0.1:5432/test",
        args.length > 1 ? args[1] : "postgres", args.length > 2 ? args[2] : "");
    Injector injector = Guice.createInjector(new Module(settings));

    DataSource dataSource = injector.getInstance(DataSource.class);
    // A fixed UTC midnight; rows get created_at one and two days later, so the count below
    // includes both.
    ZonedDateTime since = ZonedDateTime.of(2026, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      // CurrentDatabaseEngine.current was set when the DataSource was built above, so the column
      // matches how UUIDs are bound: BINARY(16) for the 16 bytes used on MySQL, native UUID on
      // PostgreSQL.
      String uuidType = CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql ? "BINARY(16)" : "UUID";
      statement.execute("CREATE TABLE IF NOT EXISTS example_items (id BIGINT PRIMARY KEY, name VARCHAR(100), ref "
          + uuidType + ", created_at BIGINT)");
      // Ids 1 and 2. The name-based UUID from one byte gives the same ref on each run, and
      // onlyInsert values apply only when the row is new, so a rerun keeps ref and created_at.
      for (long id = 1; id <= 2; id++) {
        new Upsert("example_items").set("name", "item " + id).where("id", id)
            .onlyInsert("ref", UUID.nameUUIDFromBytes(new byte[]{(byte) id})).onlyInsert("created_at", since.plusDays(id))
            .go(connection);
      }
      // The row exists, so only name is updated and ref and created_at keep their inserted values.
      new Upsert("example_items").set("name", "item 1, renamed").where("id", 1L).go(connection);

      injector.getInstance(ItemMapper.class).all().forEach(System.out::println);

      // created_at is stored as epoch milliseconds, and since is passed as a ZonedDateTime
      // argument.
      WhereBuilder where = new WhereBuilder().append("created_at >= ?", since);
      // String concatenation uses the builder's string form, so the clause text follows the table
      // name in the count query.
      try (PreparedStatement count = connection.prepareStatement(new SelectBuilder().from("example_items" + where).buildCount())) {
        Object[] whereArgs = where.getArgs();
        // Arguments go in placeholder order, from index 1.
        for (int i = 0; i < whereArgs.length; i++) {
          count.setObject(i + 1, whereArgs[i]);
        }
        ResultSet resultSet = count.executeQuery();
        // A count query yields exactly one row, so next() is called once without checking its
        // result.
        resultSet.next();
        System.out.println("count since " + since + ": " + resultSet.getLong(1));
      }
    } finally {
      // The cast matches what DataSourceProvider returns, as the tests cast the same way.
      new DataSourceCloser((HikariDataSource) dataSource).close();
    }
  }
}
