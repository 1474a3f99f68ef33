/*
 * Holds the agent framework's server-side configuration. A lazily created shared instance reads
 * mefw-server.conf from the server home on first access, fills public fields such as contextPath,
 * publishedDirRelativeUrl and meUpdateServiceClass, and pushes boolean flags into
 * MEAgentServerSettings. Alongside it sit the property keys, JSON file names, folder names and
 * numeric codes used across the agent, plus two helpers that build per-tenant data paths. The
 * first getInstance call triggers the configuration load, so that call decides the values every
 * later caller sees.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentServerConstants {
	
	private static final Logger LOGGER = MELoggerHandler.getServerLogger();
	private static MEAgentServerConstants instance = null;
	
	/**
	 * Stores the new instance before loading the config into it. If loading fails, the object
	 * keeps its defaults (null strings, agentImageDetectDuration of 10), and later calls return it
	 * without retrying.
	 */
	public static MEAgentServerConstants getInstance() {
    	
        if (instance == null) {
            instance = new MEAgentServerConstants();
            try {
				instance.getMeConstantsFromConf();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while initializing Me fw constants....", e);
			}
        }  

        return instance;
    }
    
    public static String meServerProvisioningFile = "server-provisioning.json";
    public static String meFwAgentMetaFile = "application-agent-store.json";
    public static String meAgentSettings = "hostagent-settings.json";

	/**
	 * Property names used as keys into the Properties read from mefw-server.conf.
	 */
	public static final String PUBLISHED_DIR_RELATIVE_URL = "PUBLISHED_DIR_RELATIVE_URL";

	public static final String LOCAL_DIR_RELATIVE_URL = "LOCAL_DIR_RELATIVE_URL";

	public static final String CONTEXT_PATH = "CONTEXT_PATH";

	public static final String PROVISIONING_CLASS = "PROVISIONING_CLASS";

	public static final String ME_APPMETADATA_CONFIGPARSER_CLASSNAME= "ME_APPMETADATA_CONFIGPARSER_CLASSNAME";

	public static final String AGENT_IMAGE_DETECT_DURATION = "AGENT_IMAGE_DETECT_DURATION";

	public static final String ME_PE_CLASSNAME = "ME_PE_CLASSNAME";

	public static final String IS_BINARYFILE_COPY = "IS_BINARYFILE_COPY";

	public static final String IS_BUILD_CHECKSUM = "IS_BUILD_CHECKSUM";

	public static final String IS_VERIFY_CHECKSUM = "IS_VERIFY_CHECKSUM";

	public static final String SERVER_UUID = "SERVER_UUID";

	public static final String DISABLE_AGENT_SLOT = "DISABLE_AGENT_SLOT";

	public static final String APPLICATION_STATUS_PROCESSOR = "APPLICATION_STATUS_PROCESSOR";

	public static final String ME_FILE_UPDATES = "ME_FILE_UPDATES";
	public static final String RUNTIME_FILE_PATH = "RUNTIME_FILE_PATH";
	/**
	 * Folder segment appended to the configured CONTEXT_PATH to form contextPath.
	 */
	public static final String ME_AGENT_ROOT = "me-agent";
	public static final String ME_AGENT_DATA = "agent-data";

	public static final String AGENT_FOLDER = "agent";

	public static final String FILE_KEY = "name";
	public static final String FILE_PATH = "value";
	public static final String MOD_TIME = "modified_time";
	public static final String ME_ASYNC_SERVICE_CLASS = "com.calvodex.meagent.service.MEAgentAsyncService";

	public static final String ME_APP_STORE_WIN = "appagentstore-win";
    public static final String ME_APP_STORE_LINUX = "appagentstore-linux";
	public static final String ME_APP_STORE_MAC = "appagentstore-mac";
	

	public static final String ME_HOST_ROOT = "MeHostAgent";
	/**
	 * Folder segment placed between the context path and the target id in the tenant paths built
	 * below.
	 */
	public static final String ME_TENANTS = "tenants";

	public static final String ME_HOST_AGENT_SETTINGS = "mehostagent-settings";
	public static final String ME_HOST_AGENT_WIN = "mehostagent-manifest-win";
	public static final String ME_HOST_AGENT_LIN = "mehostagent-manifest-linux";
	public static final String ME_HOST_AGENT_MAC = "mehostagent-manifest-mac";
	public static final String ME_HOST_AGENT_MANIFEST = "hostagent-manifest.json";
	public static final String ME_SERVER_PROVISIONING = "meserverprovisioning";

	public static final String ME_AGENT_APPLICATION = "ME Agent Framework";
	public static final String FORWARD_SLASH = "/";
	/**
	 * Relative to the server home; joined with File.separator and mefw-server.conf to locate the
	 * config file.
	 */
	public static final String CONF_FILEPATH="conf/MEAgentFramework";
	
	/**
	 * Filled by getMeConstantsFromConf. publisedDirwocontext holds the raw
	 * PUBLISHED_DIR_RELATIVE_URL value, and publishedDirRelativeUrl is that value with contextPath
	 * appended.
	 */
	public String publishedDirRelativeUrl = null;
	public String publisedDirwocontext = null;
	public String contextPath = null;
	public String localDirRelativeUrl = null;
	public String meUpdateServiceClass = null;
	public String mePeAppConfigClass = null;
	/**
	 * The default of 10 is kept unless AGENT_IMAGE_DETECT_DURATION is present in the config.
	 */
	public Long agentImageDetectDuration = 10L;
	public Properties properties;
	public String runTimeFilePath = null;
	public static final String ME_APPLICATION_TAG = "application_tag";
	public static final String ME_APPLICATION_VERSION = "application_version";
	public static final String ME_APPLICATION_LOCAL_URL = "application_local_url";
	public static final String ME_APPLICATION_PUBLISH_URL = "publish_url";
	public static final String ME_HOST_AGENT_CHECKSUM="host_agent_zip_checksum";
	public static final String CHECKSUM_VALUE="checksum_value";
	public static final String SIGNED_DATA="signed_data";
	public static final String DETACHED_SIGNATURE="detached_signature";
	public static final String ME_HOST_AGENT_UPGRADER_CHECKSUM="host_agent_upgrader_checksum";
	public static final String ME_APPLICATION_UPGRADER_LOCAL_URL="application_upgrader_local_url";
	public static final String ME_APPLICATION_UPGRADER_PUBLISH_URL="application_upgrader_publish_url";
	/**
	 * Numeric codes that distinguish the agent binary from its upgrader.
	 */
	public static final Integer AGENT_BINARY  = 0;
	public static final Integer AGENT_UPGRADER = 1;
	public static final String WINDOWS ="windows";
	public static final String LINUX_OS ="linux";
	public static final String MAC_OS ="mac";
	/**
	 * Numeric platform codes: COMMON_PLATFORM is 0, and the Windows, Linux and Mac codes follow as
	 * 1 to 3.
	 */
	public static final int COMMON_PLATFORM = 0;
	public static final int WINDOWS_PLATFORM = 1;
	public static final int LINUX_PLATFORM = 2;
	public static final int MAC_PLATFORM = 3;
	/**
	 * Asks the provisioning API for the metadata path of "tenants/<targetId>", e.g. "tenants/t1";
	 * any exception is logged and null is returned.
	 */
	public static String getFullClientDataDirByTargetId(String targetId){
		String fullClientDataUrl = null;
		try {
			fullClientDataUrl = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(ME_TENANTS+FORWARD_SLASH+targetId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Me agent server home..", e);
		}
	        
	    return fullClientDataUrl;
	}
	/**
	 * Builds a slash-joined path from the config. With CONTEXT_PATH "ctx" and no
	 * RUNTIME_FILE_PATH, target "t1" gives "ctx/me-agent/tenants/t1"; with RUNTIME_FILE_PATH "rt"
	 * it gives "rt/ctx/me-agent/tenants/t1".
	 */
	public static String getRelativeClientDataDir(String targetId){
		if(MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)) {
			return MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + ME_TENANTS+FORWARD_SLASH+targetId;
		}
	    return MEAgentServerConstants.getInstance().runTimeFilePath+FORWARD_SLASH + MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + ME_TENANTS+FORWARD_SLASH+targetId;
	}
	/**
	 * Runs once, from the first getInstance call. Its own catch means a failure at any step keeps
	 * the fields already set and leaves the rest at their defaults. For example, a non-numeric
	 * AGENT_IMAGE_DETECT_DURATION leaves the duration at 10 after every other field has been set.
	 */
	private void getMeConstantsFromConf(){
		try {
			String confFileName = ASSystemPropertiesHandler.getServerHome() +File.separator +CONF_FILEPATH+File.separator+"mefw-server.conf";
			properties = MEApplicationUtil.getInstance().readProperties(confFileName);
			// A missing CONTEXT_PATH becomes an empty string, so contextPath is then "/me-agent";
			// with "ctx" it is "ctx/me-agent".
			String context_path = properties.getProperty(CONTEXT_PATH)==null?"":properties.getProperty(CONTEXT_PATH);
			this.contextPath = context_path + "/" +ME_AGENT_ROOT;
			this.publisedDirwocontext = properties.getProperty(PUBLISHED_DIR_RELATIVE_URL);
			// Puts the published dir in front of contextPath only when that value is non-blank:
			// "pub" gives "pub" + File.separator + "ctx/me-agent", while null or whitespace yields
			// contextPath alone.
			this.publishedDirRelativeUrl =  (!(this.publisedDirwocontext==null || this.publisedDirwocontext.trim().isEmpty()))?this.publisedDirwocontext+File.separator+this.contextPath:this.contextPath;
			this.localDirRelativeUrl = properties.getProperty(LOCAL_DIR_RELATIVE_URL);
			// Class name that MEAgentAsyncService loads by reflection to run the pre- and
			// post-provisioning hooks.
			this.meUpdateServiceClass = properties.getProperty(PROVISIONING_CLASS);
			this.mePeAppConfigClass = properties.getProperty(ME_PE_CLASSNAME);
			// Becomes an empty string when absent, which getRelativeClientDataDir treats as having
			// no runtime prefix.
			this.runTimeFilePath = properties.getProperty(RUNTIME_FILE_PATH)==null?"":properties.getProperty(RUNTIME_FILE_PATH);
			String isBinaryCopyEnable = properties.getProperty(IS_BINARYFILE_COPY);
			// Each flag is pushed into MEAgentServerSettings only when its value is non-empty, so
			// absent keys leave that object's own values untouched. Boolean.parseBoolean maps
			// anything other than a case-insensitive "true" to false.
			if(!MEApplicationUtil.isEmptyString(isBinaryCopyEnable)) {
				MEAgentServerSettings.getInstance().setBinaryCopyEnable(Boolean.parseBoolean(isBinaryCopyEnable));
			}
			String isVerifyChecksum =properties.getProperty(IS_VERIFY_CHECKSUM);
			if(!MEApplicationUtil.isEmptyString(isVerifyChecksum)){
				MEAgentServerSettings.getInstance().setVerifyChecksum(Boolean.parseBoolean(isVerifyChecksum));
			}
			String isBuildChecksum = properties.getProperty(IS_BUILD_CHECKSUM);
			if(!MEApplicationUtil.isEmptyString(isBuildChecksum)){
				MEAgentServerSettings.getInstance().setBuildChecksum(Boolean.parseBoolean(isBuildChecksum));
			}
			String isSlotDisable = properties.getProperty(DISABLE_AGENT_SLOT);
			if(!MEApplicationUtil.isEmptyString(isSlotDisable)){
				MEAgentServerSettings.getInstance().setSlotDisable(Boolean.parseBoolean(isSlotDisable));
			}
			// Long.parseLong throws on non-numeric text, and the catch below logs that.
			this.agentImageDetectDuration = properties.getProperty(AGENT_IMAGE_DETECT_DURATION) == null ? this.agentImageDetectDuration : Long.parseLong(properties.getProperty(AGENT_IMAGE_DETECT_DURATION));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Me fw constants....", e);
		}
	}
}
