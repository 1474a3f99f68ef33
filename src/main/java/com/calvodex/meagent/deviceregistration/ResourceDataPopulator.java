/*
 * Looks up a resource's serial number by its UUID, using one select query on MeResource that the
 * platform persistence API runs.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceDataPopulator {

    private static final Logger LOGGER = MELoggerHandler.getServerLogger();

    /**
     * Returns the RESOURCE_SNO of the MeResource row with this UUID, or null when there is none.
     */
    public static Long getResourceSno(String meResourceUUID) throws Exception {
        SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("MeResource"));
        // Selects every column, though only RESOURCE_SNO is read from the result.
        resourceQuery.addSelectColumn(new Column(null, "*"));
        resourceQuery.setCriteria(new Criteria(Column.getColumn("MeResource", "ME_RESOURCE_UUID"), meResourceUUID, 0));
        DataObject resourceDo = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(resourceQuery);
        // When more than one row matches, only the first one is used.
        Row resourceRow = resourceDo.getFirstRow("MeResource");
        if (resourceRow == null) {
            LOGGER.log(Level.WARNING, "No resource found for UUID {0}", meResourceUUID);
            return null;
        }
        // The cast needs the column to hold a Long; any other type throws ClassCastException to
        // the caller.
        return (Long) resourceRow.get("RESOURCE_SNO");
    }
}
