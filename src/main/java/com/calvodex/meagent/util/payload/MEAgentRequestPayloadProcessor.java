/*
 * Parses an agent request JSON into two public fields, the resource UUID string and the data
 * object. A request missing either one is rejected with INVALID_OBJECT.
 */
package com.calvodex.meagent.util.payload;

import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;

import org.json.JSONObject;

/**
 * Splits an agent request into the sending resource and its data.
 */
public class MEAgentRequestPayloadProcessor {

    public String me_resource_id = null;
    public JSONObject data = null;

    public void parseAgentRequestData(JSONObject requestJson) throws MEAgentException {
        // The fields are set before the check, so after a rejection they still hold whatever was
        // found.
        me_resource_id = requestJson.optString("me_resource_UUID", null);
        data = requestJson.optJSONObject("data");
        if (me_resource_id == null || data == null) {
            throw new MEAgentException("Agent request needs me_resource_UUID and data: " + requestJson, MEAgentErrorCodes.INVALID_OBJECT);
        }
    }
}
