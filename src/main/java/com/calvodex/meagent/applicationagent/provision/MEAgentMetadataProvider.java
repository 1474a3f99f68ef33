/*
 * Reads application agent records and their metadata, version and dependency rows through the
 * persistence API, and writes version rows and detached signatures back. Each read method builds a
 * SelectQuery on one root table, adds joins and any caller criteria, calls persistence.get, and on
 * a caught failure logs it and returns null. The update path starts at
 * addUpdatedMetadataToDo(List) or addUpdatedMetadataVersionToDB, which fetch the joined DataObject
 * via getMeApplicationAgent(List), pair it with a map of beans keyed by agent id, and hand both to
 * addUpdatedMetadataToDo(DataObject, Map). That method edits version rows in memory through
 * addOrUpdateVersionRow and then persists the whole DataObject in one update.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the persistence handle and logger, so separate instances behave
 * identically.
 */
public class MEAgentMetadataProvider {

    /**
     * Set once in the constructor; every query and write in this class goes through this handle.
     */
    protected Persistence persistence = null;
    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Protected, so instances come from getInstance or from subclasses.
     */
    protected MEAgentMetadataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * Returns a fresh instance on every call rather than a cached one, and each call fetches the
     * persistence handle again.
     */
    public static MEAgentMetadataProvider getInstance() {
        return new MEAgentMetadataProvider();
    }

