package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.activation.MEAgentActivationHandler;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataBean;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns parsed application and host agent manifests into stored metadata, copies agent binaries
 * into the publish directory, computes checksums and triggers publishing.
 */
public class MEManifestGenerationHandler {

    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    /**
     * Used for both URLs and on-disk paths, whatever the platform separator.
     */
    private static final String FORWARD_SLASH = "/";

    /**
     * <p>
     * Method to get the Instance of this Class.
     * </p>
     */
    public static MEManifestGenerationHandler getInstance() {
        // Each call returns a new instance; the only fields are loggers and a constant.
        return new MEManifestGenerationHandler();
    }

    /**
     * <p>
     * Method to Add/Update the ME Application agent metadata for host manifest
     * </p>
     *
     * @param hostAgentMetadataBeans - List of ME Host agent metadata to be updated for manifest
     */
    private void addOrUpdateHostApplicationAgentVersion(List<MEHostAgentMetadataBean> hostAgentMetadataBeans) {
        DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
        List<Long> metadataToUpdate = null;
        try {
            metadataToUpdate = MEHostAgentMetadataProvider.getInstance().addOrUpdatedHostAgentMetadataToDo(meApplicationAgentDo, hostAgentMetadataBeans);
            logger.log(Level.INFO, "Host Agent metadata update count: {0} ", metadataToUpdate.size());
            activityLogger.log(Level.INFO, "HostAgent metadata update for count: {0} ", metadataToUpdate.size());
            // Both the modified-time update and the publish are skipped when no host metadata
            // changed.
            if (!metadataToUpdate.isEmpty()) {
                MEMetadataHandler.getInstance().updateHostManifestModifiedTime(metadataToUpdate);
                MEMetadataHandler.getInstance().publishHostAgentProvisioning(metadataToUpdate);

            }
        } catch (MEAgentException e) {
            // Only MEAgentException is caught here; other exceptions reach the caller.
            logger.log(Level.SEVERE, "Caught exception addOrUpdateHostApplicationAgentVersion", e);
        }

    }

