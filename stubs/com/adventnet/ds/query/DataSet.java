// Stand-in for the persistence framework's result cursor (com.adventnet.ds.query.DataSet), over a
// JDBC result set.
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {

    private final PreparedStatement statement;
    private final ResultSet resultSet;

    public DataSet(PreparedStatement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
