/*
 * Builds per-OS JSON from the stored application agent metadata and version rows, and writes it
 * through the platform file API. The store lists every tag that has a binary version row, and the
 * host manifest lists the tags that have both a binary and an upgrader row. Both lists use the
 * same row lookup and the same shared entry keys. Callers choose the OS types from metadata ids or
 * take all three. MEAgentActivationHandler reuses the store array for its tenant copies. Write
 * errors are caught per OS, so one failing OS does not stop the others.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes the stored agent versions as the JSON files that agents download: the application
 * agent store and the host agent manifest of each OS.
 */
public class MEMetadataHandler {

    /**
     * The list used whenever no OS types are given; Arrays.asList makes it fixed-size.
     */
    public static final List<String> OS_TYPES = Arrays.asList(MEAgentServerConstants.WINDOWS, MEAgentServerConstants.LINUX_OS, MEAgentServerConstants.MAC_OS);

    private final Logger logger = MELoggerHandler.getServerLogger();

    public static MEMetadataHandler getInstance() {
        return new MEMetadataHandler();
    }

    /**
     * The one of the three names that belongs to the OS type.
     */
    public static String getOsParam(String osType, String windowsParam, String linuxParam, String macParam) {
        if (MEAgentServerConstants.WINDOWS.equalsIgnoreCase(osType)) {
            return windowsParam;
        }
        // Matching ignores case, and any other value, null included, falls to the Mac name; for
        // example, linux gives linuxParam and an unknown type gives macParam.
        return MEAgentServerConstants.LINUX_OS.equalsIgnoreCase(osType) ? linuxParam : macParam;
    }

    /**
     * Republishes the store of each OS that the given metadata ids belong to.
     */
    public void publishApplicationAgentMetadata(List<Long> metadataIds) {
        // Only the OS types that these metadata ids map to are rewritten.
        publishApplicationAgentMetadata(MEManifestGenerationHandler.getInstance().getAppAgentMetadataOsTypes(metadataIds));
    }

    public void publishApplicationAgentMetadata() {
        publishApplicationAgentMetadata(OS_TYPES);
    }

    private void publishApplicationAgentMetadata(Collection<String> osTypes) {
        for (String osType : osTypes) {
            // Writes to the shared agent data folder, not to the per-tenant folders that
            // MEAgentActivationHandler fills.
            String storePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(
                    MEAgentServerConstants.ME_AGENT_DATA + MEAgentServerConstants.FORWARD_SLASH + osType + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.meFwAgentMetaFile);
            try {
                // getBytes without an argument encodes with the platform default charset.
                ASApiFactoryProvider.getFileAccessAPI().writeFile(storePath, getApplicationAgentStore(osType).toString().getBytes());
                logger.log(Level.INFO, "Application agent store published: {0}", storePath);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Caught exception while publishing application agent store " + storePath, e);
            }
        }
    }

