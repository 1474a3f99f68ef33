// Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQuery).
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    /** The query as SQL selecting every column of every table it reaches; values go to params. */
    String toSql(List<Object> params);
}
