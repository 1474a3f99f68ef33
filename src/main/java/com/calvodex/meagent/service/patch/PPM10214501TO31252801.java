/*
 * Patch migration that, inside one transaction limited to 300 seconds, first gives every tenant
 * lacking a TENANT_UUID a random UUID, then copies each agent target mapping's ME_TENANT_ID onto
 * its linked agent status row. The two steps run in that order between begin and commit. An
 * exception from either goes to the rollback path and is only logged, not passed to the caller.
 */
package com.calvodex.meagent.service.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPM10214501TO31252801
{
	private static final Logger LOGGER = Logger.getLogger(PPM10214501TO31252801.class.getName());

	public static void postPPMPatch()
	{
		try
		{
			//setting transaction timeout to 5 mins
			int transactionTimeOut = 5 * 60;
			LOGGER.info("Setting MEAgent post Install transactionTimeOut in seconds :: " + transactionTimeOut);
			DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
			DataAccess.getTransactionManager().begin();

			addTenantUUIDToTenantTable();
			// Runs only if the UUID step returned normally; an exception there skips this call and
			// the commit.
			migrateTenantIDtoStatusTable();

			DataAccess.getTransactionManager().commit();
		}
		catch(Exception e)
		{
			// The exception is swallowed here, so a caller of postPPMPatch cannot tell whether the
			// commit happened.
			LOGGER.log(Level.SEVERE, "Error occurred during handlePreRevert :: Exception is :: ", e);
			try
			{
				DataAccess.getTransactionManager().rollback();
			}
			catch (Exception se)
			{
				LOGGER.log(Level.SEVERE, "Error occurred while rolling back transaction :: Exception is :: ", se);
			}
		}

	}

	/**
	 * Reads every MeTenantDetails row through a connection from RelationalAPI and issues one
	 * update per row whose TENANT_UUID is null. Rows that already have a UUID are skipped, so a
	 * second run changes nothing already filled. Any failure is logged and rethrown wrapped in
	 * DataAccessException.
	 */
	public static void addTenantUUIDToTenantTable() throws DataAccessException
	{
		LOGGER.info("start of tenant UUID migration");
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection conn = null;
		try
		{
			conn = relationalAPI.getConnection();
			Table tenantTable = new Table("MeTenantDetails");
			SelectQuery selectQuery = new SelectQueryImpl(tenantTable);
			selectQuery.addSelectColumn(new Column(null, "*"));
			dataSet = relationalAPI.executeQuery(selectQuery, conn);
			// A null result set is treated as no tenants; the finally block still closes the
			// connection.
			if(dataSet == null)
			{
				LOGGER.info("No tenant details found in MeTenantDetails table");
				return;
			}
			while (dataSet.next())
			{
				if(dataSet.getValue("TENANT_UUID") != null) {
					LOGGER.log(Level.INFO, "Tenant UUID already exists for tenant id :: {0}", dataSet.getValue("ME_TENANT_ID"));
					continue;
				}
				String uuidAsString = UUID.randomUUID().toString();
				Long tenant_id = (Long) dataSet.getValue("ME_TENANT_ID");
				UpdateQuery updateQuery = new UpdateQueryImpl("MeTenantDetails");
				// The update is filtered by this row's ME_TENANT_ID, so each generated UUID is
				// written to that tenant only.
				Criteria criteria = new Criteria(new Column("MeTenantDetails", "ME_TENANT_ID"), dataSet.getValue("ME_TENANT_ID"), 0);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("TENANT_UUID",uuidAsString);
				DataAccess.update(updateQuery);
				LOGGER.log(Level.INFO, "Updated tenant UUID for tenant id :: {0}", tenant_id);
			}
			LOGGER.info("End of tenant UUID  migration");
		}
		catch (Exception e)
		{
			LOGGER.severe("Exception for executing query to get tenant details :: " + e);
			throw new DataAccessException("Tenant UUID migration failed", e);
		}
		finally {
			// The result set is closed before its connection, and a close failure is only logged.
			try {
				if (dataSet != null)
					dataSet.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				LOGGER.severe("Exception for clossing query to get tenant details :: " + e);
			}
		}
	}

	/**
	 * The join loads mapping rows and their status rows, matched on
	 * ME_APPLICATION_AGENT_STATUS_ID, into one DataObject. Each status row is edited in memory,
	 * and all edits are saved by one DataAccess.update call. When the join returns no rows,
	 * nothing is written.
	 */
	public static void migrateTenantIDtoStatusTable() throws DataAccessException
	{
		LOGGER.info("Start of status update migration");
		Table mappingTable = new Table("MeApplicationAgentTargetMapping");
		Table statusTable = new Table("MeApplicationAgentStatus");
		String colName = "ME_APPLICATION_AGENT_STATUS_ID";
		SelectQuery selectQuery = new SelectQueryImpl(mappingTable);
		selectQuery.addSelectColumn(new Column(null, "*"));
		selectQuery.addJoin(new Join(mappingTable, statusTable, new String[] { colName }, new String[] { colName }, 2));
		DataObject dao = DataAccess.get(selectQuery);
		if(dao != null && !dao.isEmpty()) {
			Iterator rows = dao.getRows(mappingTable.getTableName());
			if (rows != null) {
				LOGGER.info("Starting status update migration");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long tenantID = (Long) row.get("ME_TENANT_ID");
					Long statusId = (Long) row.get(colName);
					Criteria secCri = new Criteria(Column.getColumn(statusTable.getTableName(), colName), statusId, 0);
					// The status row is taken from the DataObject filled by the join, not from a
					// new query.
					Row sRow = dao.getRow(statusTable.getTableName(), secCri);
					sRow.set("ME_TENANT_ID",tenantID);
					dao.updateRow(sRow);
				}
				DataAccess.update(dao);
				LOGGER.info("End of status update migration");
			}
		}
	}

}
