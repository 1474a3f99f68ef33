// Stand-in for the persistence framework's static data access and transaction manager
// (com.adventnet.persistence.DataAccess). Between begin() and commit() every write of this thread
// goes through one connection, committed or rolled back as a whole; a transaction that has run past
// its timeout is rolled back at commit.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.SQLException;

public class DataAccess {

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final Persistence PERSISTENCE = new Persistence();
    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager();

    static Connection transaction() {
        return TRANSACTION.get();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PERSISTENCE.get(query);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return PERSISTENCE.update(query);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.update(dataObject);
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    public static class TransactionManager {

        private final ThreadLocal<Long> deadline = new ThreadLocal<>();
        private final ThreadLocal<Integer> timeoutSeconds = ThreadLocal.withInitial(() -> 0);

        /**
         * In this stub, a zero or negative timeout means no deadline at all, while a JTA
         * TransactionManager restores its default timeout on zero and throws SystemException on a
         * negative value.
         */
        public void setTransactionTimeout(int seconds) {
            timeoutSeconds.set(seconds);
        }

        public void begin() throws SQLException {
            Connection connection = RelationalAPI.getInstance().getConnection();
            connection.setAutoCommit(false);
            TRANSACTION.set(connection);
            int seconds = timeoutSeconds.get();
            deadline.set(seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE);
        }

        public void commit() throws SQLException {
            if (System.currentTimeMillis() > deadline.get()) {
                rollback();
                throw new SQLException("Transaction timed out and was rolled back");
            }
            end(true);
        }

        public void rollback() throws SQLException {
            end(false);
        }

        private void end(boolean commit) throws SQLException {
            Connection connection = TRANSACTION.get();
            // With no transaction on this thread, the stub returns without error here, while a JTA
            // TransactionManager throws IllegalStateException.
            if (connection == null) {
                return;
            }
            try {
                if (commit) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                TRANSACTION.remove();
                connection.close();
            }
        }
    }
}
