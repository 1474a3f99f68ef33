// Stand-in for the persistence framework's data object (com.adventnet.persistence.WritableDataObject).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {

    /** Rows per upper-case table name, in the order the tables were first met. */
    final Map<String, List<Row>> tables = new LinkedHashMap<>();

    void load(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), t -> new ArrayList<>()).add(row);
    }

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName.toUpperCase(), new ArrayList<>());
    }

    @Override
    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row.values)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void addRow(Row row) {
        row.state = Row.ADDED;
        load(row);
    }

    @Override
    public void updateRow(Row row) {
        if (row.state != Row.ADDED) {
            row.state = Row.UPDATED;
        }
    }
}
