/*
 * Builds one JSON file for each tenant and OS type and writes it under that tenant's client data
 * directory. Each file is the JSON that MEPEUtils builds for the tenant, with the OS's application
 * agent store added under application_agents. The store array is fetched once per OS from
 * MEMetadataHandler and reused for every tenant of that OS. After every file is written, the agent
 * settings are republished. Any exception ends the run and is only logged, so files written before
 * it stay as they are.
 */
package com.calvodex.meagent.applicationagent.activation;

import com.calvodex.meagent.applicationagent.provision.MEMetadataHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEPEUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes each tenant's application agent store.
 */
public class MEAgentActivationHandler {

    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Returns a new handler on each call; the logger is its only state.
     */
    public static MEAgentActivationHandler getInstance() {
        return new MEAgentActivationHandler();
    }

    public void publishTenantApplicationAgentStore() {
        publishTenantApplicationAgentStore(null, null);
    }

    /**
     * Writes tenants/&lt;tenant&gt;/&lt;os&gt;/application-agent-store.json for the tenant (null: every
     * tenant) and the OS types (null: all three), then republishes the tenants' settings files.
     */
    public void publishTenantApplicationAgentStore(String tenantUUID, Set<String> osTypes) {
        try {
            // With a set given, only those OS folders are rewritten; for example, a set holding
            // only the Linux type leaves the Windows and Mac files of each tenant untouched.
            Collection<String> storeOsTypes = osTypes == null ? MEMetadataHandler.OS_TYPES : osTypes;
            List<String> tenantUUIDs = MEAgentServerFilesHandler.getInstance().getTenantUUIDs(tenantUUID);
            for (String osType : storeOsTypes) {
                // Fetched outside the tenant loop, so every tenant's JSON for this OS receives the
                // same array object.
                JSONArray store = MEMetadataHandler.getInstance().getApplicationAgentStore(osType);
                for (String meTenantUUID : tenantUUIDs) {
                    JSONObject tenantStore = MEPEUtils.getInstance().constructMePeJsonWithOutServerInfo(meTenantUUID);
                    tenantStore.put("application_agents", store);
                    String storePath = MEAgentServerConstants.getFullClientDataDirByTargetId(meTenantUUID) + MEAgentServerConstants.FORWARD_SLASH
                            + osType + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.meFwAgentMetaFile;
                    MEAgentServerFilesHandler.getInstance().writeTenantFile(storePath, tenantStore, MEAgentServerConstants.meFwAgentMetaFile, osType, meTenantUUID);
                }
            }
            // Takes the same tenantUUID argument, null included, that selected the tenant list
            // above.
            MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(tenantUUID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while publishing tenant application agent store", e);
        }
    }
}
