/*
 * Tests Upsert against an HSQL connection whose users table is recreated before each test. The
 * first go on a key inserts every column; a later go updates only the set columns and leaves
 * onlyInsert columns alone. A reused instance is reset between runs, a failure wraps its
 * SQLException, and UUID and ZonedDateTime values are stored in the forms the MyBatis type
 * handlers read back.
 */
package com.zalvono.jdbc;

import com.zalvono.mybatis.UUIDTypeHandler;
import com.zalvono.mybatis.ZonedDateTimeTypeHandler;
import com.zalvono.sql.HSQLTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UpsertTest {
  private Connection connection;

  @BeforeEach
  void setUp() throws SQLException {
    // Dropping and recreating the table gives each test an empty users table on the named
    // database.
    connection = HSQLTools.getConnection("upsert");
    try (Statement statement = connection.createStatement()) {
      statement.execute("DROP TABLE IF EXISTS users");
      statement.execute("CREATE TABLE users (id BIGINT PRIMARY KEY, name VARCHAR(50), archived BOOLEAN)");
    }
  }

  /**
   * Formats the row as "name archived", or returns null when no row has that id.
   */
  private String row(long id) throws SQLException {
    try (Statement statement = connection.createStatement();
         ResultSet resultSet = statement.executeQuery("SELECT name, archived FROM users WHERE id = " + id)) {
      return resultSet.next() ? resultSet.getString(1) + " " + resultSet.getBoolean(2) : null;
    }
  }

  @Test
  void insertsThenUpdatesLeavingInsertOnlyColumns() throws SQLException {
    // Both calls report one row: the first inserts it, the second updates it. The second call's
    // archived=false is not applied, so the row reads "bob true".
    assertEquals(1, new Upsert("users").set("name", "ann").where("id", 1L).onlyInsert("archived", true).go(connection));
    assertEquals("ann true", row(1));

    assertEquals(1, new Upsert("users").set("name", "bob").where("id", 1L).onlyInsert("archived", false).go(connection));
    assertEquals("bob true", row(1));
  }

  @Test
  void runsAgainAfterReset() throws SQLException {
    Upsert upsert = new Upsert("users").set("name", "ann").where("id", 1L).onlyInsert("archived", false);
    upsert.go(connection);
    // Changes the insert-only column outside the upsert, so the next run can show that the update
    // leaves it alone.
    connection.createStatement().execute("UPDATE users SET archived = TRUE");

    // reset comes before reuse; afterwards the update still sets only name, keyed by id, as the
    // SQL check below expects.
    upsert.reset();
    assertEquals(1, upsert.go(connection));
    assertEquals("ann true", row(1));
    assertEquals("UPDATE users SET name = ? WHERE id = ?", upsert.prepareUpdate());

    // With the row gone the same instance inserts again, each column once.
    connection.createStatement().execute("DELETE FROM users");
    upsert.reset();
    assertEquals(1, upsert.go(connection));
    assertEquals("ann false", row(1));
  }

  @Test
  void failureIsUpsertException() {
    Upsert.UpsertException e = assertThrows(Upsert.UpsertException.class,
        () -> new Upsert("missing").set("name", "ann").where("id", 1L).go(connection));
    // The table does not exist, so the update step fails first and its message and SQLException
    // cause are expected.
    assertEquals("Failure on Upsert Update", e.getMessage());
    assertInstanceOf(SQLException.class, e.getCause());
  }

  @Test
  void storesDateTimesAndUUIDsForTheTypeHandlers() throws SQLException {
    // With the engine set to mysql, Upsert converts the UUID to 16 bytes to fit BINARY(16); the
    // static field stays set for the rest of this JVM.
    CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.mysql;
    connection.createStatement().execute("CREATE TABLE events (id BIGINT PRIMARY KEY, happened BIGINT, ref BINARY(16))");
    // 8,000,000 nanoseconds is exactly 8 ms, so the epoch-millisecond round trip loses nothing and
    // the equality can hold.
    ZonedDateTime at = ZonedDateTime.of(2026, 3, 4, 5, 6, 7, 8_000_000, ZoneOffset.UTC);
    UUID ref = UUID.randomUUID();
    new Upsert("events").set("happened", at).set("ref", ref).where("id", 1L).go(connection);

    try (ResultSet resultSet = connection.createStatement().executeQuery("SELECT happened, ref FROM events")) {
      resultSet.next();
      assertEquals(at, new ZonedDateTimeTypeHandler().getNullableResult(resultSet, "happened"));
      assertEquals(ref, new UUIDTypeHandler().getNullableResult(resultSet, "ref"));
    } finally {
      // Dropped in finally because setUp recreates only users.
      connection.createStatement().execute("DROP TABLE events");
    }
  }
}
