/*
 * Builds a list of application metadata beans from two JSON arrays, one of agent-side entries and
 * one of server-side entries, read from file paths, from streams, or from paths stored in the
 * MeApplicationAgent row for an application name. Each array element is matched to a bean already
 * in the list by its application_tag. An unmatched tag becomes a new bean. A matched one gets the
 * element merged into its JSON and some fields overwritten. Within one fetch call the agent array
 * is applied before the server array, so a server entry with the same tag lands on the bean the
 * agent entry created. The list is shared state: each fetch adds to it and getConfigForAgentTag
 * reads from it.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class to read the metadata configuration files and add/append it to the metadata bean
 *
 */
public class MEApplicationAgentConfigProcessor {

    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * The add methods keep one bean per tag as judged by indexOf, but appendApplicationMetadata
     * and setMEApplicationMetadataList skip that check, and the setter may store null, which the
     * null guards below allow for.
     */
    protected List<MEApplicationMetadataBean> meApplicationMetadataList = new ArrayList<>();

    /**
     * Both files are parsed at once; a bad path or bad JSON surfaces here as the MEAgentException
     * raised by fetchFromFile.
     */
    public MEApplicationAgentConfigProcessor(String agentMetadataFilePath, String serverMetadataFilePath) throws Exception {
        fetchFromFile(agentMetadataFilePath, serverMetadataFilePath);
    }

    /**
     * Starts with an empty list; callers fill it through fetchFromStream, fetchFromFile or
     * appendApplicationMetadata.
     */
    public MEApplicationAgentConfigProcessor() {
    }