    /**
     * Returns only ME Application agent information(without metadata) from ME Application Agent Table.
     *
     * @param criteria optional criteria applied to the query
     * @return DataObject containing MeApplicationAgent rows, or null on failure
     */
    public DataObject getMeApplicationAgentNoJoin(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgentNoJoin(): Fetch AppAgent details for: ", criteria);
            SelectQuery meApplicationAgentSelectQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgent"));

            // A wildcard column with no table name, so the returned rows carry all their columns.
            meApplicationAgentSelectQuery.addSelectColumn(new Column(null, "*"));

            // Without criteria every MeApplicationAgent row is read.
            if (criteria != null) {
                meApplicationAgentSelectQuery.setCriteria(criteria);
            }

            // Only MeApplicationAgent is queried, so the result has no metadata or version rows;
            // callers needing those use getMeApplicationAgent instead.
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSelectQuery);

        } catch (Exception ex) {
            // Any exception is swallowed here, so callers get null on failure and must tell that
            // apart from an empty result.
            logger.log(Level.SEVERE, "getMeApplicationAgentNoJoin(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * Returns ME Application agent information(with metadata and version) excluding the ME Agent Framework application.
     *
     * @param criteria optional criteria combined with the exclusion criteria
     * @return DataObject containing the joined rows, or null on failure
     */
    public DataObject getMeApplicationAgent(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgent(): Fetch AppAgent details for: ", criteria);
            // The query is rooted at MeApplication and chains MeApplication to MeApplicationAgent,
            // then to MeApplicationAgentMetadata, then to MeApplicationAgentVersion, each on a
            // shared id column, so the result holds rows of all four tables.
            SelectQuery meApplicationAgentSelectQuery = new SelectQueryImpl(Table.getTable("MeApplication"));

            meApplicationAgentSelectQuery.addSelectColumn(new Column(null, "*"));

            Join joinMeApplicationAgent = new Join("MeApplication", "MeApplicationAgent",
                    new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1);
            meApplicationAgentSelectQuery.addJoin(joinMeApplicationAgent);
            Join joinMEApplicationAgentMetadata = new Join("MeApplicationAgent", "MeApplicationAgentMetadata",
                    new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1);
            meApplicationAgentSelectQuery.addJoin(joinMEApplicationAgentMetadata);
            Join joinMEApplicationAgentMetadataVersion = new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion",
                    new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1);
            meApplicationAgentSelectQuery.addJoin(joinMEApplicationAgentMetadataVersion);
            // 1 = not equal: exclude the host agent framework entry
            Criteria excludeHostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", 1);

            // The caller's criteria is ANDed with the exclusion rather than replacing it, so no
            // caller criteria can bring the framework entry back.
            if (criteria != null) {
                meApplicationAgentSelectQuery.setCriteria(excludeHostCriteria.and(criteria));
            } else {
                meApplicationAgentSelectQuery.setCriteria(excludeHostCriteria);
            }

            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSelectQuery);


        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * Returns ME Application agent information(with metadata) for the given APPLICATION_AGENT_ID values.
     *
     * @param meApplicationAgentIds values matched against MeApplicationAgent.APPLICATION_AGENT_ID
     * @return DataObject containing the joined rows, or null if the list is null or empty
     */
    public DataObject getMeApplicationAgent(List<Long> meApplicationAgentIds) {
        // A null or empty list returns null without querying; otherwise the whole list becomes one
        // criteria, so ids [5, 7] are fetched in a single query.
        if (meApplicationAgentIds != null && !meApplicationAgentIds.isEmpty()) {
            return getMeApplicationAgent(new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meApplicationAgentIds.toArray(), 8));
        }
        return null;
    }

    /**
     * Returns ME Application agent information(with metadata) for the given application agent names.
     *
     * @param meApplicationAgentNames application names of MeApplicationAgent table
     * @return DataObject containing the joined rows, or null if the list is null or empty
     */
    public DataObject getMeApplicationAgentByNames(List<String> meApplicationAgentNames) {
        if (meApplicationAgentNames != null && !meApplicationAgentNames.isEmpty()) {
            // Matches on MeApplicationAgent.APPLICATION_AGENT_NAME, not on
            // MeApplication.APPLICATION_NAME, and reuses the joined query, so the framework
            // exclusion still applies.
            return getMeApplicationAgent(new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), meApplicationAgentNames.toArray(), 8));
        }
        return null;
    }

    /**
     * Never returns null: a null or empty DataObject, or a failed read, yields an empty list.
     */
    public List<MEApplicationAgentBean> fetchApplicationAgents(Criteria criteria) {
        DataObject dataObject = getMeApplicationAgentNoJoin(criteria);
        List<MEApplicationAgentBean> meApplicationAgentBeans = new ArrayList<>();
        if (dataObject != null && !dataObject.isEmpty()) {
            try {
                Iterator<Row> meApplicationAgentRows = dataObject.getRows("MeApplicationAgent");
                while (meApplicationAgentRows.hasNext()) {
                    Row meApplicationAgentRow = meApplicationAgentRows.next();
                    // The casts assume these columns hold Long and String values; a different
                    // stored type fails with ClassCastException, which this method does not catch.
                    Long applicationAgentId = (Long) meApplicationAgentRow.get("APPLICATION_AGENT_ID");
                    String applicationName = (String) meApplicationAgentRow.get("APPLICATION_AGENT_NAME");
                    String applicationUUID = (String) meApplicationAgentRow.get("APPLICATION_AGENT_UUID");
                    String serverMetadataFile = (String) meApplicationAgentRow.get("SERVER_METADATA_FILE");
                    String agentMetadataFile = (String) meApplicationAgentRow.get("AGENT_METADATA_FILE");
                    MEApplicationAgentBean meApplicationAgentBean = new MEApplicationAgentBean(applicationAgentId);
                    meApplicationAgentBean.setMeApplicationAgentName(applicationName);
                    meApplicationAgentBean.setMeApplicationAgentUUID(applicationUUID);
                    meApplicationAgentBean.setServerMetadataFile(serverMetadataFile);
                    meApplicationAgentBean.setAgentMetadataFile(agentMetadataFile);
                    meApplicationAgentBeans.add(meApplicationAgentBean);
                }
            } catch (DataAccessException e) {
                // If reading stops part way, beans built before the failure stay in the returned
                // list.
                logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", e);
            }
        }
        return meApplicationAgentBeans;
    }

    public DataObject getAllDependencies() {
        // No criteria, so every dependency mapping row is returned.
        return getAllDependencies(null);
    }

    public DataObject getAllDependencies(Criteria criteria) {
        DataObject meDependenciesDo = null;
        try {
            logger.log(Level.FINE, "getAllDependencies(): Fetch AppAgent dependencies details for criteria ", (criteria == null) ? "--" : criteria);

            SelectQuery meDependenciesSelectQuery = new SelectQueryImpl(Table.getTable("MeAplAgentDependenciesMapping"));
            // Here the wildcard is qualified by table name, as the query reads a single table.
            meDependenciesSelectQuery.addSelectColumn(Column.getColumn("MeAplAgentDependenciesMapping", "*"));

            if (criteria != null) {
                meDependenciesSelectQuery.setCriteria(criteria);
            }
            meDependenciesDo = persistence.get(meDependenciesSelectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getAllDependencies(): Caught exception while retrieving ME AGENT dependency Info", e);
        }
        return meDependenciesDo;
    }

    /**
     * Adds or updates version rows in the given DO from the metadata beans and persists it.
     *
     * @param meApplicationAgentDo DataObject with application agent, metadata and version rows
     * @param applicationAgentBeanMap beans keyed by application agent id
     * @return Map<Long,MEApplicationAgentBean>
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(DataObject meApplicationAgentDo, Map<Long, MEApplicationAgentBean> applicationAgentBeanMap) throws MEAgentException {
        // Expects a DataObject holding agent, metadata and version rows, as built by
        // getMeApplicationAgent. The beans in the map are changed in place and the same map is
        // returned; a null or empty DataObject returns the map untouched without persisting
        // anything.
        try {
            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
                // Each metadata row names its owning agent through APPLICATION_AGENT_ID.
                Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
                while (meAppMetaIterator.hasNext()) {
                    Row meAppMetaRow = (Row) meAppMetaIterator.next();

                    // The owning agent row is looked up inside the already fetched DataObject, not
                    // in the database.
                    Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), 0);
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
                    String appName = (String) meAppAgentRow.get("APPLICATION_AGENT_NAME");
                    logger.log(Level.FINE, "Updated VERSION DB for :{0} ", appName);
                    Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                    String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
                    Long metadataID = (Long) meAppMetaRow.get("METADATA_ID");
                    // Metadata rows whose agent is not in the map, or whose tag has no matching
                    // metadata bean, are skipped and their version rows left as they are.
                    if (applicationAgentBeanMap.containsKey(appAgentId)) {
                        MEApplicationAgentBean appAgentData = applicationAgentBeanMap.get(appAgentId);
                        MEApplicationMetadataBean metadataBean = appAgentData.getMEApplicationAgentMetadata(agentMetaTag);
                        if (metadataBean != null) {
                            // Stamping the database METADATA_ID on the bean is what lets
                            // addOrUpdateVersionRow write anything, since it does nothing when
                            // that id is null.
                            metadataBean.setMeAppMetadataId(metadataID);
                            // Every version row written on this path gets the AGENT_BINARY type,
                            // whatever type the bean held before.
                            metadataBean.setApplicationType(MEAgentServerConstants.AGENT_BINARY);
                            appAgentData.addMEApplicationMetadata(metadataBean);
                            applicationAgentBeanMap.put(appAgentId, appAgentData);

                            // The version row is searched for in the same DataObject by
                            // METADATA_ID; it is missing when the metadata has no version row yet.
                            Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), 0);
                            Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);

                            // New rows go through addRow and existing ones through updateRow, so
                            // the DataObject knows which rows to insert and which to update when
                            // it is persisted.
                            if (meAgentVersionRow == null) {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.addRow(meAgentVersionRow);
                            } else {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.updateRow(meAgentVersionRow);
                            }
                            logger.log(Level.INFO, "Update Agent {0} version Info for tag {1} ", new Object[]{appName, agentMetaTag});
                        }
                    }
                }
                // One persist call after the loop covers all tags; an exception inside the loop
                // means this line is never reached and nothing is stored.
                persistence.update(meApplicationAgentDo);
            }

            return applicationAgentBeanMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while addUpdatedMetadataToDo", e);
            // Any failure, including one from persistence.update or from Base64 decoding, is
            // rethrown as MEAgentException with EXTERNAL_ERROR; only the message is carried over.
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Three cases: a null metadata id returns the input row unchanged (so null stays null); a null
     * row yields a new row with every field including METADATA_ID; otherwise the same fields are
     * overwritten except METADATA_ID, which is kept.
     */
    private Row addOrUpdateVersionRow(Row meAgentVersionRow, MEApplicationMetadataBean configData) {
        Long metadataId = configData.getMeAppMetadataId();
        byte[] detachedSign = null;
        // A null or empty signature leaves detachedSign null, so an update writes null and clears
        // a stored signature. Input that is not valid Base64 throws IllegalArgumentException. For
        // example, 8 Base64 characters with no padding decode to 6 bytes.
        if (configData.getDetachedSign() != null && !configData.getDetachedSign().isEmpty()) {
            detachedSign = Base64.getDecoder().decode(configData.getDetachedSign());
        }
        if (metadataId != null && meAgentVersionRow == null) {
            meAgentVersionRow = new Row("MeApplicationAgentVersion");
            // The publish time is taken from the server clock in epoch milliseconds at write time,
            // not from the bean.
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL", configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH", configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION", configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE", configData.getApplicationType());
            meAgentVersionRow.set("METADATA_ID", configData.getMeAppMetadataId());
            meAgentVersionRow.set("DETACHED_SIGNATURE", detachedSign);

            logger.log(Level.FINE, "Added MEAPPLICATIONAGENTVERSION row for metadata id:{0}", metadataId);
        } else if (metadataId != null) {
            // Same fields as the insert branch except METADATA_ID, which keeps linking the row to
            // its metadata.
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL", configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH", configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION", configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE", configData.getApplicationType());
            meAgentVersionRow.set("DETACHED_SIGNATURE", detachedSign);
            logger.log(Level.FINE, "Updated MEAPPLICATIONAGENTVERSION row for metadata id:{0}", metadataId);

        }
        return meAgentVersionRow;
    }

    /**
     * Writes the decoded signature onto the given row, marks it updated in the given DataObject
     * and persists at once, so the row is expected to belong to that DataObject. A null bean or a
     * null or empty signature does nothing and throws nothing.
     */
    public void updateDetachedSign(DataObject dataObject, Row row, MEApplicationMetadataBean configData) throws DataAccessException {
        try {
            if (configData != null && configData.getDetachedSign() != null &&!configData.getDetachedSign().isEmpty()) {
                byte[] detachedSign = Base64.getDecoder().decode(configData.getDetachedSign());

                row.set("DETACHED_SIGNATURE", detachedSign);
                dataObject.updateRow(row);

                persistence.update(dataObject);
                logger.log(Level.INFO, "Updated detached sign for metadata id:{0}", configData.getMeAppMetadataId());
            }
        } catch (Exception e) {
            // A decode or persistence failure reaches the caller, as nothing was stored.
            logger.log(Level.SEVERE, "Caught exception while updateDetachedSign", e);
            throw new DataAccessException("Detached sign update failed", e);
        }
    }

    /**
     * Fetches the agents for the given ids and updates their version rows in the DB.
     *
     * @param appIds application ids
     * @return Map<Long,MEApplicationAgentBean>, or null if nothing was found
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(List<Long> appIds) throws Exception {
        // Returns null for a null or empty id list or when nothing matches; otherwise the bean map
        // is built by MEAgentHandler from the same DataObject before the version rows are written.
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<Long, MEApplicationAgentBean> configurationMetaDataMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);
            return addUpdatedMetadataToDo(meApplicationAgentDo, configurationMetaDataMap);
        }
        return null;
    }

    /**
     * this method used to update version info in db
     *
     * @param meApplicationAgentBean application agent whose metadata versions are stored
     * @return Map<Long,MEApplicationAgentBean>, or null if nothing was found
     * @throws Exception
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataVersionToDB(MEApplicationAgentBean meApplicationAgentBean) throws Exception {
        // The given bean is the only map entry, so only its metadata tags are written, and the
        // caller's bean itself receives the metadata ids and AGENT_BINARY type.
        ArrayList<Long> appIds = new ArrayList<>();
        appIds.add(meApplicationAgentBean.getMeApplicationAgentId());
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
            applicationAgentBeanMap.put(meApplicationAgentBean.getMeApplicationAgentId(), meApplicationAgentBean);
            return addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);

        }
        return null;
    }

    /**
     * Returns ME Application Agent information(with metadata, dependencies and version) excluding the ME Agent Framework application.
     *
     * @param criteria   optional criteria combined with the exclusion criteria
     * @param sortColumn optional sort column
     * @return DataObject with the result, or null on failure
     */
    protected DataObject getMEApplicationAgentWithDependencies(Criteria criteria, SortColumn sortColumn) {
        DataObject meDependenciesDo = null;
        try {
            logger.log(Level.FINE, "getMEApplicationAgentWithDependencies(): Fetch AppAgent dependencies details for criteria ", (criteria == null) ? "--" : criteria);

            // Same joins and framework exclusion as getMeApplicationAgent(Criteria), plus the
            // dependency mapping join and an optional sort column.
            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", 1);

            meApplicationAgentQuery.addSelectColumn(new Column(null, "*"));

            Join joinMeApplicationAgent = new Join("MeApplication", "MeApplicationAgent",
                    new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1);
            meApplicationAgentQuery.addJoin(joinMeApplicationAgent);

            Join joinMEApplicationAgentMetadata = new Join("MeApplicationAgent", "MeApplicationAgentMetadata",
                    new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1);
            meApplicationAgentQuery.addJoin(joinMEApplicationAgentMetadata);

            // The dependency mapping is joined from MeApplicationAgent, not from metadata, so an
            // agent's dependency rows are matched by agent id only.
            Join joinMEApplicationAgentDependencies = new Join("MeApplicationAgent", "MeAplAgentDependenciesMapping",
                    new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1);
            meApplicationAgentQuery.addJoin(joinMEApplicationAgentDependencies);

            Join joinMEApplicationAgentMetadataVersion = new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion",
                    new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1);
            meApplicationAgentQuery.addJoin(joinMEApplicationAgentMetadataVersion);

            if (criteria != null) {
                // Here the caller's criteria comes first in the AND, which gives the same filter
                // as the other order.
                meApplicationAgentQuery.setCriteria(criteria.and(excludeHostAgent));
            } else {
                meApplicationAgentQuery.setCriteria(excludeHostAgent);
            }
            if (sortColumn != null) {
                meApplicationAgentQuery.addSortColumn(sortColumn);
            }
            meDependenciesDo = persistence.get(meApplicationAgentQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMEApplicationAgentWithDependencies(): Caught exception while retrieving ME AGENT dependency Info", e);
        }
        return meDependenciesDo;
    }

    /**
     * Returns ME Application agent information joined with its metadata.
     *
     * @param criteria   optional criteria applied to the query
     * @param sortColumn optional sort column
     * @return DataObject with the result, or null on failure
     */
    protected DataObject getMeApplicationAgentMetaData(Criteria criteria, SortColumn sortColumn) {
        DataObject meAppAgentMetaDataDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgentMetaData(): Fetch AppAgent metadata details for criteria ", (criteria == null) ? "--" : criteria);

            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgent"));

            meApplicationAgentQuery.addSelectColumn(new Column(null, "*"));

            Join joinMeApplicationAndMeAppMetaData = new Join("MeApplicationAgent", "MeApplicationAgentMetadata",
                    new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 2);
            meApplicationAgentQuery.addJoin(joinMeApplicationAndMeAppMetaData);

            if (criteria != null) {
                meApplicationAgentQuery.setCriteria(criteria);
            }
            if (sortColumn != null) {
                meApplicationAgentQuery.addSortColumn(sortColumn);
            }
            meAppAgentMetaDataDo = persistence.get(meApplicationAgentQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgentMetaData(): Caught exception while retrieving ME AGENT metadata Info", e);
        }
        return meAppAgentMetaDataDo;
    }

    /**
     * Unlike the two-argument overload, this reads MeApplicationAgentMetadata alone with no join
     * and no sorting.
     */
    public DataObject getMeApplicationAgentMetaData(Criteria criteria) {
        DataObject meAppAgentMetaDataDo = null;
        try {
            logger.log(Level.FINE, "Fetch metaData for criteria: {0}", (criteria == null) ? "--" : criteria);
            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentMetadata"));

            meApplicationAgentQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                meApplicationAgentQuery.setCriteria(criteria);
            }
            // Without criteria every metadata row is returned; a DataAccessException is logged and
            // yields null.
            meAppAgentMetaDataDo = persistence.get(meApplicationAgentQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, " Caught exception while retrieving ME AGENT metadata Info", e);
        }
        return meAppAgentMetaDataDo;
    }

}
