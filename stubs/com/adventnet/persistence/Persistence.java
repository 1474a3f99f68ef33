// Stand-in for the persistence framework's Persistence service (com.adventnet.persistence.Persistence),
// doing real SQL on the H2 database of RelationalAPI: selects become DataObjects with each table's
// distinct rows; rows added or updated in a DataObject are inserted or updated by primary key, with
// generated keys set back on the rows. Inside a DataAccess transaction its connection is used.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Persistence {

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static final Map<String, List<String>> PRIMARY_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> IDENTITY_COLUMNS = new ConcurrentHashMap<>();

    private <T> T run(Work<T> work) throws DataAccessException {
        try {
            Connection transaction = DataAccess.transaction();
            if (transaction != null) {
                return work.run(transaction);
            }
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                return work.run(connection);
            }
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return run(connection -> {
            List<Object> params = new ArrayList<>();
            WritableDataObject dataObject = new WritableDataObject();
            Map<String, Set<List<Object>>> seen = new HashMap<>();
            try (PreparedStatement statement = RelationalAPI.prepare(connection, query.toSql(params), params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        rows.computeIfAbsent(metaData.getTableName(i), Row::new).set(metaData.getColumnName(i), resultSet.getObject(i));
                    }
                    for (Row row : rows.values()) {
                        List<Object> key = new ArrayList<>();
                        for (String column : primaryKey(connection, row.getTableName())) {
                            key.add(row.get(column));
                        }
                        // A left join that found no row gives a row of nulls, which is no row.
                        if (key.stream().allMatch(Objects::isNull)) {
                            continue;
                        }
                        if (seen.computeIfAbsent(row.getTableName(), t -> new HashSet<>()).add(key)) {
                            dataObject.load(row);
                        }
                    }
                }
            }
            return dataObject;
        });
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return run(connection -> {
            for (List<Row> rows : ((WritableDataObject) dataObject).tables.values()) {
                for (Row row : rows) {
                    if (row.state == Row.ADDED) {
                        insert(connection, row);
                    } else if (row.state == Row.UPDATED) {
                        updateByKey(connection, row);
                    }
                    row.state = Row.CLEAN;
                }
            }
            return dataObject;
        });
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return executeUpdate(query::toSql);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return executeUpdate(query::toSql);
    }

    /** Runs the statement that toSql gives, with the values it adds to its list. */
    private int executeUpdate(Function<List<Object>, String> toSql) throws DataAccessException {
        return run(connection -> {
            List<Object> params = new ArrayList<>();
            try (PreparedStatement statement = RelationalAPI.prepare(connection, toSql.apply(params), params)) {
                return statement.executeUpdate();
            }
        });
    }

    private void insert(Connection connection, Row row) throws Exception {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> value : row.values.entrySet()) {
            if (value.getValue() != null) {
                columns.add(value.getKey());
                params.add(value.getValue());
            }
        }
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        String[] generated = identityColumns(connection, row.getTableName()).toArray(new String[0]);
        try (PreparedStatement statement = connection.prepareStatement(sql, generated)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (generated.length > 0 && keys.next()) {
                    row.set(generated[0], keys.getObject(1));
                }
            }
        }
    }

    private void updateByKey(Connection connection, Row row) throws Exception {
        List<String> key = primaryKey(connection, row.getTableName());
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> value : row.values.entrySet()) {
            if (!key.contains(value.getKey())) {
                assignments.add(value.getKey() + " = ?");
                params.add(value.getValue());
            }
        }
        List<String> conditions = new ArrayList<>();
        for (String column : key) {
            conditions.add(column + " = ?");
            params.add(row.get(column));
        }
        String sql = "UPDATE " + row.getTableName() + " SET " + String.join(", ", assignments) + " WHERE " + String.join(" AND ", conditions);
        try (PreparedStatement statement = RelationalAPI.prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    private static List<String> primaryKey(Connection connection, String table) throws Exception {
        List<String> key = PRIMARY_KEYS.get(table.toUpperCase());
        if (key == null) {
            key = new ArrayList<>();
            try (ResultSet columns = connection.getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
                while (columns.next()) {
                    key.add(columns.getString("COLUMN_NAME"));
                }
            }
            PRIMARY_KEYS.put(table.toUpperCase(), key);
        }
        return key;
    }

    private static List<String> identityColumns(Connection connection, String table) throws Exception {
        List<String> identity = IDENTITY_COLUMNS.get(table.toUpperCase());
        if (identity == null) {
            identity = new ArrayList<>();
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet columns = metaData.getColumns(null, null, table.toUpperCase(), null)) {
                while (columns.next()) {
                    if ("YES".equals(columns.getString("IS_AUTOINCREMENT"))) {
                        identity.add(columns.getString("COLUMN_NAME"));
                    }
                }
            }
            IDENTITY_COLUMNS.put(table.toUpperCase(), identity);
        }
        return identity;
    }
}
