// Stand-in for the host server framework's slot change listener contract (ASAgentSlotMetaInfoModifiedListener).
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

public interface ASAgentSlotMetaInfoModifiedListener {

    void metadataInfoModified(ASAgentSlotInfoBean slotInfoBean) throws Exception;
}
