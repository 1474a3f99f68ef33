/*
 * Builds and serves a map from application_tag to MEHostAgentMetadataBean, using two JSON arrays,
 * an agent-side one and a server-side one. The first entry seen for a tag creates a bean from that
 * JSON. Any later entry for the same tag merges its JSON into the existing bean and then
 * overwrites a fixed set of fields, so which array is handled second decides the final values. The
 * no-argument constructor leaves the map null: lookups then return null and setHostAgentTag does
 * nothing until setHostAgentTags supplies a map.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.applicationagent.provision.MEApplicationAgentConfigProcessor;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEHostAgentConfigProcessor extends MEApplicationAgentConfigProcessor {

    private final Logger logger = MELoggerHandler.getServerLogger();
    protected Map<String, MEHostAgentMetadataBean> hostAgentTags = null;

    public MEHostAgentConfigProcessor(){
        super();
    }

    public MEHostAgentConfigProcessor(String agentMetadataFilePath, String serverMetadataFilePath) throws Exception {

        // Created before fetchFromFile so the map is ready if that call reaches the overrides
        // below, which index it without a null check.
        hostAgentTags = new HashMap<>();
        fetchFromFile(agentMetadataFilePath, serverMetadataFilePath);

    }

    @Override
    protected void addAgentMetaObj(JSONArray agentMeAddonsArray) {
        if(agentMeAddonsArray != null) {
            for (int i = 0; i < agentMeAddonsArray.length(); i++) {

                JSONObject agentObj = agentMeAddonsArray.getJSONObject(i);
                // get throws JSONException when application_tag is absent, which stops the whole
                // loop. A non-string tag fails the cast.
                String tag = (String) agentObj.get("application_tag");

                MEHostAgentMetadataBean meHostAgentTag = hostAgentTags.get(tag);
                if(meHostAgentTag == null){
                    meHostAgentTag = new MEHostAgentMetadataBean(agentObj);
                    hostAgentTags.put(tag, meHostAgentTag);
                }else{
                    // On a repeat tag, the version and detached signature are set from opt
                    // unconditionally, so a later entry lacking those keys resets them to null.
                    // The two checksums change only when signed_data is present. For example, a
                    // second entry with just application_tag clears the version and signature but
                    // keeps both checksums.
                    meHostAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meHostAgentTag.getJsonObject()));
                    JSONObject signedData = (JSONObject) agentObj.opt("signed_data");
                    if(signedData != null)
                        meHostAgentTag.setApplicationChecksum((String) signedData.opt("host_agent_zip_checksum"));
                    meHostAgentTag.setApplicationVersion((String) agentObj.opt("application_version"));
                    if(signedData != null)
                        meHostAgentTag.setApplicationUpgraderChecksum((String) signedData.opt("host_agent_upgrader_checksum"));
                    meHostAgentTag.setDetachedSign((String) agentObj.opt("detached_signature"));
                    hostAgentTags.put(tag, meHostAgentTag);
                }
            }
        }
    }
    @Override
    protected void addServerMetaObj(JSONArray serverMeAddonsArray) {
        if(serverMeAddonsArray != null) {
            for (int i = 0; i < serverMeAddonsArray.length(); i++) {

                JSONObject agentObj = serverMeAddonsArray.getJSONObject(i);
                String tag = (String) agentObj.get("application_tag");

                MEHostAgentMetadataBean meHostAgentTag = hostAgentTags.get(tag);
                if(meHostAgentTag == null){
                    meHostAgentTag = new MEHostAgentMetadataBean(agentObj);
                    hostAgentTags.put(tag, meHostAgentTag);
                }else{
                    // All four URL setters run unconditionally with opt results, so a server entry
                    // missing, say, publish_url sets that URL to null on the existing bean.
                    meHostAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meHostAgentTag.getJsonObject()));
                    meHostAgentTag.setApplicationLocalUrl((String) agentObj.opt("application_local_url"));
                    meHostAgentTag.setApplicationPublishUrl((String) agentObj.opt("publish_url"));
                    meHostAgentTag.setApplicationUpgraderPublishUrl((String) agentObj.opt("application_upgrader_publish_url"));
                    meHostAgentTag.setApplicationUpgraderLocalUrl((String) agentObj.opt("application_upgrader_local_url"));
                    hostAgentTags.put(tag, meHostAgentTag);
                }
            }

        }
    }
    @Override
    public MEHostAgentMetadataBean getConfigForAgentTag(String hostAgentTag) {

        // Returns null both when the map is null and when the tag is absent. A tag stored with a
        // null bean also yields null.
        if(hostAgentTags != null && hostAgentTags.containsKey(hostAgentTag))
            return hostAgentTags.get(hostAgentTag);

        return null;
    }

    public void setHostAgentTag(String hostAgentTag, MEHostAgentMetadataBean metadataBean) {

        // Silently ignored when the map is null, as after the no-argument constructor.
        if(hostAgentTags != null)
            hostAgentTags.put(hostAgentTag, metadataBean);
    }

    public Map<String, MEHostAgentMetadataBean> getHostAgentTags() {
        // Returns the live map itself, so changes made by the caller are seen by
        // getConfigForAgentTag and by later merges.
        return hostAgentTags;
    }

    public void setHostAgentTags(Map<String, MEHostAgentMetadataBean> hostAgentTags) {
        // Replaces the map wholesale. Passing null makes lookups return null and setHostAgentTag a
        // no-op.
        this.hostAgentTags = hostAgentTags;
    }
}
