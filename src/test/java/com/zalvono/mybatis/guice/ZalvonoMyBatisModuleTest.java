/*
 * Runs the Guice MyBatis module end to end against local PostgreSQL and MySQL. A subclass of
 * Example.Module adds a JSON handler for List and RowMapper, the handled table is recreated with
 * an engine-specific UUID column, and rows holding each mapped type are written and read back
 * through the mapper. The tests check the session configuration the module builds, the database id
 * picked from the URL, null columns, a malformed URL read back as null, bad JSON failing with an
 * SQLException in its cause chain, and UUIDs kept as 16 raw bytes on MySQL.
 */
package com.zalvono.mybatis.guice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zalvono.example.Example;
import com.zalvono.mybatis.BaseJSONTypeHandler;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZalvonoMyBatisModuleTest {
  /**
   * The application's JSON column type.
   */
  @SuppressWarnings("rawtypes")
  public static class TagsTypeHandler extends BaseJSONTypeHandler<List> {
    public TagsTypeHandler() {
      super(new ObjectMapper(), List.class);
    }
  }

  public static class Row {
    public long id;

    public ZonedDateTime happenedAt;

    public Locale locale;

    public LocalDate day;

    public UUID ref;

    public URL link;

    public List<String> tags;

    /**
     * The link is compared as text because URL.equals can do host lookups; the other fields
     * compare by their own equals.
     */
    Object[] values() {
      return new Object[]{id, happenedAt, locale, day, ref, link == null ? null : link.toString(), tags};
    }
  }

  public interface RowMapper {
    @Insert("INSERT INTO handled (id, happened_at, locale, day, ref, link, tags) "
        + "VALUES (#{id}, #{happenedAt}, #{locale}, #{day}, #{ref}, #{link}, #{tags})")
    void insert(Row row);

    @Select("SELECT * FROM handled WHERE id = #{id}")
    Row get(long id);
  }

  /**
   * uuidType is the column type for the engine: UUID on PostgreSQL, BINARY(16) on MySQL.
   */
  private static Injector injector(String url, String user, String uuidType) throws SQLException {
    Injector injector = Guice.createInjector(new Example.Module(new Example.Settings(url, user, "")) {
      @Override
      protected void initialize() {
        super.initialize();
        // super.initialize() runs first so the base setup and Example's ItemMapper stay, then the
        // List handler and RowMapper are added.
        handleType(List.class).with(TagsTypeHandler.class);
        addMapperClass(RowMapper.class);
      }
    });
    // Getting the DataSource builds the pool, and the table is recreated through it so each run
    // starts empty.
    try (Connection connection = injector.getInstance(DataSource.class).getConnection();
         Statement statement = connection.createStatement()) {
      statement.execute("DROP TABLE IF EXISTS handled");
      statement.execute("CREATE TABLE handled (id BIGINT PRIMARY KEY, happened_at BIGINT, locale VARCHAR(20), "
          + "day VARCHAR(10), ref " + uuidType + ", link VARCHAR(100), tags TEXT)");
    }
    return injector;
  }

  private static Row row(long id) throws Exception {
    Row row = new Row();
    row.id = id;
    // 10,000,000 nanoseconds is exactly 10 ms, so storing epoch milliseconds in the BIGINT column
    // keeps the value equal.
    row.happenedAt = ZonedDateTime.of(2026, 5, 6, 7, 8, 9, 10_000_000, ZoneOffset.UTC);
    // CANADA_FRENCH round-trips through its language tag fr-CA.
    row.locale = Locale.CANADA_FRENCH;
    // The date is held in VARCHAR(10), which fits an ISO date's ten characters.
    row.day = LocalDate.of(2026, 2, 28);
    row.ref = UUID.randomUUID();
    row.link = new URL("https://example.test/a?b=c");
    row.tags = List.of("red", "blue");
    return row;
  }

  @Test
  void postgreSQLMapperThroughTheModule() throws Exception {
    Injector injector = injector("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "UUID");
    Configuration configuration = injector.getInstance(SqlSessionFactory.class).getConfiguration();
    // The checks expect a development environment with JDBC transactions, underscore-to-camel
    // mapping (which maps happened_at to happenedAt) and a statement-scoped local cache.
    assertEquals("development", configuration.getEnvironment().getId());
    assertInstanceOf(JdbcTransactionFactory.class, configuration.getEnvironment().getTransactionFactory());
    assertEquals(true, configuration.isMapUnderscoreToCamelCase());
    assertEquals(LocalCacheScope.STATEMENT, configuration.getLocalCacheScope());
    // The database id is chosen from the URL, here postgresql.
    assertEquals("postgresql", configuration.getDatabaseId());

    RowMapper mapper = injector.getInstance(RowMapper.class);
    Row row = row(1);
    mapper.insert(row);
    assertArrayEquals(row.values(), mapper.get(1).values());

    // Every field but id stays null, which exercises each handler's null path on write and read.
    Row empty = new Row();
    empty.id = 2;
    mapper.insert(empty);
    assertArrayEquals(empty.values(), mapper.get(2).values());

    try (Connection connection = injector.getInstance(DataSource.class).getConnection();
         Statement statement = connection.createStatement()) {
      // Raw SQL bypasses the handlers to store a link that is not a URL and tags that are not
      // JSON.
      statement.execute("INSERT INTO handled (id, link) VALUES (3, 'not a url')");
      statement.execute("INSERT INTO handled (id, tags) VALUES (4, 'not json')");
    }
    // An unparseable link comes back as null, not as an error.
    assertNull(mapper.get(3).link);
    Throwable cause = assertThrows(PersistenceException.class, () -> mapper.get(4));
    // The SQLException sits somewhere in the PersistenceException's cause chain, so the loop walks
    // down until it finds one or runs out.
    while (cause != null && !(cause instanceof SQLException)) {
      cause = cause.getCause();
    }
    assertInstanceOf(SQLException.class, cause);
  }

  @Test
  void mySQLStoresUUIDsAsBytes() throws Exception {
    Injector injector = injector("jdbc:mysql://127.0.0.1:3306/test", "root", "BINARY(16)");
    assertEquals("mysql", injector.getInstance(SqlSessionFactory.class).getConfiguration().getDatabaseId());

    RowMapper mapper = injector.getInstance(RowMapper.class);
    Row row = row(1);
    mapper.insert(row);
    assertArrayEquals(row.values(), mapper.get(1).values());
    try (Connection connection = injector.getInstance(DataSource.class).getConnection();
         ResultSet resultSet = connection.createStatement().executeQuery("SELECT HEX(ref) FROM handled")) {
      resultSet.next();
      // HEX returns upper-case digits; equality with the UUID's hyphen-free text shows the 16
      // bytes are stored in the UUID's own order.
      assertEquals(row.ref.toString().replace("-", ""), resultSet.getString(1).toLowerCase());
    }
  }
}
