/*
 * Declares two operations that return lists of host agent metadata beans, one without input and
 * one taking a name-to-bean map.
 */
package com.calvodex.meagent.hostagent.provision;

import java.util.List;
import java.util.Map;

public interface MEHostAgentMetadataConfigParser {

    List<MEHostAgentMetadataBean> hostAgentProvisioning();
    List<MEHostAgentMetadataBean> hostAgentUpgrade(Map<String, MEHostAgentMetadataBean> hostAgentTags);


}
