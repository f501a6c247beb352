/*
 * Checks the helper classes behind the SQL builders: SQLValidations filtering of identifiers and
 * ORDER BY text, DbTools splitting of scripts into statements, UUIDTools conversion between UUIDs
 * and bytes, and HSQLTools connections to in-memory databases by name. Some UUID conversions
 * depend on the static CurrentDatabaseEngine.current, which the test sets before each
 * engine-specific check.
 */
package com.zalvono.sql;

import com.zalvono.jdbc.CurrentDatabaseEngine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqlTextToolsTest {
  @Test
  void validations() {
    // Without the space flag, letters, digits, '.', '_' and '%' pass, but a space makes the
    // default come back.
    assertEquals("user.name_1%", SQLValidations.validateAlphaNumeric("user.name_1%", "d", false));
    assertEquals("d", SQLValidations.validateAlphaNumeric("ann smith", "d", false));
    assertEquals("ann smith", SQLValidations.validateAlphaNumeric("ann smith", "d", true));
    // Even with spaces allowed, quotes and ';' fall back to the default, as does an empty string.
    assertEquals("d", SQLValidations.validateAlphaNumeric("x'; DROP TABLE users", "d", true));
    assertEquals("d", SQLValidations.validateAlphaNumeric("", "d", true));

    // Only a single column followed by a direction passes; a bare column, a list or empty text
    // gives the default.
    assertEquals("user.name desc", SQLValidations.validateOrderBy("user.name desc", "id asc"));
    assertEquals("id asc", SQLValidations.validateOrderBy("name", "id asc"));
    assertEquals("id asc", SQLValidations.validateOrderBy("name asc, id", "id asc"));
    assertEquals("id asc", SQLValidations.validateOrderBy("", "id asc"));
  }

  @Test
  void statementParserSplitsOutsideQuotes() {
    // Splits on ';' only outside quotes, treating '' and \' as quotes inside a string; each
    // statement keeps its ';', leading whitespace goes, and "trailing" without ';' is dropped.
    assertEquals(List.of("CREATE TABLE t (a VARCHAR(9));", "INSERT INTO t VALUES ('a;b');",
            "INSERT INTO t VALUES ('it''s;');", "INSERT INTO t VALUES ('x\\';y');"),
        DbTools.sqlStatementParser("CREATE TABLE t (a VARCHAR(9));\n INSERT INTO t VALUES ('a;b');"
            + "INSERT INTO t VALUES ('it''s;'); INSERT INTO t VALUES ('x\\';y');\n trailing"));
  }

  @Test
  void uuidBytes() {
    UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
    byte[] bytes = UUIDTools.toByteArray(uuid);
    // Bytes follow the UUID's hex digits in order, high half first.
    assertArrayEquals(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
        (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, bytes);
    assertEquals(uuid, UUIDTools.fromByteArray(bytes));
    assertEquals(uuid, UUIDTools.convert((Object) bytes));
    // A UUID passed as Object comes back as the same instance.
    assertSame(uuid, UUIDTools.convert((Object) uuid));

    // convert(UUID) depends on the engine: PostgreSQL keeps the UUID, MySQL gives its bytes, null
    // stays null.
    CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.postgresql;
    assertSame(uuid, UUIDTools.convert(uuid));
    CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.mysql;
    assertArrayEquals(bytes, (byte[]) UUIDTools.convert(uuid));
    assertEquals(null, UUIDTools.convert((UUID) null));
  }

  @Test
  void hsqlDatabasesByName() throws SQLException {
    // The same name reaches the same database, so "again" sees the row; "two" has no such table
    // and the query throws.
    try (Connection first = HSQLTools.getConnection("one"); Connection again = HSQLTools.getConnection("one");
         Connection other = HSQLTools.getConnection("two")) {
      first.createStatement().execute("CREATE TABLE shared (a INT)");
      first.createStatement().execute("INSERT INTO shared VALUES (7)");
      ResultSet resultSet = again.createStatement().executeQuery("SELECT a FROM shared");
      resultSet.next();
      assertEquals(7, resultSet.getInt(1));
      assertThrows(SQLException.class, () -> other.createStatement().executeQuery("SELECT a FROM shared"));
    }
  }
}
