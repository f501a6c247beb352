package com.zalvono.jdbc;

import com.zalvono.sql.UUIDTools;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the JDBC operations: holds the parameters bound to the statement's placeholders, in placeholder order.
 *
 */
public abstract class BaseOperation<T extends BaseOperation<T>> {
  private final boolean convert;

  private final List<Object> params = new ArrayList<>();

  /**
   * @param convert whether added values are converted to the form this library stores them in: a UUID to 16 bytes
   *                on MySQL and a ZonedDateTime to epoch milliseconds.
   */
  protected BaseOperation(boolean convert) {
    this.convert = convert;
  }

  /**
   * Appends the value for the next placeholder.
   *
   * @param value the value to bind.
   * @return this instance for additional calls.
   */
  @SuppressWarnings("unchecked")
  public T add(Object value) {
    if (convert && value instanceof UUID) {
      value = UUIDTools.convert((UUID) value);
    } else if (convert && value instanceof ZonedDateTime) {
      value = ((ZonedDateTime) value).toInstant().toEpochMilli();
    }

    params.add(value);
    return (T) this;
  }

  /**
   * Clears the parameters added so far.
   */
  public void reset() {
    params.clear();
  }

  /**
   * Binds the parameters to the statement from index 1.
   *
   * @param preparedStatement the statement to bind.
   * @throws SQLException when a parameter cannot be bound.
   */
  protected void setParams(PreparedStatement preparedStatement) throws SQLException {
    for (int i = 0; i < params.size(); i++) {
      preparedStatement.setObject(i + 1, params.get(i));
    }
  }

  /**
   * Closes the statement, ignoring a failure; null is allowed.
   *
   * @param preparedStatement the statement to close.
   */
  protected void close(PreparedStatement preparedStatement) {
    if (preparedStatement == null) {
      return;
    }

    try {
      preparedStatement.close();
    } catch (SQLException e) {
      // Closing is best effort
    }
  }
}
