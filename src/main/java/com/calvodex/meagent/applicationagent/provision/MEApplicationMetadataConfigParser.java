package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Map;

/**
 * 
 * This interface is meant for the parser implementations to separate agent-specific and server-specific provisioning data
 *
 */
public interface MEApplicationMetadataConfigParser {

    /**
     *  To fetch the details of app agents
     * @param applicationAgentCriteria the criteria to filter the list of application-agents
     * @return a list of bean objects. Each bean object contains one agent provisioning details
     */
    List<MEApplicationMetadataBean> applicationAgentProvisioning(Criteria applicationAgentCriteria);
    
    /**
     * Builds metadata beans for an upgrade from agent beans keyed by Long and the given customer
     * application-agent data object.
     */
    List<MEApplicationMetadataBean> applicationAgentUpgrade(Map<Long,MEApplicationAgentBean> applicationAgentBeanMap, DataObject customerApplicationAgentDO);
}
