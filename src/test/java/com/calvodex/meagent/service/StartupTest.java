/*
 * Tests the startup task and the settings it publishes. executeTask records the build, publishes
 * the VM list and a server-provisioning.json per tenant, and runs provisioning hooks around the
 * manifest parser. Other tests check file-update notices and slot changes. The recording classes
 * append hook calls and file-update messages to static lists, which setUp clears. A recorder on
 * the framework logger adds log messages to EVENTS as well, so hook calls and log lines land in
 * one ordered list. tearDown clears the class names set on the constants singleton so no later
 * test loads them.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.TestServerHome;
import com.calvodex.meagent.applicationagent.activation.MEAgentActivationHandler;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.listeners.ListenerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.server.listeners.MEFileUpdateListener;
import com.calvodex.meagent.server.listeners.MEFileUpdateMessage;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEPEHeaderAPI;
import com.calvodex.meagent.util.MEPEUtils;
import com.me.as.framework.server.agent.slot.ASAgentSlotProvider;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.meagent.TestServerHome.published;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest {

    /**
     * Holds both hook calls and log messages, so their relative order can be checked.
     */
    static final List<String> EVENTS = new ArrayList<>();
    static final List<MEFileUpdateMessage> FILE_UPDATES = new ArrayList<>();

    /**
     * Public, static and with a no-argument constructor so it can be loaded from the name stored
     * in meUpdateServiceClass.
     */
    public static class RecordingProvisioning implements MEAgentServerInterface {
        public void preProvisioningService() {
            EVENTS.add("pre");
        }

        public void postProvisioningService() {
            EVENTS.add("post");
        }
    }

    public static class RecordingFileListener implements MEFileUpdateListener {
        public void onFileUpdateEvent(MEFileUpdateMessage eventData) {
            FILE_UPDATES.add(eventData);
        }
    }

    /**
     * The object returned here appears under meagent.configuration in the header, as the header
     * test checks.
     */
    public static class ProductHeader extends MEPEHeaderAPI {
        public JSONObject applicationConfiguration(String tenantUUID, String... args) {
            return new JSONObject().put("product", "demo");
        }
    }

    private final Handler logRecorder = TestServerHome.recorder(EVENTS);

    @BeforeEach
    void setUp() throws Exception {
        TestServerHome.reset();
        EVENTS.clear();
        FILE_UPDATES.clear();
        Logger.getLogger("MEAgentFrameworkLogger").addHandler(logRecorder);
    }

    @AfterEach
    void tearDown() {
        Logger.getLogger("MEAgentFrameworkLogger").removeHandler(logRecorder);
        MEAgentServerConstants.getInstance().meUpdateServiceClass = null;
        MEAgentServerConstants.getInstance().mePeAppConfigClass = null;
    }

    private JSONObject settingsOf(String tenantUUID) throws Exception {
        return new JSONObject(Files.readString(published("tenants/" + tenantUUID + "/server-provisioning.json")));
    }

    /**
     * Counts file-update messages for server-provisioning.json, which gives the number of times
     * the settings file was republished.
     */
    private long settingsWrites() {
        return FILE_UPDATES.stream().filter(m -> m.getFileName().equals("server-provisioning.json")).count();
    }

    @Test
    void startRecordsBuildOnceAndPublishesVmListAndTenantSettings() throws Exception {
        String tenantUUID = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        // Two starts still leave one build history row.
        new MEAgentAsyncService().executeTask(new Properties());
        new MEAgentAsyncService().executeTask(new Properties());

        assertEquals(List.of(List.of("31260201")), TestServerHome.query("SELECT BUILD_NUMBER FROM MeAgentBuildHistory"));
        // The published VM list contains VirtualBox, read from the framework's default list.
        assertTrue(Files.readString(published("agent-data/vm-list.json")).contains("VirtualBox"));
        JSONObject settings = settingsOf(tenantUUID);
        JSONObject register = settings.getJSONObject("meagent").getJSONObject("application_server_register");
        assertEquals(tenantUUID, register.getString("me_tenant_uuid"));
        assertEquals("localhost", register.getJSONObject("serverinfo").getString("servername"));
        // Entry 0 of files is the VM list, and its modified_time equals the stored
        // vm_list_last_modified_time param.
        JSONObject vmList = settings.getJSONArray("files").getJSONObject(0);
        assertEquals("vm-list-json", vmList.getString("name"));
        assertEquals("/me-agent/agent-data/vm-list.json", vmList.getString("value"));
        assertEquals(MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("vm_list_last_modified_time"), String.valueOf(vmList.getLong("modified_time")));
        // agent_image_detect_duration is 10 with no setting changed.
        assertEquals(10, settings.getInt("agent_image_detect_duration"));
    }

    @Test
    void changedVmListIsStoredAndItsTimeReachesTheTenantSettings() throws Exception {
        String tenantUUID = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        new MEAgentAsyncService().executeTask(new Properties());
        // The time is set back to 1000 and a conf vm-list holding Parallels is added, so the next
        // start stores the new list with a fresh time.
        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("vm_list_last_modified_time", "1000");
        TestServerHome.write("conf/MEAgentFramework/vm-list.json", "{\"vm_name_list\":[\"Parallels\"]}");
        try {
            new MEAgentAsyncService().executeTask(new Properties());
            assertTrue(MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("vm_name_list").contains("Parallels"));
            String time = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("vm_list_last_modified_time");
            assertNotEquals("1000", time);
            assertEquals(time, String.valueOf(settingsOf(tenantUUID).getJSONArray("files").getJSONObject(0).getLong("modified_time")));

            // The stored list now matches the file, so setting the time back to 1000 no longer
            // triggers a store, and the time stays 1000.
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("vm_list_last_modified_time", "1000");
            new MEAgentAsyncService().executeTask(new Properties());
            assertEquals("1000", MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("vm_list_last_modified_time"));
        } finally {
            // The conf file is removed so later tests start from the default VM list.
            Files.delete(TestServerHome.HOME.resolve("conf/MEAgentFramework/vm-list.json"));
        }
    }

    @Test
    void provisioningHooksRunAroundTheManifestParser() {
        MEAgentServerConstants.getInstance().meUpdateServiceClass = RecordingProvisioning.class.getName();
        new MEAgentAsyncService().executeTask(new Properties());
        int pre = EVENTS.indexOf("pre");
        int parserStart = EVENTS.indexOf("------------------------------------ START OF ME AGENT MANIFEST PARSER ------------------------------------");
        int parserEnd = EVENTS.indexOf("------------------------------------ END OF ME AGENT MANIFEST PARSER ------------------------------------");
        int post = EVENTS.indexOf("post");
        // The pre hook runs before the parser's start log line, and the post hook runs after its
        // end line.
        assertTrue(pre >= 0 && pre < parserStart && parserStart < parserEnd && parserEnd < post, EVENTS.toString());
    }

    @Test
    void unknownProvisioningClassIsSkippedAndTheStartGoesOn() {
        // A class name that does not resolve is logged as "meUpdateServiceClass not found" and the
        // start still reaches the parser's end.
        MEAgentServerConstants.getInstance().meUpdateServiceClass = "com.example.NoSuchProvisioning";
        new MEAgentAsyncService().executeTask(new Properties());
        assertTrue(EVENTS.stream().anyMatch(e -> e.startsWith("meUpdateServiceClass not found")));
        assertTrue(EVENTS.contains("------------------------------------ END OF ME AGENT MANIFEST PARSER ------------------------------------"));
    }

    @Test
    void fileUpdateListenersFromConfHearOfEachTenantFile() throws Exception {
        String acme = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        String beta = METenantDataProvider.getInstance().addMETenant("Beta", "msp");
        // File-update listeners are named in the ME_FILE_UPDATES property; finally removes it so
        // it does not reach other tests.
        MEAgentServerConstants.getInstance().properties.setProperty("ME_FILE_UPDATES", RecordingFileListener.class.getName());
        try {
            new MEAgentAsyncService().executeTask(new Properties());
        } finally {
            MEAgentServerConstants.getInstance().properties.remove("ME_FILE_UPDATES");
        }
        List<String> tenants = new ArrayList<>();
        // Each message is for server-provisioning.json, with a path under its own tenant folder.
        // Both tenants are expected among the senders.
        for (MEFileUpdateMessage message : FILE_UPDATES) {
            assertEquals("server-provisioning.json", message.getFileName());
            assertEquals(published("tenants/" + message.getTenantUUID() + "/server-provisioning.json"), java.nio.file.Path.of(message.getFilePath()));
            tenants.add(message.getTenantUUID());
        }
        assertTrue(tenants.contains(acme) && tenants.contains(beta), tenants.toString());

        FILE_UPDATES.clear();
        // Publishing one tenant's linux store sends a message naming the file, the OS type and the
        // tenant.
        MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore(acme, Set.of("linux"));
        MEFileUpdateMessage store = FILE_UPDATES.get(0);
        assertEquals(List.of("application-agent-store.json", "linux", acme), List.of(store.getFileName(), store.getOs_type(), store.getTenantUUID()));
        assertEquals(published("tenants/" + acme + "/linux/application-agent-store.json"), java.nio.file.Path.of(store.getFilePath()));
    }

    @Test
    void slotChangesAreStoredAndRepublishedOnlyWhenValuesDiffer() throws Exception {
        String tenantUUID = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        // Listeners are registered on the files handler directly here, not through the conf
        // property.
        MEAgentServerFilesHandler.getInstance().addListeners(List.of(RecordingFileListener.class.getName()));
        new MEAgentAsyncService().executeTask(new Properties());

        // The first value becomes REFRESH_INTERVAL, and the third becomes slot_expiry_interval in
        // the tenant settings.
        ASAgentSlotProvider.getInstance().slotInfoModified(new ASAgentSlotInfoBean(5, 10, 60));
        assertEquals("5", MEAgentServerDataProvider.getInstance().getServerMetadataParams("REFRESH_INTERVAL"));
        assertEquals(60, settingsOf(tenantUUID).getInt("slot_expiry_interval"));
        long writes = settingsWrites();

        // The same values again cause no rewrite, so the write count is unchanged.
        ASAgentSlotProvider.getInstance().slotInfoModified(new ASAgentSlotInfoBean(5, 10, 60));
        assertEquals(writes, settingsWrites());

        // Only the refresh interval changes, 5 to 6. It is stored and published, with exactly one
        // more write.
        ASAgentSlotProvider.getInstance().slotInfoModified(new ASAgentSlotInfoBean(6, 10, 60));
        assertEquals("6", MEAgentServerDataProvider.getInstance().getServerMetadataParams("REFRESH_INTERVAL"));
        assertEquals(6, settingsOf(tenantUUID).getInt("refresh_interval"));
        assertEquals(writes + 1, settingsWrites());
    }

    @Test
    void disabledSlotsLeaveSlotValuesOutAndUnchangedFilesAreNotRewritten() throws Exception {
        String tenantUUID = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        // REFRESH_INTERVAL is stored before the first publish, so the settings carry 5.
        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("REFRESH_INTERVAL", "5");
        MEAgentServerFilesHandler.getInstance().addListeners(List.of(RecordingFileListener.class.getName()));
        MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson(true);
        assertEquals(5, settingsOf(tenantUUID).getInt("refresh_interval"));

        // Called right after a publish with nothing changed, it adds no write, and the count stays
        // 1.
        MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(null);
        assertEquals(1, settingsWrites());

        // With slots disabled the refresh interval is left out, and the changed content causes a
        // second write.
        MEAgentServerSettings.getInstance().setSlotDisable(true);
        MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson();
        assertFalse(settingsOf(tenantUUID).has("refresh_interval"));
        assertEquals(2, settingsWrites());
    }

    @Test
    void headerCarriesTheProductConfigurationAndNeedsATenant() throws Exception {
        MEAgentServerConstants.getInstance().mePeAppConfigClass = ProductHeader.class.getName();
        // The header holds the product's configuration, taken from the class named in
        // mePeAppConfigClass.
        JSONObject header = MEPEUtils.getInstance().constructMePeJson("tenant-1");
        assertEquals("demo", header.getJSONObject("meagent").getJSONObject("configuration").getString("product"));
        assertEquals("tenant-1", MEPEUtils.getInstance().constructMePeJsonWithOutServerInfo("tenant-1")
                .getJSONObject("meagent").getJSONObject("application_server_register").getString("me_tenant_uuid"));
        // A tenant of "--" gives an empty object.
        assertTrue(MEPEUtils.getInstance().constructMePeJson("--").isEmpty());
    }

    @Test
    void listenerRegistryKeepsListsWithoutDuplicatesAndRefusesBadClasses() throws Exception {
        ListenerHandler handler = new ListenerHandler();
        // Separate ListenerHandler instances act on the same named list, as the final check
        // through the first handler shows.
        handler.appendListener("StartupTestListeners", "a.B");
        new ListenerHandler().createListener("StartupTestListeners");
        new ListenerHandler().addAllListenerList("StartupTestListeners", List.of("a.B", "c.D"));
        // "a.B" was added twice yet appears once, with names kept in the order they were first
        // added.
        assertEquals(List.of("a.B", "c.D"), handler.fetchListenerList("StartupTestListeners"));
        assertTrue(handler.fetchListenerList("NoSuchListeners").isEmpty());
        assertFalse(handler.isListenerListPresent("NoSuchListeners"));
        // A class name that cannot be loaded raises MEAgentException.
        assertThrows(MEAgentException.class, () -> handler.getClassInstance("a.B"));
    }
}
