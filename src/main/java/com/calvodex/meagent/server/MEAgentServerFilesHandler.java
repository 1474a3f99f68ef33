/*
 * Builds an agent settings JSON for each tenant and writes it as the provisioning file in that
 * tenant's client data directory. After each write it dispatches one ME_FILE_UPDATE_LISTENER
 * message. All public publish methods lead into the private publishAgentSettingsJson. That method
 * resolves tenants with getTenantUUIDs, builds the content in getAgentSettingsJson, and skips the
 * write when not forced and the file on disk already holds similar JSON. File modification times
 * and slot values come from MEAgentServerDataProvider, and addListeners registers class names
 * under the same listener name that writeTenantFile dispatches to.
 */
package com.calvodex.meagent.server;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEMetadataHandler;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.hostagent.MEVMManager;
import com.calvodex.meagent.listeners.ListenerDispatch;
import com.calvodex.meagent.listeners.ListenerHandler;
import com.calvodex.meagent.listeners.ListenerMessage;
import com.calvodex.meagent.listeners.ListenerName;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.listeners.MEFileUpdateMessage;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.calvodex.meagent.util.MEPEUtils;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes each tenant's server-provisioning.json and tells the file-update listeners of every
 * per-tenant file written.
 */
public class MEAgentServerFilesHandler {

    private static final MEAgentServerFilesHandler INSTANCE = new MEAgentServerFilesHandler();
    /**
     * Each name is read from server metadata and stored in lower case, so REFRESH_INTERVAL becomes
     * the key refresh_interval.
     */
    private static final String[] SLOT_PARAMS = {"REFRESH_INTERVAL", "LAST_POLICY_RESET_TIME", "SLOT_EXPIRY_INTERVAL"};
    private final Logger logger = MELoggerHandler.getServerLogger();

    public static MEAgentServerFilesHandler getInstance() {
        return INSTANCE;
    }

    public void addListeners(List<String> listenerClassNames) {
        try {
            // A new ListenerHandler per call works because its registry is static and shared.
            new ListenerHandler().addAllListenerList(ListenerName.ME_FILE_UPDATE_LISTENER.getListenerName(), listenerClassNames);
        } catch (MEAgentException e) {
            logger.log(Level.SEVERE, "Exception when adding file update listeners", e);
        }
    }

    /**
     * Rewrites every tenant's file when forced, else only the files whose content changed.
     */
    public void publishAgentSettingsJson(boolean force) {
        publishAgentSettingsJson(null, force);
    }

    /**
     * Not forced, so only files whose content changed are rewritten.
     */
    public void publishAgentSettingsJson() {
        publishAgentSettingsJson(null, false);
    }

    /**
     * Writes the file of the tenant (null: every tenant) where its content changed.
     */
    public void updateAndPublishAgentSettingsJson(String tenantUUID) {
        publishAgentSettingsJson(tenantUUID, false);
    }

