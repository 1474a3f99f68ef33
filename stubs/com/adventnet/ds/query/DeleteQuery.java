// Stand-in for the persistence framework's delete query (com.adventnet.ds.query.DeleteQuery).
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    /** The query as SQL; values go to params. */
    String toSql(List<Object> params);
}
