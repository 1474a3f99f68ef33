// Stand-in for the persistence framework's column reference (com.adventnet.ds.query.Column).
// A column named "*" stands for all columns.
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getColumnName() {
        return columnName;
    }

    /** The column as SQL, qualified by its table when one is given. */
    String toSql() {
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }

    @Override
    public String toString() {
        return toSql();
    }
}
