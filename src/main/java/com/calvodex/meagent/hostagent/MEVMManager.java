/*
 * Keeps a VM name list in step between a config file under the server home (or a built-in default
 * list when that file is absent), a stored server metadata param and a published vm-list.json
 * file. compareVMData decides which text to publish, storing new text with a modified time when it
 * differs from the stored value. generateVMListJSON writes that text to the metadata file path and
 * republishes agent settings, or skips when compareVMData returns null.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEVMManager {
    private static final Logger LOGGER = MELoggerHandler.getMeHostAgentLogger();
    /**
     * Metadata param name under which the list text is stored.
     */
    private final String vmKey = "vm_name_list";
    public static final String VM_LIST_JSON = "vm-list-json";
    public static final String VM_MODIFIED_TIME = "vm_list_last_modified_time";
    private static final String FORWARD_SLASH = "/";
    public static final String VM_LIST_JSON_URL_PATH = "agent-data/vm-list.json";

    /**
     * Shared instance returned by getInstance.
     */
    public static final MEVMManager MEVM_MANAGER = new MEVMManager();

    public static MEVMManager getInstance() {
        return MEVM_MANAGER;
    }

    private String compareVMData() {
        String vmWareFile = null;
        try {
            String filePath = ASSystemPropertiesHandler.getServerHome() + File.separator + "conf/MEAgentFramework" + File.separator + "vm-list.json";
            if (new File(filePath).exists()) {
                LOGGER.log(Level.INFO, "vm-list json created from default file");
                InputStream inputStream = ASFileAccessUtil.getFileAsInputStream(filePath);
                vmWareFile = MEApplicationUtil.readFileToString(inputStream);
                String fromDB = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(vmKey);
                // When the file and the stored value differ, the file text is stored and returned.
                if (fromDB != null) {
                    // Published file location. If this file is missing, unchanged text is still
                    // returned so the file gets written again.
                    String vmFilePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(VM_LIST_JSON_URL_PATH);
                    // The comparison ignores case, so a file that differs from the stored text
                    // only in letter case counts as unchanged.
                    if (fromDB.equalsIgnoreCase(vmWareFile) && ASApiFactoryProvider.getFileAccessAPI().isFileExists(vmFilePath)) {
                        return null;
                    } else {
                        // Stores only on a real content change, so the modified time moves only
                        // then.
                        if (!fromDB.equalsIgnoreCase(vmWareFile)) {
                            storeVMList(vmWareFile);
                        }
                        return vmWareFile;
                    }
                }else if(!MEApplicationUtil.isEmptyString(vmWareFile)) {
                    storeVMList(vmWareFile);
                }
            } else { //Adding the defaults manually in case vm-list.json file is not in FS.
                LOGGER.log(Level.INFO, "vm-list json created from default values");
                vmWareFile = "{\"vm_name_list\":[\"Virtual\",\"KVM\",\"VirtualBox\",\"HVM\",\"VMware\"]}";
                String fromDB = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(vmKey);
                if (fromDB == null) {
                    storeVMList(vmWareFile);
                    return vmWareFile;
                } else if (!fromDB.equalsIgnoreCase(vmWareFile)) {
                    storeVMList(vmWareFile);
                    return vmWareFile;
                } else {
                    // Unlike the file branch, an unchanged default still returns text, so each
                    // generateVMListJSON call rewrites and republishes it.
                    return fromDB;
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The method then returns whatever vmWareFile held at that
            // point: the text read so far, or null.
            LOGGER.log(Level.WARNING, "Caught exception while comparing/adding vm-list json", e);
        }
        return vmWareFile;
    }


    /**
     * Stores the vm-list json text and its modified time in epoch seconds, e.g. 1,234,567 ms
     * becomes "1234".
     */
    private void storeVMList(String vmListJson) {
        // Both params are written on each store, so the modified time always goes with the current
        // text.
        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(vmKey, vmListJson);
        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(VM_MODIFIED_TIME, String.valueOf(MEApplicationUtil.getCurrentTime()));
    }

    public void generateVMListJSON() {
        try {
            String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(VM_LIST_JSON_URL_PATH);
            // A null from compareVMData (no change) counts as an empty object, so nothing is
            // written or published.
            JSONObject vmWareListJson = new JSONObject(Objects.requireNonNullElse(compareVMData(), "{}"));
            // A null or an empty object such as "{}" reaches this skip.
            if (vmWareListJson.length() == 0) {
                LOGGER.log(Level.INFO, "no changes in the VMList json, hence not writing to file.");
                return;
            }
            // The text is re-serialised by JSONObject and encoded in the platform default charset,
            // so its spacing and key order may differ from the source file.
            ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, vmWareListJson.toString().getBytes());
            // Publishing happens only after the write succeeds; a failed write skips it.
            MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson();
            LOGGER.log(Level.FINE, "VMList json is written.");
        } catch (Exception e) {
            // Every failure ends here and is not rethrown, so callers get no signal that nothing
            // was published.
            LOGGER.log(Level.WARNING, "Caught exception while generating vmware-list json.", e);
        }
    }
}
