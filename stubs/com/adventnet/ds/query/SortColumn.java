// Stand-in for the persistence framework's sort order (com.adventnet.ds.query.SortColumn).
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    String toSql() {
        return column.toSql() + (ascending ? " ASC" : " DESC");
    }
}
