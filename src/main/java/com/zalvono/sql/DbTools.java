package com.zalvono.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Useful methods when working with SQL scripts
 *
 */
public class DbTools {
  /**
   * Splits a script into statements at semicolons that are outside single-quoted strings; each
   * statement keeps its semicolon and is trimmed. Text after the last semicolon is dropped, so
   * "a;b" yields only "a;".
   */
  public static List<String> sqlStatementParser(String sql) {
    List<String> results = new ArrayList<>();

    int state = 0; // 1 == single quote
    int offset = 0;
    int max = sql.length();
    for (int i = 0; i < max; i++) {
      char c = sql.charAt(i);

      // If the current state is 0 and we have a single tick, we are starting a single-quoted string
      if (state == 0 && c == '\'') {
        state = 1;
      }

      // A single quote or backslash followed by a single quote is an escaped quote, skip over it
      else if ((c == '\'' || c == '\\') && i < max - 1 && sql.charAt(i + 1) == '\'') {
        i++; // Already checked the next character, skip on to the next char.
      }

      // If the current character is a single tick not followed by another single tick, then
      // we are ending the single quote state
      else if (c == '\'' && i < max - 1 && sql.charAt(i + 1) != '\'') {
        state = 0;
      }

      // If the state is 0, and we hit a semicolon, then we have a complete statement. Grab the substring from offset
      // to now, trim() it, then add it to our results.
      else if (c == ';' && state == 0) {
        String each = sql.substring(offset, i + 1).trim();
        offset = i + 1;
        results.add(each);
      }
    }

    return results;
  }
}
