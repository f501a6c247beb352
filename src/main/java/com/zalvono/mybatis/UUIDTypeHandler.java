/*
 * Maps UUID columns per engine: on MySQL values are bound as byte arrays from UUIDTools, elsewhere
 * the UUID object is bound directly; reads accept either a UUID or a byte array. The engine comes
 * from the static CurrentDatabaseEngine.current, which DataSourceProvider sets when it configures
 * the connection.
 */
package com.zalvono.mybatis;

import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zalvono.sql.UUIDTools;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatis type handler to map {@link UUID} to/from the underlying
 * JDBC format.
 *
 */
public class UUIDTypeHandler extends BaseTypeHandler<UUID> {

  @Override
  public UUID getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return makeUUID(rs.getObject(columnName));
  }

  @Override
  public UUID getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return makeUUID(rs.getObject(columnIndex));
  }

  @Override
  public UUID getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return makeUUID(cs.getObject(columnIndex));
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final UUID parameter, final JdbcType jdbcType) throws SQLException {
    // On MySQL the UUID is stored as binary
    if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
      ps.setBytes(i, UUIDTools.toByteArray(parameter));
    } else {
      ps.setObject(i, parameter);
    }
  }

  /**
   * A UUID from the driver is returned as is; anything else is cast to byte[], so a value of
   * another type, such as a string, fails with ClassCastException.
   */
  private UUID makeUUID(final Object object) {
    if (object == null) {
      return null;
    } else if (object instanceof UUID) {
      return (UUID) object;
    } else {
      return UUIDTools.fromByteArray((byte[]) object);
    }
  }
}
