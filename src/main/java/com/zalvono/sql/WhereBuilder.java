package com.zalvono.sql;

import com.zalvono.jdbc.CurrentDatabaseEngine;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * WhereBuilder
 * <p>
 * builds the where clause for SelectBuilder, taking nulls and uuids into account automatically
 *
 */
public class WhereBuilder {
  public List<Object> args = new ArrayList<>();

  public StringBuilder sb = new StringBuilder();

  /**
   * Each non-null value adds exactly one argument, so clauses and args stay in step for positional
   * binding.
   */
  public WhereBuilder append(String clause, Object val) {
    // A null value adds no condition
    if (val == null) {
      return this;
    }

    if (sb.length() == 0) {
      sb.append(" WHERE ");
    }

    // Anything beyond " WHERE " means a condition is already present
    if (sb.length() > 7) {
      sb.append(" AND ");
    }

    if (val instanceof UUID && (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql)) {
      args.add(UUIDTools.toByteArray((UUID) val));
    } else if (val instanceof ZonedDateTime) {
      // Date-times are passed as epoch milliseconds
      args.add(((ZonedDateTime) val).toInstant().toEpochMilli());
    } else {
      args.add(val);
    }

    sb.append(clause);

    return this;
  }

  public Object[] getArgs() {
    return args.toArray();
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
