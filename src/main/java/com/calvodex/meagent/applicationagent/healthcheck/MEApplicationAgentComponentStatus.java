package com.calvodex.meagent.applicationagent.healthcheck;

import org.json.JSONObject;

/**
 * Status of one application agent component as an agent reports it.
 */
public class MEApplicationAgentComponentStatus {

    private String application_tag = "--";
    private String application_version = "--";
    private Integer status = null;
    private String status_message = "--";

    public MEApplicationAgentComponentStatus() {
    }

    public String getApplication_tag() {
        return application_tag;
    }

    public String getApplication_version() {
        return application_version;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatus_message() {
        return status_message;
    }

    /**
     * Copies only the keys present in jsonObject, so absent keys keep their current values.
     */
    public void jsonMapper(JSONObject jsonObject) {
        String val = (String) jsonObject.opt("application_tag");
        if (val != null)
            application_tag = val;
        val = (String) jsonObject.opt("application_version");
        if (val != null)
            application_version = val;
        if (jsonObject.has("status"))
            status = jsonObject.getInt("status");
        val = (String) jsonObject.opt("status_message");
        if (val != null)
            status_message = val;
    }
}
