/*
 * Works out which host agent packages need provisioning or upgrading and prepares their beans for
 * publishing. Each per-tag metadata bean is matched to its metadata and version rows in the
 * application agent data object, and only tags whose binary or upgrader row is missing or differs
 * are kept. Those beans then pass through checksum processing and file copying. Each stage returns
 * a new map keyed by application agent id that holds only the beans that got through. The same
 * bean objects are changed in place along the way. The metadata id stored on a bean during
 * comparison is what the copy stage later uses to find that bean's metadata row, so the comparison
 * must run first.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold only two loggers and no other state. Each public entry point loads its own data
 * object, so a fresh instance from getInstance behaves the same as any other.
 */
public class MEHostAgentMetadataHandler implements MEHostAgentMetadataConfigParser {
    private final Logger logger = MELoggerHandler.getServerLogger();
    /**
     * Records only the tags found to need a zip or upgrader update.
     */
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    
    public static MEHostAgentMetadataHandler getInstance() {
        return new MEHostAgentMetadataHandler();
    }

    /**
     * Reads the host agent manifests and returns the checked and copied beans of the tags that
     * changed. A failure is logged and gives an empty list.
     */
    @Override
    public List<MEHostAgentMetadataBean> hostAgentProvisioning() {
        try {
            DataObject meHostAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            // Order matters here: manifests are read per agent, cut down to changed tags, and only
            // then checksummed and copied. An exception at any stage is caught below, so the
            // caller gets an empty list rather than a partial result.
            return provisionHostAgents(meHostAgentDo, getUpdatedHostAgentMetadata(meHostAgentDo, readMetadataInfoFromFile(meHostAgentDo)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while provisioning host agent", e);
            return new ArrayList<>();
        }
    }

    /**
     * Upgrade skips reading manifest files. The caller's tag-to-bean map goes straight into the
     * version-row comparison, and from there the same checksum and copy stages run as in
     * provisioning.
     */
    @Override
    public List<MEHostAgentMetadataBean> hostAgentUpgrade(Map<String, MEHostAgentMetadataBean> hostAgentTags) {
        try {
            DataObject meHostAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            return provisionHostAgents(meHostAgentDo, getUpdatedHostAgentMetadataByBeanMap(meHostAgentDo, hostAgentTags));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while upgrading host agent", e);
            return new ArrayList<>();
        }
    }

    /**
     * The checksum stage runs before the copy stage, so the copy stage sees the computed checksums
     * and can drop beans whose checksum is null. The beans left over from every agent id are
     * flattened into one list. Two agents that share a tag therefore both appear in it.
     */
    private List<MEHostAgentMetadataBean> provisionHostAgents(DataObject meHostAgentDo, Map<Long, MEHostAgentConfigProcessor> updatedMetadata) throws Exception {
        MEAgentServerSettings settings = MEAgentServerSettings.getInstance();
        // Both flags come from server settings and are passed unchanged to the checksum helper for
        // every bean.
        updatedMetadata = updateChecksumForHostAgents(updatedMetadata, settings.getBuildChecksum(), settings.getVerifyChecksum());
        updatedMetadata = copyHostAgentFiles(meHostAgentDo, updatedMetadata);
        List<MEHostAgentMetadataBean> hostAgentBeans = new ArrayList<>();
        for (MEHostAgentConfigProcessor configProcessor : updatedMetadata.values()) {
            hostAgentBeans.addAll(configProcessor.getHostAgentTags().values());
        }
        return hostAgentBeans;
    }

    /**
     * Builds one config processor per MeApplicationAgent row, keyed by APPLICATION_AGENT_ID. A
     * later row with the same id replaces an earlier one. An empty data object gives an empty map,
     * not null.
     */
    public Map<Long, MEHostAgentConfigProcessor> readMetadataInfoFromFile(DataObject meApplicationAgentDo) throws Exception {
        Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap = new HashMap<>();
        if (!meApplicationAgentDo.isEmpty()) {
            Iterator meAgentDoRows = meApplicationAgentDo.getRows("MeApplicationAgent");
            while (meAgentDoRows.hasNext()) {
                Row meAgentRow = (Row) meAgentDoRows.next();
                logger.log(Level.INFO, "Reading metadata files for: {0} ", meAgentRow.get("APPLICATION_AGENT_NAME"));
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                
                Long appId = (Long) meAgentRow.get("APPLICATION_AGENT_ID");
                String customMetaHandler = (String) meAgentRow.get("META_HANDLER_CLASS");
                MEHostAgentConfigProcessor metaData = null;
                // A non-empty META_HANDLER_CLASS takes precedence. The beans then come from that
                // parser's own provisioning call, and both metadata file paths on the row are
                // ignored.
                if (!MEApplicationUtil.isEmptyString(customMetaHandler)) {
                    metaData = getMetadataFromCustomMetaHandler(customMetaHandler);
                } else {
                    metaData = new MEHostAgentConfigProcessor(agentMetadata_file_path, serverMetadata_file_path);
                }
                configurationMetaDataMap.put(appId, metaData);
            }
        }
        return configurationMetaDataMap;
    }

    /**
     * Instantiates the configured class through the factory and casts it to the parser interface,
     * so a class that does not implement it fails with a ClassCastException. The beans it returns
     * are keyed by application tag, and if two beans share a tag the later one wins. The caller
     * passes only non-empty names, so the null branch gives null just for direct callers.
     */
    private MEHostAgentConfigProcessor getMetadataFromCustomMetaHandler(String className) throws Exception {
        if (className != null) {
            MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
            MEHostAgentMetadataConfigParser metadataConfigParser = (MEHostAgentMetadataConfigParser) MEAgentApiFactoryProvider.getImplClassInstanceFromConf(className);
            List<MEHostAgentMetadataBean> metaObjList = metadataConfigParser.hostAgentProvisioning();
            Map<String, MEHostAgentMetadataBean> meApplicationMetadataBeanMap = new HashMap<>();
            for(MEHostAgentMetadataBean metadataBean : metaObjList){
                meApplicationMetadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
            }
            configurationMetaData.setHostAgentTags(meApplicationMetadataBeanMap);
            return configurationMetaData;
        }
        return null;
    }
    
    /**
     * Turns per-agent processors into one tag-to-bean map and hands it to the version comparison.
     * The map is keyed by tag alone, so if two agents list the same tag, the bean from the later
     * metadata row replaces the earlier one. A null or empty data object yields an empty map.
     */
    public Map<Long, MEHostAgentConfigProcessor> getUpdatedHostAgentMetadata(DataObject meApplicationAgentDo, Map<Long, MEHostAgentConfigProcessor> hostConfigMetaDataMap) throws Exception {
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaData = new HashMap<>();
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<String, MEHostAgentMetadataBean> metadataBeansMap = new HashMap<>();
            Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
            while (meAppMetaIterator.hasNext()) {
                Row meAppMetaRow = (Row) meAppMetaIterator.next();
                Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), 0);
                // Each metadata row is joined to its agent row through the shared
                // APPLICATION_AGENT_ID, and that id selects the processor read for the agent.
                Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
                Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
                MEHostAgentConfigProcessor configMetaData = hostConfigMetaDataMap.get(appAgentId);
                // If the processor has no config for this tag, whatever it returns is stored as
                // is. A null entry is later skipped by getUpdatedHostAgentMetadataByBeanMap.
                metadataBeansMap.put(agentMetaTag, configMetaData.getConfigForAgentTag(agentMetaTag));
            }
            updatedConfigurationMetaData = getUpdatedHostAgentMetadataByBeanMap(meApplicationAgentDo, metadataBeansMap);
        }
        return updatedConfigurationMetaData;
    }
    
    /**
     * Reads only the first MeApplicationAgent row and always parses its two metadata files. Any
     * custom meta handler class is not consulted here. Returns null when the table is empty, when
     * either path is null, or when reading throws.
     */
    public Map<String, MEHostAgentMetadataBean> getHostAgentMetaDataBeanMap(){
        try{
            logger.log(Level.INFO, "Reading host agent metadata file path from MEAPPLICATIONAGENT table within getHostAgentMetaDataBeanMap method");
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            if(!meApplicationAgentDo.isEmpty()){
                Row meAgentRow = meApplicationAgentDo.getFirstRow("MeApplicationAgent");
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                // Both paths are required by the two-file constructor. If only one is null, the
                // method still logs the agent file warning and returns null.
                if(agentMetadata_file_path != null && serverMetadata_file_path != null){
                    MEHostAgentConfigProcessor metaData = new MEHostAgentConfigProcessor(agentMetadata_file_path, serverMetadata_file_path);
                    return metaData.getHostAgentTags();
                }
                logger.log(Level.WARNING, "Agent metadata file path is null in MEAPPLICATIONAGENT table");
            }else{
                logger.log(Level.WARNING, "No data found in MEAPPLICATIONAGENT table");
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in reading host agent metadata file: {0}", e);
        }
        // Reached only after one of the warnings or the caught exception.
        return null;
    }

    /**
     * Returns, per agent id, only the tags whose binary or upgrader version row is missing or
     * differs from the bean. Tags absent from hostConfigMetaDataMap are skipped. Along the way
     * the beans are modified and detached signatures may be stored.
     */
    public Map<Long, MEHostAgentConfigProcessor> getUpdatedHostAgentMetadataByBeanMap(DataObject meApplicationAgentDo, Map<String, MEHostAgentMetadataBean> hostConfigMetaDataMap) throws DataAccessException {
        // Processors are created lazily per agent id, so an agent with no changed tag has no entry
        // at all.
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaData = new HashMap<>();
        Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
        while (meAppMetaIterator.hasNext()) {
            Row meAppMetaRow = (Row) meAppMetaIterator.next();
            Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), 0);
            Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
            Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
            String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
            
            logger.log(Level.INFO, "Checking for metadata update for {0}", agentMetaTag);
            
            Long metadataID = (Long) meAppMetaRow.get("METADATA_ID");
            // Beans are looked up by tag. A metadata row whose tag the caller did not supply gets
            // no signature work and no comparison.
            MEHostAgentMetadataBean metadataBean = hostConfigMetaDataMap.get(agentMetaTag);
            if(metadataBean == null){
                continue;
            }
            // The copy stage finds the metadata row through this id. Without it, a bean reaching
            // copyHostAgentFiles would match no row and be dropped.
            metadataBean.setMeAppMetadataId(metadataID);

            Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), 0);
            Criteria versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, 0);
            // Looks up the AGENT_BINARY version row for this metadata id. The upgrader row is
            // looked up the same way further down.
            Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(versionType));
            if(meAgentVersionRow != null) {
                // A detached signature is generated only for an existing row that lacks one. A
                // missing row gets no signature here, even though it still counts as an update
                // below.
                if(meAgentVersionRow.get("DETACHED_SIGNATURE") == null) {
                    MEHostAgentMetadataProvider.getInstance().updateDetachedSign(meApplicationAgentDo, meAgentVersionRow, metadataBean);
                }
            }
            // A missing row counts as an update, so a new tag is always included.
            boolean isUpdate = isVersionHostRowUpdated(meAgentVersionRow, metadataBean);
            if(isUpdate) {
                logger.log(Level.INFO, " AVAILABLE metadata update for {0} Zip", agentMetaTag);
                activityLogger.log(Level.INFO, "Update Zip binary: {0} ", agentMetaTag);
                // The first changed tag for an agent creates its processor, and later tags are
                // added to it. When both binary and upgrader rows differ, the second insert puts
                // the same bean under the same tag, so the tag appears once.
                if (!updatedConfigurationMetaData.containsKey(appAgentId)) {
                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<>();
                    metadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
                    MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                    configurationMetaData.setHostAgentTags(metadataBeanMap);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                } else {
                    MEHostAgentConfigProcessor configurationMetaData = updatedConfigurationMetaData.get(appAgentId);
                    configurationMetaData.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                }
            }
            
            // Same lookup for the AGENT_UPGRADER row of this metadata id, which is needed because
            // the binary and upgrader packages are versioned in separate rows.
            versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), 0);
            versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, 0);
            meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(versionType));
            if(meAgentVersionRow != null) {
                if(meAgentVersionRow.get("DETACHED_SIGNATURE") == null) {
                    MEHostAgentMetadataProvider.getInstance().updateDetachedSign(meApplicationAgentDo, meAgentVersionRow, metadataBean);
                }
            }
            // Overwriting isUpdate loses nothing, because a binary change was already recorded in
            // the map above.
            isUpdate = isVersionHostRowUpdated(meAgentVersionRow, metadataBean);
            if(isUpdate) {
                logger.log(Level.INFO, " AVAILABLE metadata update for {0} upgrader", agentMetaTag);
                activityLogger.log(Level.INFO, "Update upgrader binary: {0} ", agentMetaTag);
                if(!updatedConfigurationMetaData.containsKey(appAgentId)) {
                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<>();
                    metadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
                    MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                    configurationMetaData.setHostAgentTags(metadataBeanMap);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                }else{
                    MEHostAgentConfigProcessor configurationMetaData = updatedConfigurationMetaData.get(appAgentId);
                    configurationMetaData.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                }
            }
        }
        return updatedConfigurationMetaData;
    }
    
    /**
     * Compares version, checksum and local path case-insensitively, so row checksum "ABC" against
     * bean "abc" is not a change. A null bean value never signals a change. For example, bean
     * version null with row version "1.0" leaves that check false. A null row always returns true.
     */
    private boolean isVersionHostRowUpdated(Row meAgentVersionRow, MEHostAgentMetadataBean configData) {
        boolean isUpdate = false;
        Long metadataId = configData.getMeAppMetadataId();
        String tag = configData.getApplicationTag();

        if(meAgentVersionRow != null){
            // Every row whose type is not AGENT_BINARY is compared against the bean's upgrader
            // checksum and upgrader local URL in the else branch. The version check in both
            // branches uses the same bean version.
            if(meAgentVersionRow.get("APPLICATION_TYPE").equals(MEAgentServerConstants.AGENT_BINARY)) {
                String agentVersion = (String)meAgentVersionRow.get("APPLICATION_VERSION");
                String agentVersionConf =  configData.getApplicationVersion();
                // equalsIgnoreCase returns false for a null row value, so a null version in the
                // row with a non-null bean version counts as an update.
                if(agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for agent version for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
                }
            
                String checksum = (String)meAgentVersionRow.get("APPLICATION_CHECKSUM");
                String checksumConf = configData.getApplicationChecksum();
                if(checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Zip checksum for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
                }
                
                String localPath = (String)meAgentVersionRow.get("LOCAL_PATH");
                String localPathConf = configData.getApplicationLocalUrl();
                if(localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Zip local path for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
                }
            } else {
                String agentVersion = (String)meAgentVersionRow.get("APPLICATION_VERSION");
                String agentVersionConf =  configData.getApplicationVersion();
                if(agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for agent version for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
                }
                
                String checksum = (String)meAgentVersionRow.get("APPLICATION_CHECKSUM");
                String checksumConf = configData.getApplicationUpgraderChecksum();
                if(checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Upgrader checksum for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
                }
                
                String localPath = (String)meAgentVersionRow.get("LOCAL_PATH");
                String localPathConf = configData.getApplicationUpgraderLocalUrl();
                if(localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Upgrader local path for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
                }
            }
        }else{
            logger.log(Level.FINE, "New entry available to table MEAPPLICATIONAGENTVERSION for metadata id:{0} {1}" ,new Object[] {metadataId, tag});
            isUpdate = true;
        }
        return isUpdate;
    }
    
    /**
     * For every bean, the upgrader checksum is processed first and then the zip checksum, each
     * written back onto the bean. The bean is then re-added to a fresh map under its agent id. The
     * two flags are passed unchanged to the helper for both packages.
     */
    public Map<Long, MEHostAgentConfigProcessor> updateChecksumForHostAgents(Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap, boolean isBuildChecksum, boolean isValidateChecksum) {
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaDataMap = new HashMap<>();
        for(Map.Entry<Long, MEHostAgentConfigProcessor> entry : configurationMetaDataMap.entrySet()) {
            MEHostAgentConfigProcessor configurationMetaData = entry.getValue();
            Long appAgentId = entry.getKey();
            for(Map.Entry<String, MEHostAgentMetadataBean> metadataBeanEntry : configurationMetaData.getHostAgentTags().entrySet()) {
                MEHostAgentMetadataBean metadataBean = metadataBeanEntry.getValue();
                try{
                    String upgraderChecksum = metadataBean.getApplicationUpgraderChecksum();
                    String localUrl = metadataBean.getApplicationUpgraderLocalUrl();
                    logger.log(Level.INFO, "Process Checksum for ME Host agent upgrader tag {0}", metadataBean.getApplicationTag());
                    // Whatever the helper returns, including null, replaces the bean's upgrader
                    // checksum. A null checksum later stops the copy stage from publishing that
                    // package.
                    String upgraderChecksumCal = MEManifestGenerationHandler.getInstance().getChecksumBased(isBuildChecksum, isValidateChecksum, localUrl, upgraderChecksum);
                    metadataBean.setApplicationUpgraderChecksum(upgraderChecksumCal);

                    String checksum = metadataBean.getApplicationChecksum();
                    localUrl = metadataBean.getApplicationLocalUrl();
                    logger.log(Level.INFO, "Process Checksum for ME Host Agent Metadata tag {0}", metadataBean.getApplicationTag());
                    String checksumCal = MEManifestGenerationHandler.getInstance().getChecksumBased(isBuildChecksum, isValidateChecksum, localUrl, checksum);
                    metadataBean.setApplicationChecksum(checksumCal);
                    
                    // This line is reached only when both checksum calls succeed, so a bean whose
                    // call threw is left out of the result.
                    if(!updatedConfigurationMetaDataMap.containsKey(appAgentId)){
                        Map<String, MEHostAgentMetadataBean> metadataBeanTemp = new HashMap<>();
                        metadataBeanTemp.put(metadataBean.getApplicationTag(), metadataBean);
                        MEHostAgentConfigProcessor configurationMetaDataTemp = new MEHostAgentConfigProcessor();
                        configurationMetaDataTemp.setHostAgentTags(metadataBeanTemp);
                        updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                        logger.log(Level.INFO, "Checksum added for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                    }else{
                        MEHostAgentConfigProcessor configurationMetaDataTemp = updatedConfigurationMetaDataMap.get(appAgentId);
                        configurationMetaDataTemp.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                        updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                        logger.log(Level.INFO, "Checksum updated for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                    }
                }catch(Exception e){
                    // If the zip checksum call throws after the upgrader one succeeded, the bean
                    // keeps its new upgrader checksum in place but is left out of the returned
                    // map.
                    logger.log(Level.SEVERE, "Exception in Checksum calculation. Checksum Error for ME Metadata tag: {0} {1}", new Object[]{metadataBean.getApplicationTag(), e});
                }
            }
        }
        return updatedConfigurationMetaDataMap;
    }
    
    /**
     * A null or empty data object, or an empty map, gives an empty result. For each bean, the
     * metadata row is found by the metadata id set during comparison, then the agent row,
     * architecture and OS type. A bean is kept only when it ends up with both a zip and an
     * upgrader publish URL.
     */
    public Map<Long, MEHostAgentConfigProcessor> copyHostAgentFiles(DataObject meAppDo, Map<Long, MEHostAgentConfigProcessor> configMetadataMap) throws Exception {
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaDataMap = new HashMap<>();
        if(meAppDo != null && !meAppDo.isEmpty() && configMetadataMap != null && !configMetadataMap.isEmpty()) {
            for(Map.Entry<Long, MEHostAgentConfigProcessor> entry : configMetadataMap.entrySet()) {
                MEHostAgentConfigProcessor configurationMetaData = entry.getValue();
                Long appAgentId = entry.getKey();
                for(Map.Entry<String, MEHostAgentMetadataBean> updatedMetadataEntry : configurationMetaData.getHostAgentTags().entrySet()) {
                    MEHostAgentMetadataBean updatedMetadata = updatedMetadataEntry.getValue();
                    Long meMetadataId = updatedMetadata.getMeAppMetadataId();

                    Criteria meAppMetaCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), meMetadataId, 0);
                    Row meMetadataRow = meAppDo.getRow("MeApplicationAgentMetadata", meAppMetaCriteria);
                    // A bean whose metadata id matches no row, including a null id, is dropped
                    // without a log entry.
                    if (meMetadataRow != null) {
                        Long appId = (Long) meMetadataRow.get("APPLICATION_AGENT_ID");
                        Criteria meAppCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), appId, 0);
                        Row meAppRow = meAppDo.getRow("MeApplicationAgent", meAppCriteria);
                        String sysArch = (String) meMetadataRow.get("SYSTEM_ARCHITECTURE");
                        String osType = (String) meMetadataRow.get("OS_TYPE");
                        
                        String localUrl = updatedMetadata.getApplicationLocalUrl();
                        String upgraderLocal = updatedMetadata.getApplicationUpgraderLocalUrl();
                        String zipChecksum = updatedMetadata.getApplicationChecksum();
                        String upgraderChecksum = updatedMetadata.getApplicationUpgraderChecksum();
                        
                        String publishUrl = null;
                        String upgraderpublishUrl = null;
                        // When copying is disabled, the publish URLs already set on the bean are
                        // used as they are.
                        Boolean iscopy = MEAgentServerSettings.getInstance().getBinaryCopyEnable();
                        
                        if (meAppRow != null) {
                            String appName = (String) meAppRow.get("APPLICATION_AGENT_NAME");
                            // A null zip checksum skips the zip entirely, so publishUrl stays null
                            // and the bean is dropped. With copying enabled, the copied file's URL
                            // replaces the bean's URL. Without copying, the bean's existing URL is
                            // read back.
                            if(zipChecksum != null){
                                if(iscopy){
                                    publishUrl = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(appName, sysArch, osType, localUrl);
                                    updatedMetadata.setApplicationPublishUrl(publishUrl);
                                }
                                publishUrl = updatedMetadata.getApplicationPublishUrl();
                            }
                            // Same handling for the upgrader package, using the upgrader checksum
                            // and upgrader local URL.
                            if(upgraderChecksum != null){
                                if(iscopy){
                                    upgraderpublishUrl = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(appName, sysArch, osType, upgraderLocal);
                                    updatedMetadata.setApplicationUpgraderPublishUrl(upgraderpublishUrl);
                                }
                                upgraderpublishUrl = updatedMetadata.getApplicationUpgraderPublishUrl();
                            }
                            // Both URLs are required. For example, with a zip URL present but a
                            // null upgrader checksum, the bean is excluded and is not published.
                            if(publishUrl != null && upgraderpublishUrl != null){
                                logger.log(Level.INFO,"Generating Publish URL for {0} after copying file to ME Agent root dir ", updatedMetadata.getApplicationTag());
                                if (!updatedConfigurationMetaDataMap.containsKey(appAgentId)) {
                                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<>();
                                    metadataBeanMap.put(updatedMetadata.getApplicationTag(), updatedMetadata);
                                    MEHostAgentConfigProcessor configurationMetaDataTemp = new MEHostAgentConfigProcessor();
                                    configurationMetaDataTemp.setHostAgentTags(metadataBeanMap);
                                    updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                                } else {
                                    MEHostAgentConfigProcessor configurationMetaDataTemp = updatedConfigurationMetaDataMap.get(appAgentId);
                                    configurationMetaDataTemp.setHostAgentTag(updatedMetadata.getApplicationTag(), updatedMetadata);
                                    updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                                }
                            }else{
                                // Reaching this branch already means one URL is null, so the
                                // warning appears only when copying is disabled. When copying is
                                // enabled and the copy returns null, the bean is dropped without a
                                // warning.
                                if(!iscopy && (publishUrl == null || upgraderpublishUrl == null)){
                                    logger.log(Level.WARNING, "Copy flag disabled. Publish URL for {0} not available given, Hence failed to add Metadata details to DB", updatedMetadata.getApplicationTag());
                                }
                            }
                        }
                    }
                }
            }
        }
        return updatedConfigurationMetaDataMap;
    }
}
