/*
 * Wraps one tag's manifest JSON. When built from JSON, its known keys are copied into fields; the
 * tag-only constructor leaves the other fields null and the JSON an empty object. Setters let the
 * provisioning code fill in the METADATA_ID and other values later. Because equality and hash rest
 * on the tag alone, a HashSet keeps one bean per tag even when versions or checksums differ.
 */
package com.calvodex.meagent.applicationagent.provision;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One application tag of an agent manifest: one binary for one OS and architecture. Two beans are
 * equal when their tags are.
 */
public class MEApplicationMetadataBean {

    private JSONObject jsonObject = new JSONObject();
    private String applicationTag = null;
    private String applicationVersion = null;
    private String applicationChecksum = null;
    private String applicationLocalUrl = null;
    private String applicationPublishUrl = null;
    private String detachedSign = null;
    private Long meAppMetadataId = null;
    private Integer applicationType = null;

    public MEApplicationMetadataBean(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        // opt returns null for an absent key, so missing keys leave their fields null; a key
        // holding a value that is not a string fails the cast.
        applicationTag = (String) jsonObject.opt("application_tag");
        applicationVersion = (String) jsonObject.opt("application_version");
        applicationLocalUrl = (String) jsonObject.opt("application_local_url");
        applicationPublishUrl = (String) jsonObject.opt("publish_url");
        detachedSign = (String) jsonObject.opt("detached_signature");
        // The checksum comes only from signed_data.checksum_value, never from a top-level key;
        // without signed_data it stays null.
        JSONObject signedData = getSignedData();
        if (signedData != null) {
            applicationChecksum = (String) signedData.opt("checksum_value");
        }
    }

    public MEApplicationMetadataBean(String applicationTag) {
        this.applicationTag = applicationTag;
    }

    /**
     * The manifest's signed_data object, or null when it has none.
     */
    public JSONObject getSignedData() {
        // Checks for null because setJsonObject can store null.
        return jsonObject == null ? null : jsonObject.optJSONObject("signed_data");
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getApplicationTag() {
        return applicationTag;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationChecksum() {
        return applicationChecksum;
    }

    public void setApplicationChecksum(String applicationChecksum) {
        this.applicationChecksum = applicationChecksum;
    }

    public String getApplicationLocalUrl() {
        return applicationLocalUrl;
    }

    public void setApplicationLocalUrl(String applicationLocalUrl) {
        this.applicationLocalUrl = applicationLocalUrl;
    }

    public String getApplicationPublishUrl() {
        return applicationPublishUrl;
    }

    public void setApplicationPublishUrl(String applicationPublishUrl) {
        this.applicationPublishUrl = applicationPublishUrl;
    }

    public String getDetachedSign() {
        return detachedSign;
    }

    public void setDetachedSign(String detachedSign) {
        this.detachedSign = detachedSign;
    }

    public Long getMeAppMetadataId() {
        return meAppMetadataId;
    }

    public void setMeAppMetadataId(Long meAppMetadataId) {
        this.meAppMetadataId = meAppMetadataId;
    }

    public Integer getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(Integer applicationType) {
        this.applicationType = applicationType;
    }

    @Override
    public boolean equals(Object other) {
        // Version, checksum, URLs and METADATA_ID are ignored; two beans with the same tag and
        // versions 1.0 and 2.0 are equal.
        return other instanceof MEApplicationMetadataBean && Objects.equals(applicationTag, ((MEApplicationMetadataBean) other).applicationTag);
    }

    @Override
    public int hashCode() {
        // Hashes the tag only, matching equals; a null tag hashes to 0.
        return Objects.hashCode(applicationTag);
    }
}
