/*
 * Picks implementations for the parsers and the header API. A class named in the server
 * configuration is made by reflection through its no-argument constructor, and a shared default is
 * used otherwise. The application metadata parser falls back to MEAgentHandler when no class is
 * named or making it fails. The header API gives null in those cases, and the host agent parser is
 * always MEHostAgentMetadataHandler. The provisioning API is a single nested instance that builds
 * published file paths.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.applicationagent.provision.MEAgentHandler;
import com.calvodex.meagent.applicationagent.provision.MEApplicationMetadataConfigParser;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataConfigParser;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the framework's APIs, or the product classes that mefw-server.conf names in their place.
 */
public class MEAgentApiFactoryProvider {

    private static final Logger LOGGER = MELoggerHandler.getServerLogger();
    /**
     * Created once when the class loads and shared by every caller.
     */
    private static final MEAgentProvisioningAPI PROVISIONING_API = new MEAgentProvisioningAPI();

    public static MEAgentProvisioningAPI getMeAgentProvisioningAPI() {
        return PROVISIONING_API;
    }

    /**
     * The class named by ME_APPMETADATA_CONFIGPARSER_CLASSNAME, else MEAgentHandler.
     */
    public static MEApplicationMetadataConfigParser getAgentMetaDataConfigParserAPI() {
        // The class name is read again on every call, and a configured class is made anew each
        // time, unlike the shared default.
        String className = MEAgentServerConstants.getInstance().properties.getProperty(MEAgentServerConstants.ME_APPMETADATA_CONFIGPARSER_CLASSNAME);
        if (!MEApplicationUtil.isEmptyString(className)) {
            try {
                // A class that does not implement the parser interface fails the cast with
                // ClassCastException, which the catch also turns into the default.
                return (MEApplicationMetadataConfigParser) getImplClassInstanceFromConf(className.trim());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot load application metadata parser " + className + ", using the default", e);
            }
        }
        return MEAgentHandler.getInstance();
    }

    public static MEHostAgentMetadataConfigParser getHostAgentMetaDataConfigParserAPI() {
        return MEHostAgentMetadataHandler.getInstance();
    }

    public static Object getImplClassInstanceFromConf(String className) throws Exception {
        // Class.forName loads and initializes the class; any reflective failure is passed to the
        // caller.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * The product's header class named by ME_PE_CLASSNAME, or null when none is named or it
     * cannot be made.
     */
    public static MEPEHeaderAPI getPEHeaderApi() {
        // Read from a field of MEAgentServerConstants, not looked up in the properties like the
        // parser class.
        String className = MEAgentServerConstants.getInstance().mePeAppConfigClass;
        if (MEApplicationUtil.isEmptyString(className)) {
            return null;
        }
        try {
            return (MEPEHeaderAPI) getImplClassInstanceFromConf(className.trim());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot load header class " + className, e);
            return null;
        }
    }

    public static class MEAgentProvisioningAPI {

        /**
         * The path of a published file: server home / published directory / relative path.
         */
        public String getMetadataFilePath(String relativePath) {
            // Parts are joined with forward slashes: home /srv/me, published directory pub and
            // a/b.json give /srv/me/pub/a/b.json.
            return ASSystemPropertiesHandler.getServerHome() + MEAgentServerConstants.FORWARD_SLASH
                    + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + MEAgentServerConstants.FORWARD_SLASH + relativePath;
        }
    }
}
