package com.calvodex.meagent.util;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Base header API, used when the factory provider supplies none. Its configuration is always null.
 */
public class MEPEHeaderAPI {
    // Implement this class and set this class to static varibale in ME Agent framework API Factory Provider.
    // Uses in constructing MEPEJson, so implement it according to product.
    public JSONObject applicationConfiguration(String tenantUUID, String... args){
       return null;
    }
    /**
     * Only four keys are required. serverIP, serverSecIP and serverFlatName may be absent and then
     * come from getProperty as null. containsKey ignores Properties defaults.
     */
    public JSONObject serverInfoJson(Properties prop) throws Exception{
        JSONObject serverInfo = new JSONObject();
        if(prop.containsKey("protocol") && prop.containsKey("httpPort") && prop.containsKey("httpsPort") && prop.containsKey("serverHostName")) {
            serverInfo.put("serveripaddress", prop.getProperty("serverIP"));
            serverInfo.put("serversecipaddress", prop.getProperty("serverSecIP"));
            serverInfo.put("servername", prop.getProperty("serverHostName"));
            serverInfo.put("serverflatname", prop.getProperty("serverFlatName"));
            serverInfo.put("serverprotocol", prop.getProperty("protocol"));
            serverInfo.put("serverport", prop.getProperty("httpPort"));
            serverInfo.put("serversecureport", prop.getProperty("httpsPort"));
            return serverInfo;
        }else {
            throw new Exception("Important parameter missing");
        }
    }
}
