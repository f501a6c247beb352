package com.zalvono.mybatis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A few MyBatis utility methods.
 *
 */
public class MyBatisTools {
  /**
   * Creates a SQL statement with all of the columns for the given table alias. This requires that
   * the column names being added do not need to be quoted. If the column name requires quotes, then
   * you need to add them yourself.
   *
   * @param tableAlias the alias or name of the table that will be using the columns.
   * @param columns    the columns to prefix with the table alias.
   * @return a prefixed String of columns to short one or several tables.
   */
  public static String columns(String tableAlias, String... columns) {
    // For example, columns("u", "id", "name") gives "u.id AS u_id, u.name AS u_name". With no
    // columns the result is an empty string.
    StringBuilder builder = new StringBuilder();
    for (String column : columns) {
      if (builder.length() > 0) {
        builder.append(", ");
      }

      builder.append(tableAlias).append(".").append(column).append(" AS ").append(tableAlias).append("_").append(column);
    }

    return builder.toString();
  }

  /**
   * Creates a SQL statement with all of the columns for the given table alias. This requires that
   * the column names being added do not need to be quoted. If the column name requires quotes, then
   * you need to add them yourself.
   * <p>
   * This is similar to columns where it also supports functions in SQL. If you have a column that is a function, you can
   * include the function in a column name, and the column name inside the parenthesis will be prefixed with the table alias.
   *
   * @param tableAlias the alias or name of the table that will be using the columns.
   * @param columns    the columns to prefix with the table alias.
   * @return a prefixed String of columns to short one or several tables.
   */
  public static String columnsWithFunctions(String tableAlias, String... columns) {
    StringBuilder builder = new StringBuilder();
    for (String column : columns) {
      if (builder.length() > 0) {
        builder.append(", ");
      }

      // This matches any column with at least one character before the parentheses and at least
      // one inside them.
      if (column.matches(".+\\(.+\\)")) {
        int start = column.indexOf("(");
        // The label is the text between the first "(" and the next ")", so "lower(name)" with
        // alias u gives "lower(u.name) AS u_name". Only the label inside the parentheses takes the
        // alias.
        String label = column.substring(start + 1, column.indexOf(")", start));
        builder.append(column, 0, start + 1).append(tableAlias).append(".").append(column.substring(start + 1)).append(" AS ").append(tableAlias).append("_").append(label);
      } else {
        builder.append(tableAlias).append(".").append(column).append(" AS ").append(tableAlias).append("_").append(column);
      }
    }

    return builder.toString();
  }

  /**
   * Given a list of objects, re-order them so that they match the given order. Objects whose key is not in the order
   * list are left out, as are keys that match no object.
   *
   * @param original the original list of objects to order
   * @param order    the new order of the objects, given as keys
   * @param equater  a function which maps an object from original to the key it is matched against in order
   * @return the re-ordered list of objects.
   */
  public static <T, U> List<T> order(List<T> original, List<U> order, Function<T, U> equater) {
    // When two objects map to the same key, the later one in original is kept.
    Map<U, T> map = new HashMap<>();
    for (T thing : original) {
      map.put(equater.apply(thing), thing);
    }

    List<T> result = new ArrayList<>(original.size());
    // For example, original A(1), B(2), C(3) with order [3, 1, 4] gives [C, A]. A key repeated in
    // order adds its object again.
    for (U key : order) {
      T match = map.get(key);
      if (match != null) {
        result.add(match);
      }
    }

    return result;
  }
}
