// Stand-in for the persistence framework's update query (com.adventnet.ds.query.UpdateQuery).
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    /** The query as SQL; values go to params. */
    String toSql(List<Object> params);
}
