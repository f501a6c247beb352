/*
 * Maps ZonedDateTime to a numeric column of epoch milliseconds; writes keep only the instant, so
 * the zone is lost and values read through a CallableStatement come back in UTC.
 */
package com.zalvono.mybatis;

import com.zalvono.jdbc.JDBCException;
import com.zalvono.jdbc.JDBCTools;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatis type handler to map {@link ZonedDateTime} to/from the underlying
 * JDBC format.
 *
 */
public class ZonedDateTimeTypeHandler extends BaseTypeHandler<ZonedDateTime> {

  @Override
  public ZonedDateTime getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    try {
      return JDBCTools.getInstant(rs, columnName);
    } catch (JDBCException e) {
      throw (SQLException) e.getCause();
    }
  }

  @Override
  public ZonedDateTime getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    try {
      return JDBCTools.getInstant(rs, columnIndex);
    } catch (Exception e) {
      throw (SQLException) e.getCause();
    }
  }

  @Override
  public ZonedDateTime getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    long time = cs.getLong(columnIndex);
    // getLong returns 0 for SQL NULL, so without wasNull a null column would read as the epoch
    // itself.
    if (cs.wasNull()) {
      return null;
    }

    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final ZonedDateTime parameter, final JdbcType jdbcType) throws SQLException {
    // Sub-millisecond precision is dropped: a time with 1,500,000 nanoseconds in its second stores
    // 1 ms and reads back with 1,000,000.
    ps.setLong(i, parameter.toInstant().toEpochMilli());
  }
}
