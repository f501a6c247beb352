/*
 * Base for MyBatis type handlers that keep a value of type T as a JSON string column: reads fetch
 * the column as text and bind it to the stored class with the supplied ObjectMapper, and writes
 * serialize the parameter to a string. A subclass only supplies the mapper and the target class.
 */
package com.zalvono.mybatis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Simple base class for type handlers that store values as JSON strings.
 *
 */
public abstract class BaseJSONTypeHandler<T> extends BaseTypeHandler<T> {
  private final ObjectMapper objectMapper;

  /**
   * Target class for every read; the JSON in the column must match it or the read fails.
   */
  private final Class<T> type;

  protected BaseJSONTypeHandler(ObjectMapper objectMapper, Class<T> type) {
    this.objectMapper = objectMapper;
    this.type = type;
  }

  @Override
  public T getNullableResult(ResultSet resultSet, String columnName) throws SQLException {
    String result = resultSet.getString(columnName);
    // SQL NULL maps to null before parsing is tried.
    if (result == null) {
      return null;
    }

    try {
      return objectMapper.reader(type).readValue(result);
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  @Override
  public T getNullableResult(ResultSet resultSet, int columnIndex) throws SQLException {
    String result = resultSet.getString(columnIndex);
    if (result == null) {
      return null;
    }

    try {
      return objectMapper.reader(type).readValue(result);
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  @Override
  public T getNullableResult(CallableStatement callableStatement, int columnIndex) throws SQLException {
    String result = callableStatement.getString(columnIndex);
    if (result == null) {
      return null;
    }

    try {
      return objectMapper.reader(type).readValue(result);
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final T parameter, final JdbcType jdbcType) throws SQLException {
    try {
      ps.setString(i, parameter != null ? objectMapper.writeValueAsString(parameter) : null);
    } catch (JsonProcessingException e) {
      throw new SQLException(e);
    }
  }
}