    /**
     * One object per application agent metadata row of the OS that has a binary version row.
     */
    public JSONArray getApplicationAgentStore(String osType) throws Exception {
        JSONArray store = new JSONArray();
        Criteria osCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "OS_TYPE"), osType, 0);
        DataObject agentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(osCriteria);
        // A null data object gives an empty array, and an OS whose metadata rows have no binary
        // row gives one too.
        if (agentDo == null) {
            return store;
        }
        Iterator<Row> metadataRows = agentDo.getRows("MeApplicationAgentMetadata");
        while (metadataRows.hasNext()) {
            Row metadataRow = metadataRows.next();
            Row versionRow = getVersionRow(agentDo, metadataRow, MEAgentServerConstants.AGENT_BINARY);
            // Tags that lack a binary version row are left out of the store.
            if (versionRow != null) {
                JSONObject agent = getVersionEntry(metadataRow, versionRow);
                // The store carries the binary checksum under CHECKSUM_VALUE, while the host
                // manifest uses its own checksum keys.
                agent.put(MEAgentServerConstants.CHECKSUM_VALUE, versionRow.get("APPLICATION_CHECKSUM"));
                store.put(agent);
            }
        }
        return store;
    }

    private Row getVersionRow(DataObject agentDo, Row metadataRow, Integer applicationType) throws Exception {
        // Matching on both METADATA_ID and type lets one metadata row keep separate binary and
        // upgrader rows; callers treat null as no row of that type.
        Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataRow.get("METADATA_ID"), 0)
                .and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), applicationType, 0));
        return agentDo.getRow("MeApplicationAgentVersion", versionCriteria);
    }

    /**
     * The keys that the store and the host manifest share: tag, version, publish URL and the
     * Base64 detached signature of the version row.
     */
    private JSONObject getVersionEntry(Row metadataRow, Row versionRow) {
        JSONObject entry = new JSONObject();
        entry.put(MEAgentServerConstants.ME_APPLICATION_TAG, metadataRow.get("APPLICATION_TAG_NAME"));
        entry.put(MEAgentServerConstants.ME_APPLICATION_VERSION, versionRow.get("APPLICATION_VERSION"));
        entry.put(MEAgentServerConstants.ME_APPLICATION_PUBLISH_URL, versionRow.get("PUBLISH_URL"));
        byte[] signature = (byte[]) versionRow.get("DETACHED_SIGNATURE");
        // The stored signature bytes are Base64 encoded so they fit in JSON. A null signature
        // passes null to put, which in org.json removes the key.
        entry.put(MEAgentServerConstants.DETACHED_SIGNATURE, signature == null ? null : Base64.getEncoder().encodeToString(signature));
        return entry;
    }

    public void updateHostManifestModifiedTime(List<Long> metadataIds) {
        // One timestamp is shared by every OS type touched.
        String modifiedTime = String.valueOf(MEApplicationUtil.getCurrentTime());
        for (String osType : MEManifestGenerationHandler.getInstance().getAppAgentMetadataOsTypes(metadataIds)) {
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(
                    getOsParam(osType, MEAgentServerConstants.ME_HOST_AGENT_WIN, MEAgentServerConstants.ME_HOST_AGENT_LIN, MEAgentServerConstants.ME_HOST_AGENT_MAC), modifiedTime);
        }
    }

    /**
     * Writes the host agent manifest of each OS that the given metadata ids belong to, then
     * republishes every tenant's settings file.
     */
    public void publishHostAgentProvisioning(List<Long> metadataIds) {
        for (String osType : MEManifestGenerationHandler.getInstance().getAppAgentMetadataOsTypes(metadataIds)) {
            String manifestPath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(MEAgentServerConstants.ME_AGENT_DATA + MEAgentServerConstants.FORWARD_SLASH
                    + MEAgentServerConstants.ME_HOST_ROOT + MEAgentServerConstants.FORWARD_SLASH + osType + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.ME_HOST_AGENT_MANIFEST);
            // Each OS has its own try, so a failure logs and the loop moves on to the next OS.
            try {
                Criteria osCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "OS_TYPE"), osType, 0);
                DataObject hostAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(osCriteria);
                JSONArray manifest = new JSONArray();
                Iterator<Row> metadataRows = hostAgentDo.getRows("MeApplicationAgentMetadata");
                while (metadataRows.hasNext()) {
                    Row metadataRow = metadataRows.next();
                    Row binaryRow = getVersionRow(hostAgentDo, metadataRow, MEAgentServerConstants.AGENT_BINARY);
                    Row upgraderRow = getVersionRow(hostAgentDo, metadataRow, MEAgentServerConstants.AGENT_UPGRADER);
                    // A tag enters the manifest only when both rows exist; a tag with a binary row
                    // but no upgrader row is skipped.
                    if (binaryRow != null && upgraderRow != null) {
                        JSONObject hostAgent = getVersionEntry(metadataRow, binaryRow);
                        hostAgent.put(MEAgentServerConstants.ME_HOST_AGENT_CHECKSUM, binaryRow.get("APPLICATION_CHECKSUM"));
                        hostAgent.put(MEAgentServerConstants.ME_APPLICATION_UPGRADER_PUBLISH_URL, upgraderRow.get("PUBLISH_URL"));
                        hostAgent.put(MEAgentServerConstants.ME_HOST_AGENT_UPGRADER_CHECKSUM, upgraderRow.get("APPLICATION_CHECKSUM"));
                        manifest.put(hostAgent);
                    }
                }
                // The file is rewritten even when no tag qualifies, leaving an empty array in it.
                ASApiFactoryProvider.getFileAccessAPI().writeFile(manifestPath, manifest.toString().getBytes());
                logger.log(Level.INFO, "Host agent manifest published: {0}", manifestPath);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Caught exception while publishing host agent manifest " + manifestPath, e);
            }
        }
        // Runs after the loop even when some OS writes failed, because each failure is caught
        // inside the loop.
        MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(null);
    }
}
