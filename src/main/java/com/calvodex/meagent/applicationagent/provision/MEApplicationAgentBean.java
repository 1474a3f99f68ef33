/*
 * Holds an application agent's row fields and the metadata beans of its tags.
 * fetchApplicationAgent fills it from the agent row and from the tags found in the agent's files.
 * The provisioning code then reads and removes entries through the map getter.
 */
package com.calvodex.meagent.applicationagent.provision;

import java.util.HashMap;
import java.util.Map;

/**
 * One application agent and its metadata beans, keyed by application tag.
 */
public class MEApplicationAgentBean {

    private Long meApplicationAgentId;
    private String meApplicationAgentName = null;
    private String meApplicationAgentUUID = null;
    private String agentMetadataFile = null;
    private String serverMetadataFile = null;
    /**
     * Starts empty, so the getter returns an empty map rather than null unless the setter stores
     * null.
     */
    private Map<String, MEApplicationMetadataBean> meApplicationMetadataMap = new HashMap<>();

    public MEApplicationAgentBean(Long meApplicationAgentId) {
        this.meApplicationAgentId = meApplicationAgentId;
    }

    /**
     * Copies the agent's fields and its metadata map.
     */
    public MEApplicationAgentBean(MEApplicationAgentBean agentBean) {
        this.meApplicationAgentId = agentBean.meApplicationAgentId;
        this.meApplicationAgentName = agentBean.meApplicationAgentName;
        this.meApplicationAgentUUID = agentBean.meApplicationAgentUUID;
        this.agentMetadataFile = agentBean.agentMetadataFile;
        this.serverMetadataFile = agentBean.serverMetadataFile;
        // The new HashMap lets tags be added to or removed from the copy without touching the
        // source, but both maps hold the same bean objects.
        this.meApplicationMetadataMap = new HashMap<>(agentBean.meApplicationMetadataMap);
    }

    public Long getMeApplicationAgentId() {
        return meApplicationAgentId;
    }

    public String getMeApplicationAgentName() {
        return meApplicationAgentName;
    }

    public void setMeApplicationAgentName(String meApplicationAgentName) {
        this.meApplicationAgentName = meApplicationAgentName;
    }

    public String getMeApplicationAgentUUID() {
        return meApplicationAgentUUID;
    }

    public void setMeApplicationAgentUUID(String meApplicationAgentUUID) {
        this.meApplicationAgentUUID = meApplicationAgentUUID;
    }

    public String getAgentMetadataFile() {
        return agentMetadataFile;
    }

    public void setAgentMetadataFile(String agentMetadataFile) {
        this.agentMetadataFile = agentMetadataFile;
    }

    public String getServerMetadataFile() {
        return serverMetadataFile;
    }

    public void setServerMetadataFile(String serverMetadataFile) {
        this.serverMetadataFile = serverMetadataFile;
    }

    public Map<String, MEApplicationMetadataBean> getMeApplicationMetadataMap() {
        // Returns the live map, not a copy; removing entries through it, as
        // applicationAgentProvisioning does, changes this bean.
        return meApplicationMetadataMap;
    }

    public void setMeApplicationMetadataMap(Map<String, MEApplicationMetadataBean> meApplicationMetadataMap) {
        // Stores the given map as it is, so later changes by the caller show through this bean.
        this.meApplicationMetadataMap = meApplicationMetadataMap;
    }

    public MEApplicationMetadataBean getMEApplicationAgentMetadata(String applicationTag) {
        return meApplicationMetadataMap.get(applicationTag);
    }

    public void addMEApplicationMetadata(MEApplicationMetadataBean metadataBean) {
        // Keyed by the bean's tag, so a second bean with the same tag replaces the first; a null
        // tag is stored under the null key.
        meApplicationMetadataMap.put(metadataBean.getApplicationTag(), metadataBean);
    }
}
