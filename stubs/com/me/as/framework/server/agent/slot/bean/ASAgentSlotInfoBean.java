// Stand-in for the host server framework's agent slot settings (ASAgentSlotInfoBean).
package com.me.as.framework.server.agent.slot.bean;

public class ASAgentSlotInfoBean {

    private final int minuteSlotCount;
    private final int minuteSlotResetTime;
    private final int slotExpiryInterval;

    public ASAgentSlotInfoBean(int minuteSlotCount, int minuteSlotResetTime, int slotExpiryInterval) {
        this.minuteSlotCount = minuteSlotCount;
        this.minuteSlotResetTime = minuteSlotResetTime;
        this.slotExpiryInterval = slotExpiryInterval;
    }

    public int getMinuteSlotCount() {
        return minuteSlotCount;
    }

    public int getMinuteSlotResetTime() {
        return minuteSlotResetTime;
    }

    public int getSlotExpiryInterval() {
        return slotExpiryInterval;
    }
}
