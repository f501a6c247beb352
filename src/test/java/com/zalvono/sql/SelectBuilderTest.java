/*
 * Tests SelectBuilder and WhereBuilder by comparing the SQL text they build with expected strings
 * and then running that SQL against an HSQL database opened by name through HSQLTools. Before each
 * test, setUp recreates a small users table. The run helper binds the builder's arguments and
 * returns the first column of each result row, so both page queries and count queries can be
 * checked the same way.
 */
package com.zalvono.sql;

import com.zalvono.jdbc.CurrentDatabaseEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SelectBuilderTest {
  private Connection connection;

  @BeforeEach
  void setUp() throws SQLException {
    connection = HSQLTools.getConnection("select");
    try (Statement statement = connection.createStatement()) {
      statement.execute("DROP TABLE IF EXISTS users");
      statement.execute("CREATE TABLE users (id INT, name VARCHAR(20), created BIGINT)");
      // Four rows: ids 1 to 4, created 100 to 400, names ordered ann < bob < cy < dee.
      statement.execute("INSERT INTO users VALUES (1, 'ann', 100), (2, 'bob', 200), (3, 'cy', 300), (4, 'dee', 400)");
    }
  }

  private List<String> run(String sql, Object... args) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        // JDBC parameter indexes start at 1, so argument i binds to placeholder i + 1.
        statement.setObject(i + 1, args[i]);
      }
      List<String> rows = new ArrayList<>();
      ResultSet resultSet = statement.executeQuery();
      while (resultSet.next()) {
        // Only column 1 is read: the id for SELECT *, or the total for COUNT(*), both returned as
        // strings.
        rows.add(resultSet.getString(1));
      }
      return rows;
    }
  }

  @Test
  void pageAndCountWithWhereBuilder() throws SQLException {
    // The assertions below show the null-valued condition is dropped and the ZonedDateTime becomes
    // epoch millis (100L).
    WhereBuilder where = new WhereBuilder()
        .append("created > ?", ZonedDateTime.ofInstant(Instant.ofEpochMilli(100), ZoneOffset.UTC))
        .append("name = ?", null)
        .append("id < ?", 4);
    assertEquals(" WHERE created > ? AND id < ?", where.toString());
    assertArrayEquals(new Object[]{100L, 4}, where.getArgs());

    // The where text starts with " WHERE", so it is appended straight onto the table name passed
    // to from.
    SelectBuilder select = new SelectBuilder().from("users" + where).orderBy("name desc").limit("1").offset("1");
    assertEquals("SELECT * FROM users WHERE created > ? AND id < ? ORDER BY name desc LIMIT 1 OFFSET 1", select.build());
    // created > 100 and id < 4 match ids 2 and 3; name desc orders cy(3) before bob(2); OFFSET 1
    // LIMIT 1 leaves id 2.
    assertEquals(List.of("2"), run(select.build(), where.getArgs()));
    // buildCount keeps the WHERE part but drops ORDER BY, LIMIT and OFFSET, so both matching rows
    // give a count of 2.
    assertEquals("SELECT COUNT(*) FROM users WHERE created > ? AND id < ?", select.buildCount());
    assertEquals(List.of("2"), run(select.buildCount(), where.getArgs()));
  }

  @Test
  void clausesJoinInCallOrderAndNullChecksSkip() throws SQLException {
    SelectBuilder select = new SelectBuilder().from("users")
        .andWhere("id = 1")
        .orWhere("id = 2")
        .andWhere("name = 'bob'")
        .andWhereIfNotNull("id = 3", null)
        .orWhereIfNotNull("id = 4", "yes")
        .orWhereIfNotNull("id = 5", null)
        .orderByIfNotNull("name asc", null);
    // Clauses join in call order without parentheses, so AND binds first: id = 1 OR (id = 2 AND
    // name = 'bob') OR id = 4 matches three rows.
    assertEquals("SELECT * FROM users WHERE id = 1 OR id = 2 AND name = 'bob' OR id = 4", select.build());
    assertEquals(3, run(select.build()).size());

    select.orderByIfNotNull("name desc", "yes");
    // name desc gives dee(4), bob(2), ann(1).
    assertEquals(List.of("4", "2", "1"), run(select.build()));
    assertEquals(List.of("3"), run(select.buildCount()));
  }

  @Test
  void whereBuilderTurnsUUIDsIntoBytesOnMySQLOnly() {
    UUID uuid = UUID.randomUUID();
    // Before the engine is set to MySQL, the UUID argument is returned as the same value.
    assertEquals(uuid, new WhereBuilder().append("ref = ?", uuid).getArgs()[0]);

    CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.mysql;
    // With MySQL as the current engine, the argument becomes the 16-byte form from UUIDTools.
    assertArrayEquals(UUIDTools.toByteArray(uuid), (byte[]) new WhereBuilder().append("ref = ?", uuid).getArgs()[0]);
  }
}
