// Stand-in for the persistence framework's table row (com.adventnet.persistence.Row): column values
// keyed by upper-case column name, and whether the row is new or changed since it was read.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

    static final int CLEAN = 0;
    static final int ADDED = 1;
    static final int UPDATED = 2;

    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    int state = CLEAN;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }
}
