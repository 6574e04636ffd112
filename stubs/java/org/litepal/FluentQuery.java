/*
 * Stand-in for LitePal's FluentQuery (library not served here): a WHERE clause with its
 * arguments and an optional ORDER BY, run against the model's table.
 */
package org.litepal;

import java.util.List;

public class FluentQuery {

    final String[] conditions;
    String orderBy;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, conditions, orderBy, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = LitePal.query(modelClass, conditions, orderBy, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(Class<?> modelClass) {
        return LitePal.countRows(modelClass, conditions);
    }
}
