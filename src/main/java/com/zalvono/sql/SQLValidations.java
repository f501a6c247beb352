package com.zalvono.sql;

import java.util.regex.Pattern;

public class SQLValidations {
  /**
   * Matches a column or dotted name, whitespace, then a run of letters from "adescADESC"; for
   * example "user.name desc" is allowed. Only one column is accepted.
   */
  private static final Pattern orderByPattern = Pattern.compile("[a-zA-Z_0-9.]+\\s+[adescADESC]+");

  private static final Pattern alphaNumericWithSpacesPattern = Pattern.compile("[a-zA-Z_0-9.\\s%]+");

  private static final Pattern alphaNumericNoSpacesPattern = Pattern.compile("[a-zA-Z_0-9.%]+");

  /**
   * Checks to see if the given <code>value</code> is allowed. If so, returns <code>value</code>
   *
   * @param value       Value to check.
   * @param defaultVal  If the value is disallowed, return the default value.
   * @param allowSpaces Whether whitespace is allowed in the value.
   * @return value if value is allowed, otherwise the default value.
   */
  public static String validateAlphaNumeric(String value, String defaultVal, boolean allowSpaces) {
    // Both patterns must match the whole value, and "%" is accepted so LIKE wildcards pass. An
    // empty value matches neither and returns the default.
    if (!allowSpaces && alphaNumericNoSpacesPattern.matcher(value).matches()) {
      return value;
    }

    if (allowSpaces && alphaNumericWithSpacesPattern.matcher(value).matches()) {
      return value;
    }

    return defaultVal;
  }

  /**
   * Checks that the given string is a column name followed by a sort direction.
   *
   * @param value         The order by string to check.
   * @param defaultString If the value is disallowed, return this default.
   * @return value if it is allowed, otherwise the default string.
   */
  public static String validateOrderBy(String value, String defaultString) {
    if (orderByPattern.matcher(value).matches()) {
      return value;
    }

    return defaultString;
  }
}
