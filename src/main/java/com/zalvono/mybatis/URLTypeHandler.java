/*
 * Maps java.net.URL to a text column, writing toString() and reading the text back through the URL
 * constructor.
 */
package com.zalvono.mybatis;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Type handler to handle {@link URL}s under MyBatis. Values that are not
 * valid URLs are read as null instead of causing an exception.
 *
 */
public class URLTypeHandler extends BaseTypeHandler<URL> {

  @Override
  public URL getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    try {
      // A SQL NULL also ends in the catch, because the URL constructor rejects a null string as
      // malformed, so null columns read as null too.
      return new URL(rs.getString(columnName));
    } catch (MalformedURLException e) {
      // Text with no scheme, such as abc, reads back as null rather than failing the row.
      return null;
    }
  }

  @Override
  public URL getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    try {
      return new URL(rs.getString(columnIndex));
    } catch (MalformedURLException e) {
      return null;
    }
  }

  @Override
  public URL getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    try {
      return new URL(cs.getString(columnIndex));
    } catch (MalformedURLException e) {
      return null;
    }
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final URL parameter, final JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toString());
  }
}
