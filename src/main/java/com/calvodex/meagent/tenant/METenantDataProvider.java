/*
 * Reads, creates and deletes rows of MeTenantDetails, which link a numeric ME_TENANT_ID to a
 * tenant name, type and UUID. Every lookup goes through getTenantDetails and takes its field from
 * the first matching row. A lookup returns null when nothing matches or when a query fails,
 * because errors are logged rather than thrown. addMETenant rejects a name and type pair that
 * already exists and returns the UUID it generated.
 */
package com.calvodex.meagent.tenant;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METenantDataProvider {
    Persistence persistence = null;
    private final Logger logger = MELoggerHandler.getServerLogger();

    private METenantDataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * Each call builds a new instance, so each one fetches the persistence handle again in the
     * constructor.
     */
    public static METenantDataProvider getInstance() {
        return new METenantDataProvider();
    }

    /**
     * Selects all columns, filtered by the criteria when given; a null criteria returns every
     * tenant. A failed query returns null instead of throwing, so callers must check for null as
     * well as for an empty result.
     */
    public DataObject getTenantDetails(Criteria criteria)
    {
        DataObject tenantDetails = null;
        try {
            logger.log(Level.FINE, "Fetching METenantDetails" + criteria);
            SelectQuery meTenantDetailsSelectQuery = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
            meTenantDetailsSelectQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                meTenantDetailsSelectQuery.setCriteria(criteria);
            }
            tenantDetails = persistence.get(meTenantDetailsSelectQuery);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
        }
        return tenantDetails;
    }

    /**
     * Name and type must both match, and the id is returned as text; an id of 42 comes back as
     * "42".
     */
    public String getTenantId(String meTenantName, String meTenantType)
    {
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), meTenantName, 0);
            Criteria typeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), meTenantType, 0);
            DataObject tenantDetails = getTenantDetails(criteria.and(typeCriteria));
            if (tenantDetails != null && !tenantDetails.isEmpty()) {
                // ME_TENANT_ID is a numeric column, so convert it instead of casting
                Object tenantId = tenantDetails.getFirstRow("MeTenantDetails").get("ME_TENANT_ID");
                return tenantId == null ? null : tenantId.toString();
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
        }
        return null;
    }

    /**
     * Unlike the name-based overload, this casts ME_TENANT_ID straight to Long. When several rows
     * match, only the first is used.
     */
    public Long getTenantId(String meTenantUUID)
    {
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails", "TENANT_UUID"), meTenantUUID, 0);
            DataObject tenantDetails = getTenantDetails(criteria);
            if (tenantDetails != null && !tenantDetails.isEmpty()) {
                return (Long) tenantDetails.getFirstRow("MeTenantDetails").get("ME_TENANT_ID");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
        }
        return null;
    }

    public String getTenantUUID(Long meTenantID)
    {
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails", "ME_TENANT_ID"), meTenantID, 0);
            DataObject tenantDetails = getTenantDetails(criteria);
            if (tenantDetails != null && !tenantDetails.isEmpty()) {
                return (String) tenantDetails.getFirstRow("MeTenantDetails").get("TENANT_UUID");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
        }
        return null;
    }

    public String getTenantUUID(String meTenantName, String tenantType)
    {
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), meTenantName, 0);
            Criteria typeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), tenantType, 0);
            DataObject tenantDetails = getTenantDetails(criteria.and(typeCriteria));
            if (tenantDetails != null && !tenantDetails.isEmpty()) {
                return (String) tenantDetails.getFirstRow("MeTenantDetails").get("TENANT_UUID");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
        }
        return null;
    }

    /**
     * Uniqueness is checked on the name and type pair, so the same name may exist under another
     * type. The lookup's own DataObject, empty when nothing matched, carries the new row. A new
     * WritableDataObject is created only when the lookup failed and returned null.
     */
    public String addMETenant(String tenantName, String tenantType) throws DataAccessException, MEAgentException
    {
        Criteria tenantNameCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), tenantName, 0);
        Criteria tenantTypeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), tenantType, 0);
        DataObject tenantDetails=getTenantDetails(tenantNameCriteria.and(tenantTypeCriteria));
        if (tenantDetails != null && !tenantDetails.isEmpty())
        {
            logger.log(Level.WARNING, "ME Tenant Name is not unique {0}", tenantName);
            throw new MEAgentException("ME Tenant Name is not unique:" + tenantName, MEAgentErrorCodes.INVALID_OBJECT);
        }
        if(tenantDetails == null) {
            tenantDetails = new WritableDataObject();
        }
        Row row = new Row("MeTenantDetails");
        row.set("TENANT_TYPE", tenantType);
        row.set("TENANT_NAME", tenantName);
        String newUUID = UUID.randomUUID().toString();
        row.set("TENANT_UUID", newUUID);
        tenantDetails.addRow(row);
        // The DataObject returned by add is searched by tenant name to read back the stored UUID.
        tenantDetails = persistence.add(tenantDetails);
        Row tenantPostRow=tenantDetails.getRow("MeTenantDetails",tenantNameCriteria);
        return (String) tenantPostRow.get("TENANT_UUID");

    }

    /**
     * Returns false only when persistence.delete throws DataAccessException; otherwise it returns
     * true.
     */
    public boolean deleteTenantDetails(String tenantUUID) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("MeTenantDetails");
            Criteria tenantuuidCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_UUID"), tenantUUID, 0);
            deleteQuery.setCriteria(tenantuuidCriteria);
            persistence.delete(deleteQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while deleting tenant details in DB.", e);
            return false;
        }
        return true;
    }
}
