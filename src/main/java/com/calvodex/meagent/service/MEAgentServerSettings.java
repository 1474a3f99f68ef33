/*
 * Holds four Boolean switches in one shared instance created when the class loads, with plain
 * getters and setters. By default binary copy, checksum verification and checksum building are on,
 * and slot disabling is off. MEAgentServerFilesHandler reads getSlotDisable to decide whether slot
 * values go into the provisioning JSON. TestServerHome.reset puts three of the switches back to
 * these defaults.
 */
package com.calvodex.meagent.service;

/**
 * Switches read from mefw-server.conf. Each has a default, so none is ever null.
 */
public class MEAgentServerSettings {

    private static final MEAgentServerSettings INSTANCE = new MEAgentServerSettings();

    private Boolean binaryCopyEnable = true;
    private Boolean verifyChecksum = true;
    private Boolean buildChecksum = true;
    private Boolean slotDisable = false;

    public static MEAgentServerSettings getInstance() {
        return INSTANCE;
    }

    public Boolean getBinaryCopyEnable() {
        return binaryCopyEnable;
    }

    public void setBinaryCopyEnable(Boolean binaryCopyEnable) {
        this.binaryCopyEnable = binaryCopyEnable;
    }

    public Boolean getVerifyChecksum() {
        return verifyChecksum;
    }

    public void setVerifyChecksum(Boolean verifyChecksum) {
        this.verifyChecksum = verifyChecksum;
    }

    public Boolean getBuildChecksum() {
        return buildChecksum;
    }

    public void setBuildChecksum(Boolean buildChecksum) {
        this.buildChecksum = buildChecksum;
    }

    public Boolean getSlotDisable() {
        return slotDisable;
    }

    public void setSlotDisable(Boolean slotDisable) {
        this.slotDisable = slotDisable;
    }
}
