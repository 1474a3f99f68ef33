/*
 * Builds the JSON that registers this agent: a "meagent" object holding an
 * application_server_register block (server UUID, base URL, tenant UUID and optionally server
 * info) plus a product "configuration" entry. Server connection settings are pushed into the
 * shared singleton through the setters and read later by MEPEHeaderAPI.serverInfoJson, so they
 * must be set before any build that includes server info. The header API comes from
 * MEAgentApiFactoryProvider, falling back to a plain MEPEHeaderAPI whose configuration is null.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEPEUtils {

    private static MEPEUtils mepeUtils = new MEPEUtils();
    /**
     * Setters write here under the key names serverInfoJson looks up. Properties is a Hashtable,
     * so a null value throws NullPointerException.
     */
    private Properties serverSettings = new Properties();

    public void setServerIP(String serverIP) {
        this.serverSettings.put("serverIP", serverIP);
    }

    public void setServerHostName(String serverHostName) {
        this.serverSettings.put("serverHostName", serverHostName);
    }

    public void setServerFlatName(String serverFlatName) {
        this.serverSettings.put("serverFlatName", serverFlatName);
    }

    public void setServerSecIP(String serverSecIP) {
        this.serverSettings.put("serverSecIP", serverSecIP);
    }

    public void setHttpPort(String httpPort) {
        this.serverSettings.put("httpPort", httpPort);
    }

    public void setHttpsPort(String httpsPort) {
        this.serverSettings.put("httpsPort", httpsPort);
    }

    public void setProtocol(String protocol) {
        this.serverSettings.put("protocol", protocol);
    }

    private final Logger logger = MELoggerHandler.getServerLogger();

    public static MEPEUtils getInstance()
    {
        return mepeUtils;
    }

    /**
     * Never throws: failures are logged and an empty object is returned. An empty tenant UUID
     * makes the register helper return null, so the next put fails and the result is {} with no
     * meagent key. The same happens when protocol, ports or host name are unset.
     */
    public JSONObject constructMePeJson(String meTenantUUID, String ... args)
    {
        JSONObject meAgentJson = new JSONObject();
        JSONObject applicationJson = new JSONObject();
        try {
            applicationJson = getMEApplicationRegisterJson(applicationJson, meTenantUUID);
            MEPEHeaderAPI peHeaderApi = (MEAgentApiFactoryProvider.getPEHeaderApi() == null) ? new MEPEHeaderAPI() : MEAgentApiFactoryProvider.getPEHeaderApi();
            applicationJson.put("configuration", peHeaderApi.applicationConfiguration(meTenantUUID, args));
            meAgentJson.put("meagent", applicationJson);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in writting Server MEPE Json {0}", e);
        }
        return meAgentJson;
    }

    /**
     * Same as constructMePeJson but omits serverinfo, so it works before the server settings are
     * set.
     */
    public JSONObject constructMePeJsonWithOutServerInfo(String meTenantUUID, String ... args)
    {
        JSONObject meAgentJson = new JSONObject();
        JSONObject applicationJson = new JSONObject();
        try {
            applicationJson = getMEApplicationRegisterJson(applicationJson, meTenantUUID, false);
            MEPEHeaderAPI peHeaderApi = (MEAgentApiFactoryProvider.getPEHeaderApi() == null) ? new MEPEHeaderAPI() : MEAgentApiFactoryProvider.getPEHeaderApi();
            applicationJson.put("configuration", peHeaderApi.applicationConfiguration(meTenantUUID, args));
            meAgentJson.put("meagent", applicationJson);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in writting Server MEPE Json {0}", e);
        }
        return meAgentJson;
    }

    private JSONObject getSlotObject(Properties props)
    {
        JSONObject refreshObject = new JSONObject();
        refreshObject.put("refresh_time_interval", "90");
        return refreshObject;
    }

    public JSONObject getMEApplicationRegisterJson(JSONObject jsonObject, String meTenantUUID) throws Exception
    {
        return getMEApplicationRegisterJson(jsonObject ,meTenantUUID, true);
    }
    
    /**
     * Returns the given object with application_server_register added, or null when isEmptyString
     * treats the tenant UUID as empty. With isServerInfo true, serverInfoJson throws unless
     * protocol, httpPort, httpsPort and serverHostName have all been set.
     */
    public JSONObject getMEApplicationRegisterJson(JSONObject jsonObject, String meTenantUUID, boolean isServerInfo) throws Exception {
        if (!MEApplicationUtil.isEmptyString(meTenantUUID)) {
            logger.log(Level.FINE, "Tenant UUID is not null");
            Properties props = MEAgentServerConstants.getInstance().properties;
            JSONObject applicationRegisterJson = new JSONObject();
            applicationRegisterJson.put("server_uuid", props.getProperty("SERVER_UUID"));
            applicationRegisterJson.put("server_base_url", props.getProperty("CONTEXT_PATH"));
            applicationRegisterJson.put("me_tenant_uuid", meTenantUUID);
            MEPEHeaderAPI peHeaderApi = (MEAgentApiFactoryProvider.getPEHeaderApi() == null) ? new MEPEHeaderAPI() : MEAgentApiFactoryProvider.getPEHeaderApi();
            if(isServerInfo) {
                JSONObject serverInfo = peHeaderApi.serverInfoJson(serverSettings);
                applicationRegisterJson.put("serverinfo", serverInfo);
            }
            jsonObject.put("application_server_register", applicationRegisterJson);
            return jsonObject;
        } else {

        	logger.log(Level.WARNING, "Tenant UUID can't be null or empty");
            return null;

        }
    }

}
