package com.zalvono.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Helpers for reading values from JDBC result sets.
 *
 */
public class JDBCTools {
  /**
   * Reads a column stored as epoch milliseconds as a ZonedDateTime in UTC.
   *
   * @param resultSet  the result set positioned on a row.
   * @param columnName the column label.
   * @return the instant in UTC, or null for SQL NULL.
   * @throws JDBCException wrapping the SQLException of the read.
   */
  public static ZonedDateTime getInstant(ResultSet resultSet, String columnName) {
    try {
      return toInstant(resultSet.getLong(columnName), resultSet);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  /**
   * Reads a column stored as epoch milliseconds as a ZonedDateTime in UTC.
   *
   * @param resultSet   the result set positioned on a row.
   * @param columnIndex the column index, from 1.
   * @return the instant in UTC, or null for SQL NULL.
   * @throws JDBCException wrapping the SQLException of the read.
   */
  public static ZonedDateTime getInstant(ResultSet resultSet, int columnIndex) {
    try {
      return toInstant(resultSet.getLong(columnIndex), resultSet);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  private static ZonedDateTime toInstant(long time, ResultSet resultSet) throws SQLException {
    // getLong returns 0 for SQL NULL, so wasNull() tells NULL apart from the epoch instant.
    if (resultSet.wasNull()) {
      return null;
    }

    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
  }
}
