package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an upsert operation, an attempt to do an update and then fall back to an insert if the update affects 0 rows.
 * <p>
 * Instances of this class are intended to be one time use. To reuse an instance, simply call {@link #reset()}
 * <p>
 * A code sample is provided below:
 * <pre>
 *   Connection connection = dataSource.getConnection();
 *   long id = ...
 *   String name = ...
 *   new Upsert("users")
 *       .set("name", name)
 *       .where("id", id)
 *       .onlyInsert("archived", false)
 *       .go(connection);
 * </pre>
 *
 */
public class Upsert extends BaseOperation<Upsert> {

  /**
   * Each column map is paired with an order list. The map holds the values and the list fixes the
   * column and placeholder order. A column added twice appears twice in its list, but both
   * placeholders bind the last value given.
   */
  private Map<String, Object> keys = new HashMap<>();

  private List<String> keysOrder = new ArrayList<>();

  private List<String> mutableOrder = new ArrayList<>();

  private Map<String, Object> mutables = new HashMap<>();

  private Map<String, Object> onlyInsert = new HashMap<>();

  private List<String> onlyInsertOrder = new ArrayList<>();

  private String table;

  /**
   * Construct a new upsert with the name of the table to operate on.
   *
   * @param table the name of the table to operate on.
   */
  public Upsert(String table) {
    super(true);
    this.table = table;
  }

  /**
   * Gets the unmodifiable Map of key value pairs representing the immutable key columns for use in the WHERE clause.
   *
   * @return The key value pairs of immutable columns.
   */
  public Map<String, Object> getKeyParameters() {
    return Collections.unmodifiableMap(keys);
  }

  /**
   * Gets the unmodifiable Map of key value pairs representing the onlyInsert columns.
   *
   * @return The key value pairs of onlyInsert columns.
   */
  public Map<String, Object> getOnlyInsertParameters() {
    return Collections.unmodifiableMap(onlyInsert);
  }

  /**
   * Gets the unmodifiable Map of key value pairs representing the mutable column set values.
   *
   * @return The key value pairs of mutable columns.
   */
  public Map<String, Object> getSetParameters() {
    // The returned map is a read-only view, so it shows the set columns given so far.
    return Collections.unmodifiableMap(mutables);
  }

  /**
   * Performs the upsert operation against the given connection.
   *
   * @param connection the connection to use for the upsert.
   * @return the number of rows affected.
   * @throws UpsertException when the upsert statement could not be executed.
   */
  public int go(Connection connection) throws UpsertException {
    // Parameters are bound through add() in the order the placeholders are written: SET values
    // first, then WHERE values. For set("name", n).where("id", i) this gives "UPDATE users SET
    // name = ? WHERE id = ?" with parameters n, i.
    String sql = prepareUpdate();
    int affected = executePreparedStatement(connection, sql, "Failure on Upsert Update");
    // Any positive count means the row existed, so the insert is skipped.
    if (affected > 0) {
      return affected;
    }

    // prepareUpdate has already added its values through add(), so the instance is reset before
    // the insert builds its own parameter list.
    reset();

    sql = prepareInsert();
    return executePreparedStatement(connection, sql, "Failure on Upsert Insert");
  }

  /**
   * Sets a column and its value for this upsert where the value is only assigned to the table column in the case
   * of an insert.
   *
   * @param column the column for the onlyInsert parameter
   * @param value  the value to be set in the database column.
   * @return this instance of Upsert for additional calls.
   */
  public Upsert onlyInsert(String column, Object value) {
    // Insert-only values never reach the UPDATE, so an existing row keeps its stored value for
    // these columns.
    onlyInsert.put(column, value);
    onlyInsertOrder.add(column);
    return this;
  }

  /**
   * @return the interim query string for use by frameworks. It is not recomended that this is used directly and instead use {@link #go(Connection)}
   */
  public String prepareInsert() {
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append("(");
    StringBuilder valueSpecs = new StringBuilder(" VALUES (");
    boolean first = true;

    // Insert columns are the set columns, then the keys, then the insert-only columns. With the
    // class example this gives "INSERT INTO users(name, id, archived) VALUES (?, ?, ?)". A column
    // passed to both set() and where() is listed twice.
    // The merge goes into copies, so the instance can be reset and run again.
    Map<String, Object> values = new HashMap<>(mutables);
    values.putAll(keys);
    values.putAll(onlyInsert);
    List<String> order = new ArrayList<>(mutableOrder);
    order.addAll(keysOrder);
    order.addAll(onlyInsertOrder);

    for (String key : order) {
      if (!first) {
        sql.append(", ");
        valueSpecs.append(", ");
      }

      sql.append(key);
      valueSpecs.append("?");
      add(values.get(key));
      first = false;
    }

    sql.append(")").append(valueSpecs).append(")");
    return sql.toString();
  }

  /**
   * @return the interim query string for use by frameworks. It is not recomended that this is used directly and instead use {@link #go(Connection)}
   */
  public String prepareUpdate() {
    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
    boolean first = true;
    for (String key : mutableOrder) {
      if (!first) {
        sql.append(", ");
      }

      sql.append(key).append(" = ?");
      add(mutables.get(key));
      first = false;
    }

    first = true;
    sql.append(" WHERE ");
    for (String key : keysOrder) {
      if (!first) {
        sql.append(" AND ");
      }

      sql.append(key).append(" = ?");
      add(keys.get(key));
      first = false;
    }

    return sql.toString();
  }

  /**
   * Sets a column and its value for this upsert, intended to indicate mutable data in which the column is updated
   * if it exists or unconditionally assigned in the case of an insert.
   *
   * @param column the column that is to be set by this upsert.
   * @param value  the value to be set in the database column.
   * @return this instance of Upsert for additional calls.
   */
  public Upsert set(String column, Object value) {
    mutables.put(column, value);
    mutableOrder.add(column);
    return this;
  }

  public String table() {
    return table;
  }

  /**
   * Sets a column and its value for this upsert, intended to indicate immutable key data that identifies the record
   * in the update and is assigned in the case of an insert.
   *
   * @param column the column that is to be used to identify the record to be upserted.
   * @param value  the value to be set in the database column.
   * @return this instance of Upsert for additional calls.
   */
  public Upsert where(String column, Object value) {
    keys.put(column, value);
    keysOrder.add(column);
    return this;
  }

  /**
   * Any SQLException from preparing, binding or executing is rethrown as UpsertException with the
   * given message. The statement is closed in every case.
   */
  private int executePreparedStatement(Connection connection, String sql, String errorMessage) {
    PreparedStatement preparedStatement = null;
    try {
      preparedStatement = connection.prepareStatement(sql);
      setParams(preparedStatement);
      return preparedStatement.executeUpdate();
    } catch (SQLException e) {
      throw new UpsertException(errorMessage, e);
    } finally {
      close(preparedStatement);
    }
  }

  public static class UpsertException extends JDBCException {
    public UpsertException() {
    }

    public UpsertException(String message) {
      super(message);
    }

    public UpsertException(String message, Throwable cause) {
      super(message, cause);
    }

    public UpsertException(Throwable cause) {
      super(cause);
    }
  }
}