    /**
     * <p>
     * Method to Add/Update the ME Application agent metadata for manifest
     * </p>
     *
     * @param meAppMetadata - List of ME Application agent metadata to be updated for manifest
     */
    private void addOrUpdateApplicationAgentVersion(List<MEApplicationMetadataBean> meAppMetadata) {
        List<Long> metadataToUpdate = new ArrayList<>();
        // A null list does nothing, not even the count logs. Null beans and beans without an id
        // are skipped.
        if (meAppMetadata != null) {
            for (MEApplicationMetadataBean meApp : meAppMetadata) {
                if (meApp != null) {
                    Long metadata = meApp.getMeAppMetadataId();
                    if (metadata != null) {
                        metadataToUpdate.add(metadata);
                    }
                }
            }
            logger.log(Level.INFO, "AppAgent metadata update count: {0}", metadataToUpdate.size());
            activityLogger.log(Level.INFO, "AppAgent metadata update for count: {0}", metadataToUpdate.size());

            // Get OS types of the updated metadata
            Set<String> osTypes = getAppAgentMetadataOsTypes(metadataToUpdate);
            // Publishing order: metadata first, then the store modified time, then the tenant
            // store for the collected OS types.
            if (!metadataToUpdate.isEmpty()) {
                MEMetadataHandler.getInstance().publishApplicationAgentMetadata(metadataToUpdate);
                MEAgentHandler.getInstance().updateAgentStoreModifiedTime(metadataToUpdate);
                MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore(null, osTypes);
            }
        }

    }
    /**
     * Returns the distinct non-empty OS_TYPE values of the given metadata ids.
     */
    protected Set<String> getAppAgentMetadataOsTypes(List<Long> metadataToUpdate) {

        Set<String> osTypes = new HashSet<>();

        Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), metadataToUpdate.toArray(), 8);
        DataObject meAgentMetadata = MEAgentMetadataProvider.getInstance().getMeApplicationAgentMetaData(criteria);
        try {
            Iterator rows = meAgentMetadata.getRows("MeApplicationAgentMetadata");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String osType = (String) row.get("OS_TYPE");
                if (osType != null && !osType.isEmpty()) {
                    osTypes.add(osType);
                }
            }
        } catch (DataAccessException e) {
            // A failed lookup keeps the types gathered so far, possibly none, instead of stopping
            // the publish.
            logger.severe("Error while fetching OS types for application agents: " + e);
        }
        return osTypes;
    }

    public void applicationAgentProvisionByBeans(List<MEApplicationMetadataBean> meAppMetadata) {
        // One try covers the whole batch, so a failure for any single bean ends it with nothing
        // published and only a log entry.
        try {
            if (meAppMetadata == null || meAppMetadata.isEmpty()) {
                logger.log(Level.INFO, "No Application Agent metadata found to provision.");
                return;
            }
            List<String> appTags = new ArrayList<>();
            for (MEApplicationMetadataBean meAppMeta : meAppMetadata) {
                appTags.add(meAppMeta.getApplicationTag());
            }
            Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), appTags.toArray(), 8);
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(criteria);
            // Beans are grouped per agent id, so the provider gets one agent bean holding all of
            // that agent's metadata.
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
            for (MEApplicationMetadataBean metadataBean : meAppMetadata) {
                Criteria tagCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), metadataBean.getApplicationTag(), 0);
                Row metadataRow = meApplicationAgentDo.getRow("MeApplicationAgentMetadata", tagCriteria);
                Long appId = (Long) metadataRow.get("APPLICATION_AGENT_ID");

                if (applicationAgentBeanMap.containsKey(appId)) {
                    MEApplicationAgentBean meApplicationAgentBean = applicationAgentBeanMap.get(appId);
                    meApplicationAgentBean.addMEApplicationMetadata(metadataBean);
                    applicationAgentBeanMap.put(appId, meApplicationAgentBean);
                } else {
                    MEApplicationAgentBean meApplicationAgentBean = new MEApplicationAgentBean(appId);
                    meApplicationAgentBean.addMEApplicationMetadata(metadataBean);
                    applicationAgentBeanMap.put(appId, meApplicationAgentBean);
                }
            }
            // The provider's returned map replaces the grouping; only the metadata it keeps is
            // published below.
            applicationAgentBeanMap = MEAgentMetadataProvider.getInstance().addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);
            // The set collapses beans that are equal under their own equals, so a bean appearing
            // under two agents is published once.
            Set<MEApplicationMetadataBean> meApplicationMetadata = new HashSet<>();
            for (Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()) {
                MEApplicationAgentBean metaData = entry.getValue();
                for (Map.Entry<String, MEApplicationMetadataBean> beanEntry : metaData.getMeApplicationMetadataMap().entrySet()) {
                    meApplicationMetadata.add(beanEntry.getValue());
                }
            }
            addOrUpdateApplicationAgentVersion(new ArrayList<>(meApplicationMetadata));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while provisioningApplicationAgent: ", e);
        }

    }

    public void regenerateManifestFromDB() {
        // Runs the same three steps as addOrUpdateApplicationAgentVersion, without id or OS type
        // arguments.
        MEMetadataHandler.getInstance().publishApplicationAgentMetadata();
        MEAgentHandler.getInstance().updateAgentStoreModifiedTime();
        MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore();
    }


    /**
     * <p>
     * Main method to perform the AppAgent and HostAgent Manifest parsing
     * </p>
     */
    public void manifestParser() throws DataAccessException, MEAgentException {

        logger.log(Level.INFO, "------------------------------------ START OF ME AGENT MANIFEST PARSER ------------------------------------");

        // Check if Application agents have cyclic dependency
        if (MEAgentHandler.getInstance().meAgentDependenciesCheck()) {
            logger.log(Level.SEVERE, "Application Agent has cyclic dependencies");
            activityLogger.log(Level.SEVERE, "Application Agent has cyclic dependencies");
            throw new MEAgentException("Application Agents has cyclic dependencies", MEAgentErrorCodes.PRECONDITION_FAILED);
        }

        List<MEApplicationMetadataBean> appAgent = MEAgentApiFactoryProvider.getAgentMetaDataConfigParserAPI().applicationAgentProvisioning(null);
        // Application agents are processed before host agents. An exception in this step leaves
        // the host step unrun.
        addOrUpdateApplicationAgentVersion(appAgent);

        List<MEHostAgentMetadataBean> hostAgent = MEAgentApiFactoryProvider.getHostAgentMetaDataConfigParserAPI().hostAgentProvisioning();
        addOrUpdateHostApplicationAgentVersion(hostAgent);
        logger.log(Level.INFO, "------------------------------------ END OF ME AGENT MANIFEST PARSER ------------------------------------");
    }

    public void hostAgentUpgradeManifestParser(Map<String, MEHostAgentMetadataBean> metadataBeans) {
        logger.log(Level.INFO, "---------------------------------- START OF HOST AGENT UPGRADE MANIFEST PARSER ----------------------------------");
        // A null map throws here, outside any catch.
        for (Map.Entry<String, MEHostAgentMetadataBean> entry : metadataBeans.entrySet()) {
            if (entry.getValue() != null) {
                if (entry.getValue().getApplicationPublishUrl() == null || entry.getValue().getApplicationPublishUrl().isEmpty()) {
                    logger.log(Level.WARNING, "Host Agent publish URL is missing for tag name: {0} ", entry.getKey());
                } else if (entry.getValue().getApplicationUpgraderPublishUrl() == null || entry.getValue().getApplicationUpgraderPublishUrl().isEmpty()) {
                    logger.log(Level.WARNING, "Host Agent upgrade publish URL is missing for tag name: {0} ", entry.getKey());
                }
            } else {
                logger.log(Level.WARNING, "Invalid Host Agent tag name: {0} ", entry.getKey());
            }

        }
        // This is the actual filter, and it changes the caller's map. Entries with a null bean or
        // a missing publish or upgrader publish URL are removed before the upgrade call. The loop
        // above only logs, and it checks the publish URL first, so a bean missing both URLs is
        // logged once.
        metadataBeans.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().getApplicationPublishUrl() == null
                || entry.getValue().getApplicationPublishUrl().isEmpty() || entry.getValue().getApplicationUpgraderPublishUrl() == null || entry.getValue().getApplicationUpgraderPublishUrl().isEmpty());
        List<MEHostAgentMetadataBean> hostAgent = MEAgentApiFactoryProvider.getHostAgentMetaDataConfigParserAPI().hostAgentUpgrade(metadataBeans);
        addOrUpdateHostApplicationAgentVersion(hostAgent);
        logger.log(Level.INFO, "---------------------------------- END OF HOST AGENT UPGRADE MANIFEST PARSER ----------------------------------");
    }

    public void appAgentUpgradeManifestParser(List<MEApplicationMetadataBean> meApplicationAgentMetaDataBeans) throws DataAccessException, MEAgentException {

        // The empty check comes before the cyclic dependency check, so an empty call returns
        // without running that check.
        if (meApplicationAgentMetaDataBeans == null || meApplicationAgentMetaDataBeans.isEmpty()) {
            logger.log(Level.WARNING, "MEApplicationAgentBean list is empty or null");
            return;
        }
        logger.log(Level.INFO, "------------------------------------ START OF ME AGENT VERSION UPGRADE MANIFEST PARSER ------------------------------------");


        // Check if Application agents have cyclic dependency
        if (MEAgentHandler.getInstance().meAgentDependenciesCheck()) {
            logger.log(Level.SEVERE, "Application Agent has cyclic dependencies");
            activityLogger.log(Level.SEVERE, "Application Agent has cyclic dependencies");
            throw new MEAgentException("Application Agents has cyclic dependencies", MEAgentErrorCodes.PRECONDITION_FAILED);
        }
        List<String> meApplicationTags = new ArrayList<>();
        for (MEApplicationMetadataBean meAppMetaData : meApplicationAgentMetaDataBeans) {
            meApplicationTags.add(meAppMetaData.getApplicationTag());
        }
        // Use MEAgentMetadataProvider for the Criteria - meApplicationTags
        Criteria meAppTagsCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), meApplicationTags.toArray(), 8);
        //Get the DO For the Agent meta data in Manifest
        DataObject meApplicationDO = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(meAppTagsCriteria);
        Map<Long, MEApplicationAgentBean> meApplicationAgentBeanHashMap = getMeApplicationAgentBeanMap(meApplicationDO, meApplicationAgentMetaDataBeans);
        List<MEApplicationMetadataBean> appAgent = MEAgentApiFactoryProvider.getAgentMetaDataConfigParserAPI().applicationAgentUpgrade(meApplicationAgentBeanHashMap, meApplicationDO);
        addOrUpdateApplicationAgentVersion(appAgent);
        logger.log(Level.INFO, "------------------------------------ END OF ME AGENT VERSION UPGRADE MANIFEST PARSER ------------------------------------");

    }

    /**
     * <p>
     * Method to get Application Agent bean map from DataObject
     * </p>
     *
     * @param dataObject               - DataObject containing ME Application agent metadata
     * @param meApplicationAgentMetaDataBeans - List of ME Application agent metadata beans
     */
    private Map<Long, MEApplicationAgentBean> getMeApplicationAgentBeanMap(DataObject dataObject, List<MEApplicationMetadataBean> meApplicationAgentMetaDataBeans) throws DataAccessException {
        // Every agent row becomes an entry, including agents no bean refers to. Those stay in the
        // result without added metadata.
        Iterator rows = dataObject.getRows("MeApplicationAgent");
        Map<Long, MEApplicationAgentBean> meApplicationAgentBeanHashMap = new HashMap<>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            MEApplicationAgentBean meApplicationAgentBean = new MEApplicationAgentBean(row.getLong("APPLICATION_AGENT_ID"));
            meApplicationAgentBean.setMeApplicationAgentName(row.getString("APPLICATION_AGENT_NAME"));
            meApplicationAgentBeanHashMap.put(meApplicationAgentBean.getMeApplicationAgentId(), meApplicationAgentBean);
        }

        Map<String, Long> mapTagAndAppId = new HashMap<>();
        rows = dataObject.getRows("MeApplicationAgentMetadata");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // If two rows share a tag, the later one wins.
            mapTagAndAppId.put(row.getString("APPLICATION_TAG_NAME"), row.getLong("APPLICATION_AGENT_ID"));
        }

        for (MEApplicationMetadataBean meApplicationAgentMetaDataBean : meApplicationAgentMetaDataBeans) {
            // A tag not present in the DataObject gives a null id. The lookup then finds nothing,
            // and the bean is dropped with a warning.
            Long appId = mapTagAndAppId.get(meApplicationAgentMetaDataBean.getApplicationTag());
            MEApplicationAgentBean meApplicationAgentBean = meApplicationAgentBeanHashMap.get(appId);
            if (meApplicationAgentBean != null) {
                meApplicationAgentBean.addMEApplicationMetadata(meApplicationAgentMetaDataBean);
            } else {
                logger.log(Level.WARNING, "Invalid values tag and app id: {0} {1}", new Object[]{meApplicationAgentMetaDataBean.getApplicationTag(), appId});
            }
        }
        return meApplicationAgentBeanHashMap;
    }

    /**
     * <p>
     * Method to parse Application Agent manifest by ME Application agent UUIDs
     * </p>
     *
     * @param applicationAgentUUIDs - List of ME Application agent UUIDs
     */
    public void applicationAgentManifestParserByUUIDs(List<String> applicationAgentUUIDs) {
        Criteria criteria = null;
        // A null or empty list leaves the criteria null rather than building one from an empty
        // array.
        if (applicationAgentUUIDs != null && !applicationAgentUUIDs.isEmpty()) {
            criteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_UUID"), applicationAgentUUIDs.toArray(), 8);
        }
        List<MEApplicationMetadataBean> appAgent = MEAgentApiFactoryProvider.getAgentMetaDataConfigParserAPI().applicationAgentProvisioning(criteria);
        addOrUpdateApplicationAgentVersion(appAgent);
    }

    /**
     * <p>
     * Method to parse Application Agent manifest by ME Application agent names
     * </p>
     *
     * @param applicationAgentNames - List of ME Application agent names
     */
    public void applicationAgentManifestParser(List<String> applicationAgentNames) {
        Criteria criteria = null;
        // Same rule as the UUID variant: no names means a null criteria.
        if (applicationAgentNames != null && !applicationAgentNames.isEmpty()) {
            criteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), applicationAgentNames.toArray(), 8);
        }
        List<MEApplicationMetadataBean> appAgent = MEAgentApiFactoryProvider.getAgentMetaDataConfigParserAPI().applicationAgentProvisioning(criteria);
        addOrUpdateApplicationAgentVersion(appAgent);
    }

    /**
     * <p>
     * Method to Copy ME Application agent files to the publish directory.
     * </p>
     * @param meAppDo the DataObject containing ME Application agent details
     * @param configMetadataMap the Map of MEApplicationAgentBean containing metadata details
     * @return Map of MEApplicationAgentBean with updated metadata details
     * @throws Exception if any exception occurs during file copying or metadata processing
     */
    public Map<Long, MEApplicationAgentBean> copyAppAgentFiles(DataObject meAppDo, Map<Long, MEApplicationAgentBean> configMetadataMap) throws Exception {
        Map<Long, MEApplicationAgentBean> updatedApplicationAgentMap = new HashMap<>();
        // Null or empty inputs give an empty map, never null.
        if ((meAppDo == null) || (meAppDo.isEmpty()) || (configMetadataMap == null) || (configMetadataMap.isEmpty())) {
            return updatedApplicationAgentMap;
        }

        // The Boolean is unboxed in the loop below, so a null setting throws as soon as a metadata
        // row is found.
        Boolean iscopy = MEAgentServerSettings.getInstance().getBinaryCopyEnable();

        for (Map.Entry<Long, MEApplicationAgentBean> entry : configMetadataMap.entrySet()) {
            MEApplicationAgentBean applicationAgentBean = entry.getValue();
            Long appAgentId = entry.getKey();
            for (Map.Entry<String, MEApplicationMetadataBean> updatedMetadataEntry : applicationAgentBean.getMeApplicationMetadataMap().entrySet()) {
                MEApplicationMetadataBean updatedMetadata = updatedMetadataEntry.getValue();
                Long meMetadataId = updatedMetadata.getMeAppMetadataId();
                Criteria meAppMetaCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), meMetadataId, 0);
                Row meMetadataRow = meAppDo.getRow("MeApplicationAgentMetadata", meAppMetaCriteria);
                // Beans whose metadata id or agent row is absent from meAppDo are left out of the
                // result without a log entry.
                if (meMetadataRow != null) {
                    Long appId = (Long) meMetadataRow.get("APPLICATION_AGENT_ID");
                    Criteria meAppCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), appId, 0);
                    Row meAppRow = meAppDo.getRow("MeApplicationAgent", meAppCriteria);
                    String sysArch = (String) meMetadataRow.get("SYSTEM_ARCHITECTURE");
                    String osType = (String) meMetadataRow.get("OS_TYPE");
                    String localUrl = updatedMetadata.getApplicationLocalUrl();
                    if (meAppRow != null) {
                        String appName = (String) meAppRow.get("APPLICATION_AGENT_NAME");
                        String publishUrl = null;
                        if (iscopy) {
                            // "--" marks an agent with no local binary. Its publish URL also
                            // becomes "--", and the bean is still kept. A null local URL throws
                            // here.
                            if (localUrl.equalsIgnoreCase("--")) {
                                logger.log(Level.WARNING, "Application Agent binary file not available for {0} hence skipping copy process", appName);
                                publishUrl = "--";
                            } else {
                                publishUrl = copyAppAgentFiles(appName, sysArch, osType, localUrl);
                            }
                        } else {
                            // With copying off, the publish URL already on the bean is used as is.
                            // A null URL drops the bean with the warning below.
                            publishUrl = updatedMetadata.getApplicationPublishUrl();
                        }
                        // When copying is on and the copy fails, the bean is dropped without a
                        // warning.
                        if (publishUrl != null) {
                            logger.log(Level.INFO, "Generating Publish URL for {0} after copying file to ME Agent root dir", appName);
                            // This sets the URL on the caller's bean, which is the same object
                            // added to the result.
                            updatedMetadata.setApplicationPublishUrl(publishUrl);
                            MEApplicationAgentBean appAgentTemp = null;
                            if (!updatedApplicationAgentMap.containsKey(appAgentId)) {
                                // The result agent copies the input agent but gets a new empty
                                // metadata map, so it holds only beans that received a publish
                                // URL.
                                appAgentTemp = new MEApplicationAgentBean(applicationAgentBean);
                                appAgentTemp.setMeApplicationMetadataMap(new HashMap<>());
                                appAgentTemp.addMEApplicationMetadata(updatedMetadata);
                                updatedApplicationAgentMap.put(appAgentId, appAgentTemp);
                            } else {
                                appAgentTemp = updatedApplicationAgentMap.get(appAgentId);
                                appAgentTemp.addMEApplicationMetadata(updatedMetadata);
                            }
                            updatedApplicationAgentMap.put(appAgentId, appAgentTemp);
                        } else if (!iscopy) {
                            logger.log(Level.WARNING, "Copy flag disabled. Publish URL for {0} not available given, Hence failed to add Metadata details to DB", updatedMetadata.getApplicationTag());
                        }
                    }
                }
            }
        }
        return updatedApplicationAgentMap;
    }

    /**
     * <p>
     * Method to Copy ME Application Agent files to the publish directory.
     * </p>
     *
     * @param appName - ME Application agent name
     * @param sysArch - System architecture of the ME Application agent
     * @param osType - Operating system type of the ME Application agent
     * @param localUrl - Local URL for the ME Application agent files
     * @return Published URL of the ME Application agent files
     * @throws Exception if any exception occurs during file copying or URL generation
     */
    public String copyAppAgentFiles(String appName, String sysArch, String osType, String localUrl) throws Exception {
        if (!MEApplicationUtil.isEmptyString(localUrl)) {
            // Only the file name is taken from this path. The copy below is given localUrl
            // unchanged.
            File file = new File(ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + localUrl);
            // A null osType is concatenated as the text "null" into the path.
            String publishUrlSuffix = "agent-data" + FORWARD_SLASH + appName + FORWARD_SLASH + osType;
            // Only null collapses to a single slash; an empty architecture puts "//" in both URLs.
            // Example: appName "agentA", osType "linux", sysArch "x64" and localUrl
            // "bin/agent.zip" give a publish URL of contextPath +
            // "/agent-data/agentA/linux/x64/agent.zip". The file is written to the same suffix
            // under publishedDirRelativeUrl in the server home.
            sysArch = sysArch == null ? FORWARD_SLASH : FORWARD_SLASH + sysArch + FORWARD_SLASH;
            String publishUrl = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + publishUrlSuffix + sysArch + file.getName();
            String publishUrlRelative = MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + sysArch + file.getName();
            String targetFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + publishUrlRelative;
            boolean updateFileCreateStatus = MEApplicationUtil.copyFileToMeAgentRootDir(localUrl, targetFile);
            if (updateFileCreateStatus) {
                logger.log(Level.FINE, "Create publish url for ME Application Agent {0} as {1} after copying file into ME Agent root file", new Object[]{appName, publishUrl});
                return publishUrl;
            }
        }
        // Returns null for an empty local URL or a failed copy.
        return null;
    }

    /**
     * <p>
     * Method to simultaneously generate and validate checksum based on configuration and validation flags
     * </p>
     *
     * @param isBuildChecksum - Flag to indicate whether to build checksum or not
     * @param isValidateChecksum - Flag to indicate whether to validate checksum or not
     * @param applicationMetadata - MEApplicationMetadataBean containing application metadata
     * @return Generated or validated checksum
     */
    public String getChecksumBased(boolean isBuildChecksum, boolean isValidateChecksum, MEApplicationMetadataBean applicationMetadata) throws Exception {
        return getChecksumBased(isBuildChecksum, isValidateChecksum, applicationMetadata.getApplicationLocalUrl(), applicationMetadata.getApplicationChecksum());
    }

    /**
     * <p>
     * Method to simultaneously generate and validate checksum based on configuration and validation flags.
     * </p>
     * @param isBuildChecksum   - Flag to indicate whether to build checksum or not
     * @param isValidateChecksum - Flag to indicate whether to validate checksum or not
     * @param filePath          - Path to the file for which checksum is to be generated
     * @param checksumFromConf  - Checksum value from configuration to validate against
     * @return Generated or validated checksum
     * @throws Exception if any exception occurs during checksum generation or validation
     */
    public String getChecksumBased(boolean isBuildChecksum, boolean isValidateChecksum, String filePath, String checksumFromConf) throws Exception {
        String checksum;
        // Building with validation hashes the file and compares it with the configured value.
        // Building without validation takes the configured value without reading the file. Not
        // building hashes the file with no comparison.
        if (isBuildChecksum) {
            if (isValidateChecksum) {
                checksum = genAndValidateChecksum(filePath, checksumFromConf);
            } else {
                checksum = checksumFromConf;
            }
        } else {
            // As in genAndValidateChecksum, a separator joins server home and filePath.
            String localFilePath = ASSystemPropertiesHandler.getServerHome() + File.separator + filePath;
            checksum = MEApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
        }
        return checksum;
    }

    /**
     * <p>
     * Method to generate and validate checksum for a file.
     * </p>
     *
     * @param localPath - Local path to the file for checksum generation
     * @param checksumConf - Expected checksum value for validation
     * @return Generated checksum if validation passes, null otherwise
     * @throws Exception if any exception occurs during checksum generation or validation
     */
    private String genAndValidateChecksum(String localPath, String checksumConf) throws Exception {
        String checksum = null;
        // A null or empty path yields null, which callers treat as a failed checksum.
        if (localPath != null && !localPath.isEmpty()) {
            String localFilePath = ASSystemPropertiesHandler.getServerHome() + File.separator + localPath;
            checksum = MEApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
            // The comparison ignores case, so upper and lower case hex digests match. A null
            // checksumConf throws here.
            if (!checksumConf.equalsIgnoreCase(checksum)) {
                checksum = null; // Set to null if validation fails
                logger.log(Level.WARNING, "Checksum verification failed for file: {0}", localPath);
            }
        }
        return checksum;
    }

    /**
     * <p>
     * Method to update checksum for application agents based on the provided configuration.
     * </p>
     * @param applicationAgentBeanMap - Map of application agent IDs to their respective beans
     * @param isBuildChecksum - Flag to indicate whether to build checksum or not
     * @param isValidateChecksum - Flag to indicate whether to validate checksum or not
     * @return Updated map of application agent beans with checksums set
     */
    public Map<Long, MEApplicationAgentBean> updateChecksumForAppAgents(Map<Long, MEApplicationAgentBean> applicationAgentBeanMap, boolean isBuildChecksum, boolean isValidateChecksum) {
        Map<Long, MEApplicationAgentBean> updatedAgentBeanMap = new HashMap<>();
        for (Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()) {
            MEApplicationAgentBean bean = entry.getValue();
            Long appAgentId = entry.getKey();
            for (Map.Entry<String, MEApplicationMetadataBean> metadataBeanEntry : bean.getMeApplicationMetadataMap().entrySet()) {
                MEApplicationMetadataBean metadataBean = metadataBeanEntry.getValue();
                logger.log(Level.INFO, "Process Checksum for ME Application Metadata tag {0}", metadataBean.getApplicationTag());
                String checksum = null;
                try {
                    // "--" stores a "--" placeholder checksum. A null local URL throws here and is
                    // caught below, which leaves the checksum null.
                    if (metadataBean.getApplicationLocalUrl().equalsIgnoreCase("--")) {
                        logger.log(Level.WARNING, "Checksum cannot be generated for ME Application Metadata tag {0} as local URL is not available", metadataBean.getApplicationTag());
                        checksum = "--";
                    } else {
                        checksum = getChecksumBased(isBuildChecksum, isValidateChecksum, metadataBean);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Checksum Error for ME Metadata tag: {0}", new Object[]{metadataBean.getApplicationTag()});
                    logger.log(Level.SEVERE, "Checksum Exception: ", e);
                }
                // Beans without a checksum are left out of the result, so an agent appears only if
                // at least one of its beans got one.
                if (checksum == null) {
                    logger.log(Level.WARNING, "Checksum Error for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                } else {
                    // The checksum is set on the caller's bean, which is the same object placed in
                    // the result.
                    metadataBean.setApplicationChecksum(checksum);
                    MEApplicationAgentBean agentTemp = null;

                    if (!updatedAgentBeanMap.containsKey(appAgentId)) {
                        agentTemp = new MEApplicationAgentBean(bean);
                        agentTemp.setMeApplicationMetadataMap(new HashMap<>());
                        agentTemp.addMEApplicationMetadata(metadataBean);
                    } else {
                        agentTemp = updatedAgentBeanMap.get(appAgentId);
                        agentTemp.addMEApplicationMetadata(metadataBean);
                    }
                    updatedAgentBeanMap.put(appAgentId, agentTemp);
                }
            }
        }
        return updatedAgentBeanMap;
    }
}
