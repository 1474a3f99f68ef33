/*
 * Adds three upgrader fields to MEApplicationMetadataBean: a local URL, a publish URL and a
 * checksum. The JSON constructor reads the URLs from top-level keys and the checksums from the
 * signed data the superclass exposes. The tag-name constructor leaves all three upgrader fields
 * null. The setters let MEHostAgentConfigProcessor overwrite them when merging repeat tags.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.applicationagent.provision.MEApplicationMetadataBean;

import org.json.JSONObject;

public class MEHostAgentMetadataBean extends MEApplicationMetadataBean {

    String applicationUpgraderLocalUrl = null;
    String applicationUpgraderPublishUrl = null;
    String applicationUpgraderChecksum = null;

    public MEHostAgentMetadataBean(JSONObject jsonObject){
        super(jsonObject);
        // A missing key gives null through opt, and a non-string value fails the cast.
        applicationUpgraderPublishUrl = (String) jsonObject.opt("application_upgrader_publish_url");
        applicationUpgraderLocalUrl = (String) jsonObject.opt("application_upgrader_local_url");
        JSONObject signedData = getSignedData();
        if(signedData!=null) {
        	// Runs only when signed data exists. It also replaces the application checksum with
        	// host_agent_zip_checksum, which becomes null if that key is missing.
        	applicationUpgraderChecksum = (String) signedData.opt("host_agent_upgrader_checksum");
            setApplicationChecksum((String) signedData.opt("host_agent_zip_checksum"));
        }
    }
    public MEHostAgentMetadataBean(String tagName){
        super(tagName);
    }

    public void setApplicationUpgraderLocalUrl(String localUrl) {
        this.applicationUpgraderLocalUrl = localUrl;
    }

    public void setApplicationUpgraderPublishUrl(String publishUrl) {
        this.applicationUpgraderPublishUrl = publishUrl;
    }
    public void setApplicationUpgraderChecksum(String applicationUpgraderChecksum) {
        this.applicationUpgraderChecksum = applicationUpgraderChecksum;
    }

    public String getApplicationUpgraderLocalUrl() {
        return applicationUpgraderLocalUrl;
    }

    public String getApplicationUpgraderPublishUrl() {
        return applicationUpgraderPublishUrl;
    }
    public String getApplicationUpgraderChecksum() {
        return applicationUpgraderChecksum;
    }
}
