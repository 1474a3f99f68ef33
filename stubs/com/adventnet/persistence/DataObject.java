// Stand-in for the persistence framework's result holder (com.adventnet.persistence.DataObject):
// rows per table, looked up and changed in memory and written by Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {

    boolean isEmpty();

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;
}
