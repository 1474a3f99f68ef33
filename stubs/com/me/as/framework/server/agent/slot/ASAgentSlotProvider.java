// Stand-in for the host server framework's slot provider (ASAgentSlotProvider): keeps the slot
// listeners and hands each new slot setting to them.
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ASAgentSlotProvider {

    private static final ASAgentSlotProvider INSTANCE = new ASAgentSlotProvider();
    private final List<ASAgentSlotMetaInfoModifiedListener> listeners = new CopyOnWriteArrayList<>();

    public static ASAgentSlotProvider getInstance() {
        return INSTANCE;
    }

    public void addListener(ASAgentSlotMetaInfoModifiedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The host's own call when its slot settings change. */
    public void slotInfoModified(ASAgentSlotInfoBean slotInfoBean) throws Exception {
        for (ASAgentSlotMetaInfoModifiedListener listener : listeners) {
            listener.metadataInfoModified(slotInfoBean);
        }
    }
}
