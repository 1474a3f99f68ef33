/*
 * Saves the component statuses that an agent reports for one resource. One query loads the
 * resource row together with its mapping and status rows, and the tenant id is read from the
 * resource row. For each reported component, the existing status row is updated or a new one is
 * created, and it is linked to the resource by a mapping row keyed by application tag. New status
 * rows go to persistence at once; updated status rows and all mapping rows are gathered in the
 * loaded data object and written by one update at the end.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the reported component status: one MeApplicationAgentStatus row per resource and tag,
 * reached through its MeApplicationAgentTargetMapping row.
 */
public class MEApplicationAgentStatusUpdator {

    private final Logger logger = MELoggerHandler.getMEApplicationAgentStatusProcessor();

    public static MEApplicationAgentStatusUpdator getInstance() {
        return new MEApplicationAgentStatusUpdator();
    }

    /**
     * A null resourceSno only logs a warning and stores nothing. Nothing in this method catches
     * exceptions, so query or write failures reach the caller.
     */
    public void setApplicationAgentStatus(Long resourceSno, List<MEApplicationAgentComponentStatus> componentStatusList) throws Exception {
        if (resourceSno == null) {
            logger.log(Level.WARNING, "Resource not found, application agent status not stored");
            return;
        }
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("MeResource"));
        resourceQuery.addSelectColumn(new Column(null, "*"));
        resourceQuery.addJoin(new Join("MeResource", "MeApplicationAgentTargetMapping", new String[]{"RESOURCE_SNO"}, new String[]{"RESOURCE_SNO"}, 1));
        resourceQuery.addJoin(new Join("MeApplicationAgentTargetMapping", "MeApplicationAgentStatus",
                new String[]{"ME_APPLICATION_AGENT_STATUS_ID"}, new String[]{"ME_APPLICATION_AGENT_STATUS_ID"}, 1));
        resourceQuery.setCriteria(new Criteria(Column.getColumn("MeResource", "RESOURCE_SNO"), resourceSno, 0));
        DataObject statusDo = persistence.get(resourceQuery);
        // The tenant id read here is stamped on every status row and mapping row written below.
        Long tenantId = (Long) statusDo.getFirstRow("MeResource").get("ME_TENANT_ID");
        for (MEApplicationAgentComponentStatus componentStatus : componentStatusList) {
            // The mapping row is looked up by the component's application tag among the rows
            // loaded for this resource.
            Row mappingRow = statusDo.getRow("MeApplicationAgentTargetMapping",
                    new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "APPLICATION_TAG_NAME"), componentStatus.getApplication_tag(), 0));
            // Without a mapping for the tag there is no status id to look up, so the status row is
            // treated as new.
            Row statusRow = mappingRow == null ? null : statusDo.getRow("MeApplicationAgentStatus",
                    new Criteria(Column.getColumn("MeApplicationAgentStatus", "ME_APPLICATION_AGENT_STATUS_ID"), mappingRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0));
            boolean isNew = statusRow == null;
            if (isNew) {
                statusRow = new Row("MeApplicationAgentStatus");
            }
            statusRow.set("APPLICATION_VERSION", componentStatus.getApplication_version());
            statusRow.set("STATUS", componentStatus.getStatus());
            statusRow.set("STATUS_MESSAGE", componentStatus.getStatus_message());
            // The wall-clock time in milliseconds is taken per component, so components stored in
            // one call can carry slightly different times.
            statusRow.set("UPDATED_TIME", System.currentTimeMillis());
            statusRow.set("ME_TENANT_ID", tenantId);
            if (isNew) {
                // The status row is written first, so that its generated id goes into the mapping.
                DataObject newStatusDo = new WritableDataObject();
                newStatusDo.addRow(statusRow);
                persistence.add(newStatusDo);
            } else {
                statusDo.updateRow(statusRow);
            }
            // A first report of a tag adds a mapping row to the loaded data object; a later report
            // reuses the one found above.
            if (mappingRow == null) {
                mappingRow = new Row("MeApplicationAgentTargetMapping");
                mappingRow.set("RESOURCE_SNO", resourceSno);
                mappingRow.set("APPLICATION_TAG_NAME", componentStatus.getApplication_tag());
                statusDo.addRow(mappingRow);
            } else {
                statusDo.updateRow(mappingRow);
            }
            // Set for both new and existing mappings, so the mapping always points at the status
            // row that was just written.
            mappingRow.set("ME_APPLICATION_AGENT_STATUS_ID", statusRow.get("ME_APPLICATION_AGENT_STATUS_ID"));
            mappingRow.set("ME_TENANT_ID", tenantId);
            logger.log(Level.INFO, "Status of {0} stored for resource {1}", new Object[]{componentStatus.getApplication_tag(), resourceSno});
        }
        // One update writes every mapping row and every updated status row gathered in the loop.
        persistence.update(statusDo);
    }
}
