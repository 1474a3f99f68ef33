/*
 * Patch cleanup that deletes the Windows host agent zip files and the upgrader executable from the
 * published agent-data directory. Any failure is logged and not thrown.
 */
package com.calvodex.meagent.service.patch;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PPM31260201 {
    private static final Logger LOGGER = MELoggerHandler.getServerLogger();
    private static final String FORWARD_SLASH = "/";

    /**
     * Deletes that finished before an exception stay done, and the deletes after it are skipped.
     */
    public static void postPPM31260201() {
        try {
            deleteOldZipFiles();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred during postPPM31260201 :: Exception is :: ", e);
        }
    }

    public static void deleteOldZipFiles() throws Exception {
        String hostAgentZip = "/mehostagent/upgrade/windows/ARM64/mehostagentwin.zip";
        String hostAgentUpdateZip = "/mehostagent/upgrade/windows/mehostagentwin.zip";
        String publishUrlSuffix = "agent-data/MeHostAgent/windows";
        // Each path joins server home, the published directory and agent-data/MeHostAgent/windows
        // with forward slashes. With a server home of /srv and a published directory of pub, this
        // gives /srv/pub/agent-data/MeHostAgent/windows/ARM64/mehostagentwin.zip.
        String publishUrlArmFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + "/ARM64/mehostagentwin.zip";
        String publishUrlx86File = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + "/x86/mehostagentwin.zip";
        String publishUrlWinFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + "/mehostagentwin.zip";
        String publishUrlWinExeFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + "/mehostagentupgrader.exe";

        // Each file is checked for existence first, so an absent file is skipped rather than
        // passed to deleteFile.
        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlWinFile)) {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlWinFile);
        }
        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlArmFile)) {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlArmFile);
        }
        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlx86File)) {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlx86File);
        }
        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlWinExeFile)) {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlWinExeFile);
        }
        // Logged after all four checks, whether or not any file existed.
        LOGGER.info("Old host agent zip files deleted successfully.");
    }
}
