// Stand-in for the persistence framework's join (com.adventnet.ds.query.Join).
// Join type 1 is a left outer join, 2 an inner join.
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns, joinType);
    }

    String toSql() {
        StringBuilder sql = new StringBuilder(joinType == 1 ? " LEFT OUTER JOIN " : " INNER JOIN ");
        sql.append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
