/*
 * Reads and writes the host agent's version records in the MeApplication tables. getMeHostAgent
 * loads a DataObject for the application named "ME Agent Framework", joined through
 * MeApplicationAgent and MeApplicationAgentMetadata down to MeApplicationAgentVersion.
 * addOrUpdatedHostAgentMetadataToDo takes such a DataObject plus metadata beans, adds or changes
 * one binary row and one upgrader row per metadata ID in memory, then writes the whole object back
 * with a single update call. getInstance builds a new provider on every call rather than sharing
 * one.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEHostAgentMetadataProvider extends MEAgentMetadataProvider {
    private final Logger logger = MELoggerHandler.getServerLogger();

    private MEHostAgentMetadataProvider() {
    }

    /**
     * Returns a new provider each time, so two results are never the same object.
     */
    public static MEHostAgentMetadataProvider getInstance() {
        return new MEHostAgentMetadataProvider();
    }

    // Fetches AppAgent details, App details
    public DataObject getMeHostAgent(Criteria criteria){
        // Stays null unless the query completes; any exception is logged and swallowed, so callers
        // must read a null result as a failed read, not as an empty one.
        DataObject meApplicationAgentInfoDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgent(): Fetch AppAgent details for: {0}", criteria);
            SelectQuery meApplicationAgentSelectQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            // The wildcard select column requests every column instead of a named list.
            meApplicationAgentSelectQuery.addSelectColumn(new Column(null, "*"));

            // Join - MeApplication, MeApplicationAgent, MeApplicationAgentMetadata, MeApplicationAgentVersion
            meApplicationAgentSelectQuery.addJoin(new Join("MeApplication", "MeApplicationAgent",
                    new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1));
            // Each join chains on the previous table's key: application to agent by
            // ME_APPLICATION_ID, agent to metadata by APPLICATION_AGENT_ID, metadata to version
            // rows by METADATA_ID.
            meApplicationAgentSelectQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata",
                    new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            meApplicationAgentSelectQuery.addJoin(new Join("MeApplicationAgentMetadata","MeApplicationAgentVersion",
                    new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1));

            // The application-name criterion is always applied, so the caller's criteria can only
            // narrow the result within that application, never widen it.
            Criteria includeHostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"),"ME Agent Framework",0);
            // A null criteria is allowed and returns all rows of that application; this branch
            // avoids calling and() with null.
            if(criteria != null)
            {
                meApplicationAgentSelectQuery.setCriteria(includeHostCriteria.and(criteria));
            }else
            {
                meApplicationAgentSelectQuery.setCriteria(includeHostCriteria);
            }
            // persistence here is the inherited field, not the local handle fetched in
            // addOrUpdatedHostAgentMetadataToDo.
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSelectQuery);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * Upserts two MeApplicationAgentVersion rows per bean, keyed by METADATA_ID plus
     * APPLICATION_TYPE: an AGENT_BINARY row and an AGENT_UPGRADER row. The returned list holds
     * each bean's ID twice, once per row; beans with IDs 7 and 9 give [7, 7, 9, 9]. Any failure,
     * including a bad Base64 signature, is logged and rethrown as MEAgentException with
     * EXTERNAL_ERROR.
     */
    public List<Long> addOrUpdatedHostAgentMetadataToDo(DataObject meApplicationAgentDo, List<MEHostAgentMetadataBean> hostAgentMetadataBeans) throws MEAgentException {
        List<Long> metadataToUpdate = new ArrayList<>();
        try{
            // A fresh Persistence handle is fetched here and is used only for the final update.
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            // A null or empty DataObject skips all work and returns an empty list without touching
            // the database, even when beans are given.
            if(meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()){
                // hostAgentMetadataBeans must not be null here; a null list throws inside the try
                // and reaches the caller as MEAgentException.
                for(MEHostAgentMetadataBean metadata: hostAgentMetadataBeans){
                    Long agentMetaID = metadata.getMeAppMetadataId();
                    Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetaID, 0);
                    Criteria versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, 0);
                    // getRow searches only rows already loaded into meApplicationAgentDo, so a
                    // version row that was not fetched into this object is treated as missing and
                    // a new row is added for it.
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", appAgentCriteria.and(versionType));
                    // A null or empty signature string leaves detachedSign null, so
                    // DETACHED_SIGNATURE is set to null; the same decoded bytes go onto both the
                    // binary and the upgrader row.
                    byte[] detachedSign = null;
                    if (metadata.getDetachedSign() != null) {
                        if (!metadata.getDetachedSign().isEmpty()) {
                            detachedSign = Base64.getDecoder().decode(metadata.getDetachedSign());
                        }
                    }
                    // The new-row path sets APPLICATION_TYPE and METADATA_ID because they form the
                    // lookup key; the update path leaves them alone since the found row already
                    // carries them.
                    if(meAppAgentRow == null){
                        meAppAgentRow = new Row("MeApplicationAgentVersion");
                        // Individual rows for each binary, checksum, save it
                        meAppAgentRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAppAgentRow.set("APPLICATION_CHECKSUM", metadata.getApplicationChecksum());
                        meAppAgentRow.set("PUBLISH_URL", metadata.getApplicationPublishUrl());
                        meAppAgentRow.set("LOCAL_PATH", metadata.getApplicationLocalUrl());
                        meAppAgentRow.set("APPLICATION_TYPE", MEAgentServerConstants.AGENT_BINARY);
                        meAppAgentRow.set("METADATA_ID", agentMetaID);
                        meAppAgentRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meAppAgentRow.set("DETACHED_SIGNATURE", detachedSign);
                        meApplicationAgentDo.addRow(meAppAgentRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "Added Host Agent binary for Metadata tag {0} ", metadata.getApplicationTag());
                    }else{
                        meAppAgentRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAppAgentRow.set("APPLICATION_CHECKSUM", metadata.getApplicationChecksum());
                        meAppAgentRow.set("PUBLISH_URL", metadata.getApplicationPublishUrl());
                        meAppAgentRow.set("LOCAL_PATH", metadata.getApplicationLocalUrl());
                        meAppAgentRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meAppAgentRow.set("DETACHED_SIGNATURE", detachedSign);
                        // updateRow only marks the row as changed in the DataObject; nothing is
                        // written until persistence.update after the loop.
                        meApplicationAgentDo.updateRow(meAppAgentRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "Updated Host Agent binary for Metadata tag {0} ", metadata.getApplicationTag());
                    }

                    // For upgrader
                    appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetaID, 0);
                    // Same key lookup for the upgrader row, which takes its checksum, publish URL
                    // and local path from the bean's upgrader fields while sharing the version,
                    // time and signature handling.
                    versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, 0);
                    Row meAgentUpgraderVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", appAgentCriteria.and(versionType));
                    if(meAgentUpgraderVersionRow == null){
                        meAgentUpgraderVersionRow = new Row("MeApplicationAgentVersion");
                        meAgentUpgraderVersionRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAgentUpgraderVersionRow.set("APPLICATION_CHECKSUM", metadata.getApplicationUpgraderChecksum());
                        meAgentUpgraderVersionRow.set("APPLICATION_TYPE", MEAgentServerConstants.AGENT_UPGRADER);
                        meAgentUpgraderVersionRow.set("PUBLISH_URL", metadata.getApplicationUpgraderPublishUrl());
                        meAgentUpgraderVersionRow.set("LOCAL_PATH", metadata.getApplicationUpgraderLocalUrl());
                        meAgentUpgraderVersionRow.set("METADATA_ID", agentMetaID);
                        meAgentUpgraderVersionRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meAgentUpgraderVersionRow.set("DETACHED_SIGNATURE", detachedSign);
                        meApplicationAgentDo.addRow(meAgentUpgraderVersionRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "added Host Agent upgrader for Metadata tag {0} ", metadata.getApplicationTag());
                    }else{
                        meAgentUpgraderVersionRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAgentUpgraderVersionRow.set("APPLICATION_CHECKSUM", metadata.getApplicationUpgraderChecksum());
                        meAgentUpgraderVersionRow.set("PUBLISH_URL", metadata.getApplicationUpgraderPublishUrl());
                        meAgentUpgraderVersionRow.set("LOCAL_PATH", metadata.getApplicationUpgraderLocalUrl());
                        meAgentUpgraderVersionRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meAgentUpgraderVersionRow.set("DETACHED_SIGNATURE", detachedSign);
                        meApplicationAgentDo.updateRow(meAgentUpgraderVersionRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "Updated Host Agent upgrader for Metadata tag {0} ", metadata.getApplicationTag());
                    }
                }
                // One update call writes the added and changed rows for every bean; if any bean
                // fails earlier, this line is skipped and nothing is written, though
                // meApplicationAgentDo keeps its in-memory changes.
                persistence.update(meApplicationAgentDo);
            }
            return metadataToUpdate;

        }catch (Exception e){
            logger.log(Level.SEVERE, "Caught exception while provisioning", e);
            // Only the message and an error code are passed on; the original exception is not
            // given to the constructor, so its stack trace survives only in the log line above.
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }
}
