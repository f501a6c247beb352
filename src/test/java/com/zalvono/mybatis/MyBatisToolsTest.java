/*
 * Checks MyBatisTools' SQL and list helpers: columns prefixes each name with the alias and labels
 * it alias_name; columnsWithFunctions puts the alias inside the call but labels by the bare name.
 */
package com.zalvono.mybatis;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MyBatisToolsTest {
  @Test
  void columns() {
    assertEquals("u.id AS u_id, u.name AS u_name", MyBatisTools.columns("u", "id", "name"));
    assertEquals("", MyBatisTools.columns("u"));
  }

  @Test
  void columnsWithFunctionsPrefixOnlyTheLabel() {
    assertEquals("u.id AS u_id, lower(u.name) AS u_name, max(u.a) AS u_a, count(u.n) AS u_n",
        MyBatisTools.columnsWithFunctions("u", "id", "lower(name)", "max(a)", "count(n)"));
  }

  @Test
  void orderFollowsKeys() {
    List<String> original = List.of("a1", "b2", "c3", "d2");
    // Keys 3, 1, 4, 3 give c3, a1, nothing for 4 and c3 again: items follow key order and repeat
    // or drop with the keys.
    assertEquals(List.of("c3", "a1", "c3"), MyBatisTools.order(original, List.of(3, 1, 4, 3), s -> s.charAt(1) - '0'));
    assertEquals(List.of("d2"), MyBatisTools.order(original, List.of(2), s -> s.charAt(1) - '0'));
  }
}