    private void publishAgentSettingsJson(String tenantUUID, boolean force) {
        try {
            // The catch sits outside the loop, so an exception for one tenant stops the run and
            // later tenants are not written in this call.
            for (String meTenantUUID : getTenantUUIDs(tenantUUID)) {
                JSONObject agentSettings = getAgentSettingsJson(meTenantUUID);
                String settingsPath = MEAgentServerConstants.getFullClientDataDirByTargetId(meTenantUUID) + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.meServerProvisioningFile;
                // Short-circuit order matters here. When forced, neither the existence check nor
                // the read runs, and the read only happens for an existing file.
                // JSONObject.similar compares content, not key order, so an equal file with its
                // keys in another order counts as unchanged. An existing file that does not parse
                // as JSON throws and ends the run.
                if (!force && ASApiFactoryProvider.getFileAccessAPI().isFileExists(settingsPath)
                        && agentSettings.similar(new JSONObject(MEApplicationUtil.readFileToString(ASFileAccessUtil.getFileAsInputStream(settingsPath))))) {
                    logger.log(Level.FINE, "No change in {0}", settingsPath);
                    continue;
                }
                writeTenantFile(settingsPath, agentSettings, MEAgentServerConstants.meServerProvisioningFile, null, meTenantUUID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while publishing server provisioning json", e);
        }
    }

    private JSONObject getAgentSettingsJson(String meTenantUUID) {
        MEAgentServerConstants constants = MEAgentServerConstants.getInstance();
        // Starts from the JSON that MEPEUtils builds for the tenant, then adds the files array,
        // the slot values and the image detect duration on top.
        JSONObject agentSettings = MEPEUtils.getInstance().constructMePeJson(meTenantUUID);
        JSONArray files = new JSONArray();
        // The VM list entry appears only when VM_MODIFIED_TIME is stored; its path sits under the
        // web context path.
        addFile(files, MEVMManager.VM_LIST_JSON, constants.contextPath + MEAgentServerConstants.FORWARD_SLASH + MEVMManager.VM_LIST_JSON_URL_PATH, MEVMManager.VM_MODIFIED_TIME);
        // One host agent entry per OS type; the OS-specific parameter name is both the file key
        // and the name of its modification-time parameter.
        for (String osType : MEMetadataHandler.OS_TYPES) {
            String hostParam = MEMetadataHandler.getOsParam(osType, MEAgentServerConstants.ME_HOST_AGENT_WIN, MEAgentServerConstants.ME_HOST_AGENT_LIN, MEAgentServerConstants.ME_HOST_AGENT_MAC);
            addFile(files, hostParam, constants.contextPath + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.ME_AGENT_DATA + MEAgentServerConstants.FORWARD_SLASH
                    + MEAgentServerConstants.ME_HOST_ROOT + MEAgentServerConstants.FORWARD_SLASH + osType + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.ME_HOST_AGENT_MANIFEST, hostParam);
        }
        // App store entries use the tenant's relative client data directory, unlike the host agent
        // entries, which use the shared context path.
        for (String osType : MEMetadataHandler.OS_TYPES) {
            String storeParam = MEMetadataHandler.getOsParam(osType, MEAgentServerConstants.ME_APP_STORE_WIN, MEAgentServerConstants.ME_APP_STORE_LINUX, MEAgentServerConstants.ME_APP_STORE_MAC);
            addFile(files, storeParam, MEAgentServerConstants.getRelativeClientDataDir(meTenantUUID) + MEAgentServerConstants.FORWARD_SLASH + osType
                    + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.meFwAgentMetaFile, storeParam);
        }
        agentSettings.put("files", files);
        // When slots are disabled, the three slot keys are left out. When enabled, a missing value
        // goes to put as null, which org.json treats as removing the key. A non-numeric value
        // throws NumberFormatException and ends the publish run.
        if (!MEAgentServerSettings.getInstance().getSlotDisable()) {
            for (String slotParam : SLOT_PARAMS) {
                String slotValue = MEAgentServerDataProvider.getInstance().getServerMetadataParams(slotParam);
                agentSettings.put(slotParam.toLowerCase(), slotValue == null ? null : Long.valueOf(slotValue));
            }
        }
        agentSettings.put("agent_image_detect_duration", constants.agentImageDetectDuration);
        return agentSettings;
    }

    private void addFile(JSONArray files, String fileKey, String filePath, String timeParam) {
        // An entry whose time parameter is not stored is dropped, so the files array may be empty;
        // a non-numeric time throws NumberFormatException out to the publish loop.
        String modifiedTime = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(timeParam);
        if (modifiedTime != null) {
            JSONObject file = new JSONObject();
            file.put(MEAgentServerConstants.FILE_KEY, fileKey);
            file.put(MEAgentServerConstants.FILE_PATH, filePath);
            file.put(MEAgentServerConstants.MOD_TIME, Long.valueOf(modifiedTime));
            files.put(file);
        }
    }

    /**
     * Writes a per-tenant file and sends it to the file-update listeners.
     */
    public void writeTenantFile(String filePath, JSONObject content, String fileName, String osType, String meTenantUUID) throws Exception {
        // getBytes uses the platform default charset. The write comes before the dispatch, so
        // listeners hear only about files already written, and a failed write sends no message.
        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, content.toString().getBytes());
        logger.log(Level.INFO, "Published {0}", filePath);
        ListenerDispatch.getInstance().dispatchMessage(new ListenerMessage<>(ListenerName.ME_FILE_UPDATE_LISTENER, new MEFileUpdateMessage(fileName, filePath, osType, meTenantUUID)));
    }

    /**
     * The given tenant, or every tenant's UUID when it is null.
     */
    public List<String> getTenantUUIDs(String tenantUUID) throws Exception {
        // A given UUID is returned as is, without checking that the tenant exists.
        if (tenantUUID != null) {
            return Collections.singletonList(tenantUUID);
        }
        List<String> tenantUUIDs = new ArrayList<>();
        DataObject tenantDo = METenantDataProvider.getInstance().getTenantDetails(null);
        if (tenantDo != null) {
            Iterator<Row> tenantRows = tenantDo.getRows("MeTenantDetails");
            // Rows without a TENANT_UUID are skipped, and a null DataObject gives an empty list,
            // in which case publishing writes nothing.
            while (tenantRows.hasNext()) {
                String meTenantUUID = (String) tenantRows.next().get("TENANT_UUID");
                if (meTenantUUID != null) {
                    tenantUUIDs.add(meTenantUUID);
                }
            }
        }
        return tenantUUIDs;
    }
}
