// Stand-in for the host server framework's slot allocation task (ASAgentSlotAllocationHandler).
// Slot allocation belongs to the host; this stand-in only logs the run.
package com.me.as.framework.server.agent.slot;

import java.util.logging.Logger;

public class ASAgentSlotAllocationHandler {

    private static final ASAgentSlotAllocationHandler INSTANCE = new ASAgentSlotAllocationHandler();

    public static ASAgentSlotAllocationHandler getInstance() {
        return INSTANCE;
    }

    public void executeTask(boolean slotDisabled) {
        Logger.getLogger(ASAgentSlotAllocationHandler.class.getName()).info("Agent slot allocation task run, slots disabled: " + slotDisabled);
    }
}
