/*
 * Turns application agent rows into beans read from each agent's two metadata files. Provisioning
 * drops the tags already stored at the same version and local path, while upgrade keeps every tag
 * and only attaches METADATA_ID values. Both then run the same chain in
 * provisionApplicationAgents: checksums, file copies, and database rows. A separate depth-first
 * search reports cycles in the dependency table, and the modified-time methods stamp a per-OS
 * store parameter with the current time. Both provisioning entry points log exceptions and return
 * an empty list.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the application agents' manifests and provisions them: the default
 * MEApplicationMetadataConfigParser.
 */
public class MEAgentHandler implements MEApplicationMetadataConfigParser {

    private final Logger logger = MELoggerHandler.getServerLogger();

    public static MEAgentHandler getInstance() {
        return new MEAgentHandler();
    }

    /**
     * True when MeAplAgentDependenciesMapping holds a cycle.
     */
    public boolean meAgentDependenciesCheck() throws DataAccessException {
        // A null data object means no dependencies, so the check returns false.
        DataObject dependenciesDo = MEAgentMetadataProvider.getInstance().getAllDependencies();
        Map<Long, List<Long>> dependencies = new HashMap<>();
        if (dependenciesDo != null) {
            Iterator<Row> rows = dependenciesDo.getRows("MeAplAgentDependenciesMapping");
            while (rows.hasNext()) {
                Row row = rows.next();
                // Builds an adjacency list from each agent id to the ids it depends on; an agent
                // with several rows collects all of them.
                dependencies.computeIfAbsent((Long) row.get("APPLICATION_AGENT_ID"), id -> new ArrayList<>()).add((Long) row.get("DEPENDENCY_AGENT_ID"));
            }
        }
        Set<Long> done = new HashSet<>();
        // Each start gets a fresh path set while done is shared, so every agent is expanded at
        // most once across all starts.
        for (Long agentId : dependencies.keySet()) {
            if (hasCycle(agentId, dependencies, new HashSet<>(), done)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search: path holds the agents on the current chain, and done holds every agent
     * already entered. Reaching an agent that is still on the path closes a cycle. Example: with
     * 1→2, 2→3 and 3→1, the path from 1 grows to {1,2,3}, and reaching 1 again returns true.
     */
    private boolean hasCycle(Long agentId, Map<Long, List<Long>> dependencies, Set<Long> path, Set<Long> done) {
        if (path.contains(agentId)) {
            return true;
        }
        // An agent in done but not on the path was finished without finding a cycle, because a
        // found cycle returns at once; any cycle through it would already have been reported.
        if (!done.add(agentId)) {
            return false;
        }
        path.add(agentId);
        for (Long dependencyId : dependencies.getOrDefault(agentId, new ArrayList<>())) {
            if (hasCycle(dependencyId, dependencies, path, done)) {
                return true;
            }
        }
        // Removing the agent on the way back stops a later branch from seeing a false cycle. For
        // example, with 1→2, 1→3 and 3→2, agent 2 is off the path when 3 reaches it, so the search
        // returns false.
        path.remove(agentId);
        return false;
    }

    /**
     * Reads each agent's two metadata files and keeps, per agent id, the beans of the tags that the
     * data object holds, each with its METADATA_ID.
     */
    public Map<Long, MEApplicationAgentBean> fetchApplicationAgent(DataObject meApplicationAgentDo) throws DataAccessException {
        Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
        Iterator<Row> agentRows = meApplicationAgentDo.getRows("MeApplicationAgent");
        while (agentRows.hasNext()) {
            Row agentRow = agentRows.next();
            Long agentId = (Long) agentRow.get("APPLICATION_AGENT_ID");
            MEApplicationAgentBean agentBean = new MEApplicationAgentBean(agentId);
            agentBean.setMeApplicationAgentName((String) agentRow.get("APPLICATION_AGENT_NAME"));
            agentBean.setMeApplicationAgentUUID((String) agentRow.get("APPLICATION_AGENT_UUID"));
            agentBean.setAgentMetadataFile((String) agentRow.get("AGENT_METADATA_FILE"));
            agentBean.setServerMetadataFile((String) agentRow.get("SERVER_METADATA_FILE"));
            MEApplicationAgentConfigProcessor configProcessor;
            try {
                // An agent whose files cannot be read is logged and left out of the map, so none
                // of its tags are provisioned.
                configProcessor = new MEApplicationAgentConfigProcessor(agentBean.getAgentMetadataFile(), agentBean.getServerMetadataFile());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot read metadata files of " + agentBean.getMeApplicationAgentName(), e);
                continue;
            }
            // Every metadata row in the data object is scanned for each agent. Only rows of this
            // agent whose tag appears in its files become beans.
            Iterator<Row> metadataRows = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
            while (metadataRows.hasNext()) {
                Row metadataRow = metadataRows.next();
                MEApplicationMetadataBean metadataBean = configProcessor.getConfigForAgentTag((String) metadataRow.get("APPLICATION_TAG_NAME"));
                if (agentId.equals(metadataRow.get("APPLICATION_AGENT_ID")) && metadataBean != null) {
                    metadataBean.setMeAppMetadataId((Long) metadataRow.get("METADATA_ID"));
                    agentBean.addMEApplicationMetadata(metadataBean);
                }
            }
            // An agent whose files load but match none of its tags still gets an entry, with an
            // empty metadata map.
            applicationAgentBeanMap.put(agentId, agentBean);
        }
        return applicationAgentBeanMap;
    }

    @Override
    public List<MEApplicationMetadataBean> applicationAgentProvisioning(Criteria applicationAgentCriteria) {
        try {
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(applicationAgentCriteria);
            // A missing or empty result returns an empty list before any file is read.
            if (meApplicationAgentDo == null || meApplicationAgentDo.isEmpty()) {
                return new ArrayList<>();
            }
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = fetchApplicationAgent(meApplicationAgentDo);
            // Tags whose binary version row already holds this version and local path are done.
            for (MEApplicationAgentBean agentBean : applicationAgentBeanMap.values()) {
                Iterator<MEApplicationMetadataBean> metadataBeans = agentBean.getMeApplicationMetadataMap().values().iterator();
                while (metadataBeans.hasNext()) {
                    MEApplicationMetadataBean metadataBean = metadataBeans.next();
                    Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataBean.getMeAppMetadataId(), 0)
                            .and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, 0));
                    Row versionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                    // A tag is dropped only when a binary version row exists, the bean has a
                    // version, the versions match ignoring case, and the local path matches. For
                    // example, versions 2.1.0 and 2.1.0 with the same path are skipped. A bean
                    // with no local URL compares as the text null.
                    if (versionRow != null && metadataBean.getApplicationVersion() != null
                            && metadataBean.getApplicationVersion().equalsIgnoreCase((String) versionRow.get("APPLICATION_VERSION"))
                            && String.valueOf(metadataBean.getApplicationLocalUrl()).equals(versionRow.get("LOCAL_PATH"))) {
                        logger.log(Level.FINE, "No update for ME Application Metadata tag {0}", metadataBean.getApplicationTag());
                        // Removing through the iterator edits the bean's own map, so
                        // provisionApplicationAgents never sees these tags.
                        metadataBeans.remove();
                    }
                }
            }
            return provisionApplicationAgents(meApplicationAgentDo, applicationAgentBeanMap);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while provisioning application agents", e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<MEApplicationMetadataBean> applicationAgentUpgrade(Map<Long, MEApplicationAgentBean> applicationAgentBeanMap, DataObject customerApplicationAgentDO) {
        try {
            for (Map.Entry<Long, MEApplicationAgentBean> agentEntry : applicationAgentBeanMap.entrySet()) {
                for (MEApplicationMetadataBean metadataBean : agentEntry.getValue().getMeApplicationMetadataMap().values()) {
                    Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), metadataBean.getApplicationTag(), 0)
                            .and(new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), agentEntry.getKey(), 0));
                    Row metadataRow = customerApplicationAgentDO.getRow("MeApplicationAgentMetadata", metadataCriteria);
                    if (metadataRow != null) {
                        metadataBean.setMeAppMetadataId((Long) metadataRow.get("METADATA_ID"));
                    }
                }
            }
            return provisionApplicationAgents(customerApplicationAgentDO, applicationAgentBeanMap);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while upgrading application agents", e);
            return new ArrayList<>();
        }
    }

    /**
     * Checksums, copies and stores the version rows of the given beans, and returns the beans that
     * made it through.
     */
    private List<MEApplicationMetadataBean> provisionApplicationAgents(DataObject meApplicationAgentDo, Map<Long, MEApplicationAgentBean> applicationAgentBeanMap) throws Exception {
        MEManifestGenerationHandler manifestHandler = MEManifestGenerationHandler.getInstance();
        MEAgentServerSettings settings = MEAgentServerSettings.getInstance();
        // Each step receives the map returned by the step before, so the returned list holds only
        // the tags left in the map from the last step.
        applicationAgentBeanMap = manifestHandler.updateChecksumForAppAgents(applicationAgentBeanMap, settings.getBuildChecksum(), settings.getVerifyChecksum());
        applicationAgentBeanMap = manifestHandler.copyAppAgentFiles(meApplicationAgentDo, applicationAgentBeanMap);
        applicationAgentBeanMap = MEAgentMetadataProvider.getInstance().addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);
        List<MEApplicationMetadataBean> metadataBeans = new ArrayList<>();
        for (MEApplicationAgentBean agentBean : applicationAgentBeanMap.values()) {
            metadataBeans.addAll(agentBean.getMeApplicationMetadataMap().values());
        }
        return metadataBeans;
    }

    public void updateAgentStoreModifiedTime(List<Long> metadataIds) {
        updateAgentStoreModifiedTime(MEManifestGenerationHandler.getInstance().getAppAgentMetadataOsTypes(metadataIds));
    }

    public void updateAgentStoreModifiedTime() {
        updateAgentStoreModifiedTime(MEMetadataHandler.OS_TYPES);
    }

    private void updateAgentStoreModifiedTime(Collection<String> osTypes) {
        // One timestamp string is taken before the loop and shared by every OS type.
        String modifiedTime = String.valueOf(MEApplicationUtil.getCurrentTime());
        for (String osType : osTypes) {
            // getOsParam picks the Windows, Linux or Mac store parameter; any type that is neither
            // Windows nor Linux gets the Mac one.
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(
                    MEMetadataHandler.getOsParam(osType, MEAgentServerConstants.ME_APP_STORE_WIN, MEAgentServerConstants.ME_APP_STORE_LINUX, MEAgentServerConstants.ME_APP_STORE_MAC), modifiedTime);
        }
    }
}
