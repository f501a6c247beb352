/*
 * Maps LocalDate to a text column: writes store the ISO-8601 form yyyy-MM-dd from toString, and
 * reads parse it back with LocalDate.parse, giving null for SQL NULL.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatis type handler to map {@link LocalDate} to/from the underlying
 * JDBC string format.
 *
 */
public class LocalDateTypeHandler extends BaseTypeHandler<LocalDate> {
  @Override
  public LocalDate getNullableResult(ResultSet rs, String columnName) throws SQLException {
    String value = rs.getString(columnName);
    // Text in any other form, such as a value carrying a time part, makes LocalDate.parse throw
    // DateTimeParseException instead of an SQLException.
    return value == null ? null : LocalDate.parse(value);
  }

  @Override
  public LocalDate getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    String value = rs.getString(columnIndex);
    return value == null ? null : LocalDate.parse(value);
  }

  @Override
  public LocalDate getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    String value = cs.getString(columnIndex);
    return value == null ? null : LocalDate.parse(value);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, LocalDate parameter, JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toString());
  }
}
