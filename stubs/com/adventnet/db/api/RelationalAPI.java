// Stand-in for the persistence framework's JDBC access (com.adventnet.db.api.RelationalAPI).
// Connections go to an embedded H2 database under the server home; on an empty database the
// schema and shipped data of the main code (classpath sql/) are run first.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private boolean initialized = false;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public synchronized Connection getConnection() throws SQLException {
        String dbFile = new File(ASSystemPropertiesHandler.getServerHome(), "db/meagent").getAbsolutePath();
        Connection connection = DriverManager.getConnection("jdbc:h2:file:" + dbFile + ";DB_CLOSE_DELAY=-1");
        if (!initialized) {
            try (ResultSet tables = connection.getMetaData().getTables(null, null, "MEAPPLICATION", null);
                 Statement statement = connection.createStatement()) {
                if (!tables.next()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/sql/meagent-schema.sql'");
                    statement.execute("RUNSCRIPT FROM 'classpath:/sql/meagent-data.sql'");
                }
            }
            initialized = true;
        }
        return connection;
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement statement = prepare(connection, query.toSql(params), params);
        return new DataSet(statement, statement.executeQuery());
    }

    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