    /**
     * 
     * @param applicationName
     * @throws Exception will be thrown if error occurs in setting input streams
     */
    public MEApplicationAgentConfigProcessor(String applicationName) throws Exception {
        // Filters MeApplicationAgent rows on APPLICATION_AGENT_NAME against the given name.
        Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), applicationName, 0);
        DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(appAgentCriteria);
        if(!meApplicationAgentDo.isEmpty()) {
            logger.log(Level.FINE, "ME Application Agent data object is found");
            // The file paths come from this single row, even if the criteria matched more rows.
            Row meAgentDoRow = meApplicationAgentDo.getRow("MeApplicationAgent");
            String agentMetadata_file_path = (String) meAgentDoRow.get("AGENT_METADATA_FILE");
            String serverMetadata_file_path = (String) meAgentDoRow.get("SERVER_METADATA_FILE");
            // Either path column may be null: fetchFromFile skips a null path and fails only when
            // both are null.
            fetchFromFile(agentMetadata_file_path,serverMetadata_file_path);
        }else{
            logger.log(Level.SEVERE, "ME Application Agent data object is not found");
            throw new Exception("ME Application Agent data not found");
        }
    }

    /**
     * 
     * @param agentMetaStream
     * @param serverMetaStream
     * @throws Exception will be thrown if error occurs in reading input stream
     */
    public void fetchFromStream(InputStream agentMetaStream, InputStream serverMetaStream) throws Exception {
        // At least one stream is required, and a null one is skipped. If the server stream fails
        // after the agent stream was read, the agent beans stay in the list.
        if ((agentMetaStream != null) || (serverMetaStream != null)) {
            try {
                if (agentMetaStream != null) {
                    addAgentMetaObj(MEApplicationUtil.getInstance().readJSONArray(agentMetaStream));
                }
                if (serverMetaStream != null) {
                    addServerMetaObj(MEApplicationUtil.getInstance().readJSONArray(serverMetaStream));
                }
            } catch (JSONException e) {
                this.logger.log(Level.SEVERE, "Invalid JSON format in the file", e);
                // Unlike fetchFromFile, failures are rethrown as plain Exception with the cause
                // attached.
                throw new Exception("Invalid JSON format in the file", e);
            } catch (IOException ie) {
                this.logger.log(Level.SEVERE, "Error reading the file", ie);
                throw new Exception("Error reading the file file", ie);
            }
        } else {
            this.logger.log(Level.SEVERE, "Invalid File Paths");
            throw new Exception("Invalid File Paths");
        }
    }

    /**
     * 
     * @param agentMeAddonsArray is given as input and enriches meApplicationMetadataList with agent specific metadata
     */
    protected void addAgentMetaObj(JSONArray agentMeAddonsArray) {
        if (agentMeAddonsArray != null) {
            for (int i = 0; i < agentMeAddonsArray.length(); i++) {
                JSONObject agentObj = agentMeAddonsArray.getJSONObject(i);
                // get throws JSONException when application_tag is missing, so the fetch methods
                // report a tagless entry as invalid JSON.
                String tag = (String)agentObj.get("application_tag");
                // The lookup goes through MEApplicationMetadataBean.equals against a probe bean
                // built from the tag alone. For example, with a list of [A] and an array of [A,
                // B], A merges into index 0 and B is appended at index 1.
                int index = this.meApplicationMetadataList.indexOf(new MEApplicationMetadataBean(tag));
                if (index == -1) {
                    MEApplicationMetadataBean meAgentTag = new MEApplicationMetadataBean(agentObj);
                    this.meApplicationMetadataList.add(meAgentTag);
                } else {
                    MEApplicationMetadataBean meAgentTag = this.meApplicationMetadataList.get(index);
                    // The merged result replaces the bean's JSON object in place.
                    meAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meAgentTag.getJsonObject()));
                    // The checksum changes only when the repeated tag's entry carries signed_data.
                    JSONObject signedData = (JSONObject)agentObj.opt("signed_data");
                    if (signedData != null)
                        meAgentTag.setApplicationChecksum((String)signedData.opt("checksum_value"));
                    // opt gives null for an absent key, so a repeated entry without
                    // application_version or detached_signature clears these fields, while the
                    // checksum keeps its old value.
                    meAgentTag.setApplicationVersion((String)agentObj.opt("application_version"));
                    meAgentTag.setDetachedSign((String)agentObj.opt("detached_signature"));
                    this.meApplicationMetadataList.set(index, meAgentTag);
                }
            }
        }
    }

    /**
     * 
     * @param serverMeAddonsArray is given as input and enriches meApplicationMetadataList with RMD-server specific metadata
     */
    protected void addServerMetaObj(JSONArray serverMeAddonsArray) {
        if (serverMeAddonsArray != null) {
            for (int i = 0; i < serverMeAddonsArray.length(); i++) {
                JSONObject agentObj = serverMeAddonsArray.getJSONObject(i);
                String tag = (String)agentObj.get("application_tag");
                int index = this.meApplicationMetadataList.indexOf(new MEApplicationMetadataBean(tag));
                if (index == -1) {
                    // A new bean is built from the server entry alone only when no earlier entry
                    // carried this tag.
                    MEApplicationMetadataBean meAgentTag = new MEApplicationMetadataBean(agentObj);
                    this.meApplicationMetadataList.add(meAgentTag);
                } else {
                    MEApplicationMetadataBean meAgentTag = this.meApplicationMetadataList.get(index);
                    meAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meAgentTag.getJsonObject()));
                    // Absent application_local_url or publish_url keys set these fields to null on
                    // the existing bean.
                    meAgentTag.setApplicationLocalUrl((String)agentObj.opt("application_local_url"));
                    meAgentTag.setApplicationPublishUrl((String)agentObj.opt("publish_url"));
                    this.meApplicationMetadataList.set(index, meAgentTag);
                }
            }
        }
    }

    /**
     * @param agentMetadataFilePath the location in RMD-server file system where the agent provisioning-json is kept
     * @param serverMetadataFilePath the location in RMD-server file system where the server provisioning-json is kept
     * @throws Exception will be thrown if error occurs in reading input stream
     */
    public void fetchFromFile(String agentMetadataFilePath, String serverMetadataFilePath) throws Exception {
        if ((agentMetadataFilePath != null) || (serverMetadataFilePath != null)) {
            try {
                if (agentMetadataFilePath != null) {
                    addAgentMetaObj(MEApplicationUtil.getInstance().readJSONArray(agentMetadataFilePath));
                }
                if (serverMetadataFilePath != null) {
                    addServerMetaObj(MEApplicationUtil.getInstance().readJSONArray(serverMetadataFilePath));
                }
            } catch (JSONException e) {
                this.logger.log(Level.SEVERE, "Invalid JSON format in the file", e);
                // JSON and read errors both map to VERIFICATION_FAILED, and two null paths map to
                // INVALID_OBJECT. The original exception is only logged, not chained.
                throw new MEAgentException("Invalid JSON format in the metadata file", MEAgentErrorCodes.VERIFICATION_FAILED);
            } catch (IOException ie) {
                this.logger.log(Level.SEVERE, "Error reading the file", ie);
                throw new MEAgentException("Error reading the metadata file file", MEAgentErrorCodes.VERIFICATION_FAILED);
            }
        } else {
            this.logger.log(Level.SEVERE, "Invalid File Paths");
            throw new MEAgentException("Invalid Metadata file Paths", MEAgentErrorCodes.INVALID_OBJECT);
        }
    }

    /**
     *  the method to find a metadata object for the specified application
     * @param applicationTag
     * @return the metadata object for the given application-tag
     */
    public MEApplicationMetadataBean getConfigForAgentTag(String applicationTag) {
        // Returns null when the list is null, is empty or lacks the tag. Otherwise it returns the
        // first matching bean itself, so changes the caller makes show up in the list.
        if ((this.meApplicationMetadataList != null) && (!this.meApplicationMetadataList.isEmpty())) {
            int index = this.meApplicationMetadataList.indexOf(new MEApplicationMetadataBean(applicationTag));
            if (index != -1) {
                return this.meApplicationMetadataList.get(index);
            }
        }
        return null;
    }

    /**
     * No tag check is made, so a duplicate tag added here is hidden from getConfigForAgentTag by
     * the earlier bean. Nothing happens if the list is null.
     */
    public void appendApplicationMetadata(MEApplicationMetadataBean metadataBean) {
        if (this.meApplicationMetadataList != null) {
            this.meApplicationMetadataList.add(metadataBean);
        }
    }

    /**
     * Hands out the live list, so the caller sees later fetches and can change it.
     */
    public List<MEApplicationMetadataBean> getMEApplicationMetadataList() {
        return this.meApplicationMetadataList;
    }

    /**
     * Keeps the caller's list reference, so later fetch calls add to that same list.
     */
    public void setMEApplicationMetadataList(List<MEApplicationMetadataBean> applicationTags) {
        this.meApplicationMetadataList = applicationTags;
    }
}
