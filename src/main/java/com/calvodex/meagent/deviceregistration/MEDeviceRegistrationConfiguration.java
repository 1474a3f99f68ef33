/*
 * Holds the device registration settings as one Properties object inside a single shared instance
 * that is created when the class loads. readConfigurationSettingsFromFile builds the file path
 * from the server home and the framework conf directory. It then swaps in the whole Properties
 * object that readProperties returns, so settings from an earlier read are dropped, not merged.
 */
package com.calvodex.meagent.deviceregistration;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Device registration settings, read from conf/MEAgentFramework/device-registration.conf.
 */
public class MEDeviceRegistrationConfiguration {

    private static final MEDeviceRegistrationConfiguration INSTANCE = new MEDeviceRegistrationConfiguration();
    private final Logger logger = MELoggerHandler.getServerLogger();
    /**
     * Starts empty, so any read before the first load finds no settings.
     */
    private Properties configurationSettings = new Properties();

    public static MEDeviceRegistrationConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * A missing file is logged by readProperties and leaves the settings empty.
     */
    public void readConfigurationSettingsFromFile() throws Exception {
        String confFile = ASSystemPropertiesHandler.getServerHome() + File.separator + MEAgentServerConstants.CONF_FILEPATH + File.separator + "device-registration.conf";
        configurationSettings = MEApplicationUtil.getInstance().readProperties(confFile);
        logger.log(Level.INFO, "Device registration settings read: {0}", configurationSettings.size());
    }
}
