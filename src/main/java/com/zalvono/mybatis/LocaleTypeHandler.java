package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatis type handler to map {@link Locale} to/from the underlying
 * JDBC string format.
 *
 */
public class LocaleTypeHandler extends BaseTypeHandler<Locale> {
  @Override
  public Locale getNullableResult(ResultSet rs, String columnName) throws SQLException {
    String value = rs.getString(columnName);
    return value == null ? null : Locale.forLanguageTag(value);
  }

  @Override
  public Locale getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    String value = rs.getString(columnIndex);
    return value == null ? null : Locale.forLanguageTag(value);
  }

  @Override
  public Locale getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    String value = cs.getString(columnIndex);
    return value == null ? null : Locale.forLanguageTag(value);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Locale parameter, JdbcType jdbcType) throws SQLException {
    // The language tag is the form that forLanguageTag reads back to an equal Locale.
    ps.setString(i, parameter.toLanguageTag());
  }
}
