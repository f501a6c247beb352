package com.zalvono.sql;

/**
 * Useful for building SELECT statements within the context of jdbc
 *
 */
public class SelectBuilder {
  public String from;

  public String limit;

  public String offset;

  public String orderBy;

  public StringBuilder where = new StringBuilder();

  /**
   * Clauses are joined in call order without parentheses, so mixing andWhere and orWhere follows
   * SQL precedence: a, orWhere b, andWhere c gives "a OR b AND c".
   */
  public SelectBuilder andWhere(String clause) {
    if (where.length() != 0) {
      where.append(" AND ");
    }

    this.where.append(clause);
    return this;
  }

  /**
   * The clause is added only when check is non-null, so optional filters can be chained without
   * conditionals at the call site.
   */
  public SelectBuilder andWhereIfNotNull(String clause, Object check) {
    if (check == null) {
      return this;
    }

    return andWhere(clause);
  }

  /**
   * Builds the select statement for this builder
   *
   * @return Returns the select statement
   */
  public String build() {
    StringBuilder sb = new StringBuilder();
    // from is appended as is; if it was never set, the text "null" ends up in the statement.
    sb.append("SELECT * FROM ").append(from).append(" ");

    if (where.length() > 0) {
      sb.append("WHERE ").append(where).append(" ");
    }

    if (orderBy != null) {
      sb.append("ORDER BY ").append(orderBy).append(" ");
    }

    if (limit != null) {
      sb.append("LIMIT ").append(limit).append(" ");
    }

    if (offset != null) {
      sb.append("OFFSET ").append(offset).append(" ");
    }

    // Every part ends with a space, and trim() removes the final one.
    return sb.toString().trim();
  }

  /**
   * Builds the select count(*) version of this statement
   *
   * @return Returns the select count(*) statement
   */
  public String buildCount() {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT COUNT(*) FROM ").append(from).append(" ");

    if (where.length() > 0) {
      sb.append("WHERE ").append(where).append(" ");
    }

    // The count query leaves out ORDER BY, LIMIT and OFFSET, so it counts every matching row.
    return sb.toString().trim();
  }

  public SelectBuilder from(String from) {
    this.from = from;
    return this;
  }

  public SelectBuilder limit(String limit) {
    this.limit = limit;
    return this;
  }

  public SelectBuilder offset(String offset) {
    this.offset = offset;
    return this;
  }

  public SelectBuilder orderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  public SelectBuilder orderByIfNotNull(String orderBy, Object check) {
    if (check == null) {
      return this;
    }

    return orderBy(orderBy);
  }

  public SelectBuilder orWhere(String clause) {
    if (where.length() != 0) {
      where.append(" OR ");
    }

    this.where.append(clause);
    return this;
  }

  public SelectBuilder orWhereIfNotNull(String clause, Object check) {
    if (check == null) {
      return this;
    }

    return orWhere(clause);
  }
}
