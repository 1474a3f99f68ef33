/*
 * Tests host agent provisioning. writeManifests creates a zip and an upgrader binary for a windows
 * x86 tag and a linux tag, then writes both host agent manifests into conf/MEAgentFramework, where
 * the startup task and the manifest parser read them. Each provisioned tag gives two version rows
 * told apart by APPLICATION_TYPE, one for the zip and one for the upgrader, plus a published
 * hostagent-manifest.json per OS that tenant settings files refer to. The tests cover first and
 * repeated starts, missing manifests, a bad checksum, upgrades from a tag map, change detection
 * against stored rows, and a patch that removes old windows packages.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.TestServerHome;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.service.MEAgentAsyncService;
import com.calvodex.meagent.service.patch.PPM31260201;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.meagent.TestServerHome.published;
import static com.calvodex.meagent.TestServerHome.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostAgentTest {

    /**
     * Ordered by tag and then type, the rows run linux type 0, linux type 1, windows type 0,
     * windows type 1, so index 1 is the linux upgrader row.
     */
    static final String HOST_VERSIONS = "SELECT m.APPLICATION_TAG_NAME, v.APPLICATION_TYPE, v.APPLICATION_VERSION, v.PUBLISH_URL, v.PUBLISHED_TIME FROM MeApplicationAgentVersion v"
            + " JOIN MeApplicationAgentMetadata m ON m.METADATA_ID = v.METADATA_ID ORDER BY m.APPLICATION_TAG_NAME, v.APPLICATION_TYPE";

    private String tenantUUID;

    @BeforeEach
    void setUp() throws Exception {
        TestServerHome.reset();
        tenantUUID = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        // The starting manifests describe version 5.0.1, with real checksums for every file.
        writeManifests("5.0.1", null);
    }

    private static String sha(String relativePath) throws Exception {
        // Resolves a path relative to the test home and hashes that file.
        return MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/" + relativePath);
    }

    /** Manifests for the windows x86 and linux tags; a given linux zip checksum replaces the real one. */
    private static void writeManifests(String version, String linuxZipChecksum) throws Exception {
        JSONArray agentManifest = new JSONArray();
        JSONArray serverManifest = new JSONArray();
        for (String tag : new String[]{"mehostagent-windows-x86", "mehostagent-linux"}) {
            // Each zip holds the tag followed by the version, e.g. "mehostagent-windows-x86" plus
            // "5.0.1" gives "mehostagent-windows-x865.0.1".
            TestServerHome.write("ha/" + tag + ".zip", tag + version);
            TestServerHome.write("ha/" + tag + "-upgrader.bin", tag + "upgrader");
            // Only the linux zip checksum can be overridden; upgrader checksums are always
            // computed from the files.
            String zipChecksum = tag.endsWith("linux") && linuxZipChecksum != null ? linuxZipChecksum : sha("ha/" + tag + ".zip");
            agentManifest.put(new JSONObject().put("application_tag", tag).put("application_version", version).put("detached_signature", "c2lnbg==")
                    .put("signed_data", new JSONObject().put("host_agent_zip_checksum", zipChecksum).put("host_agent_upgrader_checksum", sha("ha/" + tag + "-upgrader.bin"))));
            // The server manifest gives local URLs for the zip and the upgrader, and no publish
            // URLs.
            serverManifest.put(new JSONObject().put("application_tag", tag).put("application_local_url", "/ha/" + tag + ".zip")
                    .put("application_upgrader_local_url", "/ha/" + tag + "-upgrader.bin"));
        }
        TestServerHome.write("conf/MEAgentFramework/mehostagent-agent-metadata.json", agentManifest.toString());
        TestServerHome.write("conf/MEAgentFramework/mehostagent-server-metadata.json", serverManifest.toString());
    }

    @Test
    void startProvisionsTheHostAgentOnceAndPublishesItsManifests() throws Exception {
        // Runs the full startup flow, host agent provisioning included, with no properties set.
        new MEAgentAsyncService().executeTask(new Properties());

        List<List<Object>> versions = query(HOST_VERSIONS);
        // Two tags with two file types each give four rows.
        assertEquals(4, versions.size());
        // The linux upgrader is published under MeHostAgent/linux with no arch segment, while the
        // windows zip keeps its x86 folder.
        assertEquals(List.of("mehostagent-linux", 1, "5.0.1", "/me-agent/agent-data/MeHostAgent/linux/mehostagent-linux-upgrader.bin"), versions.get(1).subList(0, 4));
        assertEquals("mehostagent-windows-x865.0.1", Files.readString(published("agent-data/MeHostAgent/windows/x86/mehostagent-windows-x86.zip")));
        // The per-OS manifest places the upgrader checksum at its top level, taken from
        // signed_data, and keeps the signature text.
        JSONObject windows = new JSONArray(Files.readString(published("agent-data/MeHostAgent/windows/hostagent-manifest.json"))).getJSONObject(0);
        assertEquals("mehostagent-windows-x86", windows.getString("application_tag"));
        assertEquals(sha("ha/mehostagent-windows-x86-upgrader.bin"), windows.getString("host_agent_upgrader_checksum"));
        assertEquals("c2lnbg==", windows.getString("detached_signature"));
        // The tenant settings list the windows manifest with a modified_time equal to the stored
        // mehostagent-manifest-win param.
        String windowsTime = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("mehostagent-manifest-win");
        JSONArray files = new JSONObject(Files.readString(published("tenants/" + tenantUUID + "/server-provisioning.json"))).getJSONArray("files");
        assertTrue(files.toString().contains("\"modified_time\":" + windowsTime + ",\"name\":\"mehostagent-manifest-win\""), files.toString());
        assertTrue(files.toString().contains("/me-agent/agent-data/MeHostAgent/linux/hostagent-manifest.json"));

        // A second start leaves all four rows unchanged, times included.
        new MEAgentAsyncService().executeTask(new Properties());
        assertEquals(versions, query(HOST_VERSIONS));
    }

    @Test
    void startWithoutManifestsCompletesWithoutHostRows() throws Exception {
        Files.delete(TestServerHome.HOME.resolve("conf/MEAgentFramework/mehostagent-agent-metadata.json"));
        Files.delete(TestServerHome.HOME.resolve("conf/MEAgentFramework/mehostagent-server-metadata.json"));
        // Without host manifests the start still completes: no host rows are written, and the
        // tenant settings file is still published.
        new MEAgentAsyncService().executeTask(new Properties());
        assertTrue(query(HOST_VERSIONS).isEmpty());
        assertTrue(Files.exists(published("tenants/" + tenantUUID + "/server-provisioning.json")));
    }

    @Test
    void checksumFailureLeavesTheTagOut() throws Exception {
        // Only the linux zip checksum is wrong, yet neither linux row is stored. The two rows left
        // are the windows zip and upgrader.
        writeManifests("5.0.1", "00ff");
        MEManifestGenerationHandler.getInstance().manifestParser();
        assertEquals(List.of(List.of("mehostagent-windows-x86"), List.of("mehostagent-windows-x86")),
                query("SELECT m.APPLICATION_TAG_NAME FROM MeApplicationAgentVersion v JOIN MeApplicationAgentMetadata m ON m.METADATA_ID = v.METADATA_ID"));
    }

    @Test
    void upgradeFromTheCurrentTagMapStoresNewVersionsAndDropsEntriesWithoutUrls() throws Exception {
        MEManifestGenerationHandler.getInstance().manifestParser();
        // New 6.0.0 manifests are written after provisioning, and the tag map below is read from
        // them.
        writeManifests("6.0.0", null);
        Map<String, MEHostAgentMetadataBean> tags = MEHostAgentMetadataHandler.getInstance().getHostAgentMetaDataBeanMap();
        assertEquals(2, tags.size());
        // Only the windows tag is given publish URLs. The linux entry has none and is dropped, so
        // linux stays at 5.0.1.
        tags.get("mehostagent-windows-x86").setApplicationPublishUrl("/given/zip");
        tags.get("mehostagent-windows-x86").setApplicationUpgraderPublishUrl("/given/upgrader");

        MEManifestGenerationHandler.getInstance().hostAgentUpgradeManifestParser(tags);
        assertEquals(List.of(List.of("mehostagent-linux", "5.0.1"), List.of("mehostagent-windows-x86", "6.0.0")),
                query("SELECT DISTINCT m.APPLICATION_TAG_NAME, v.APPLICATION_VERSION FROM MeApplicationAgentVersion v JOIN MeApplicationAgentMetadata m ON m.METADATA_ID = v.METADATA_ID ORDER BY 1"));
        // The windows host agent manifest is republished with the new version.
        assertEquals("6.0.0", new JSONArray(Files.readString(published("agent-data/MeHostAgent/windows/hostagent-manifest.json"))).getJSONObject(0).getString("application_version"));
    }

    @Test
    void aMissingOrDifferingVersionRowMarksTheTagBinaryAndUpgraderApart() throws Exception {
        MEManifestGenerationHandler.getInstance().manifestParser();
        MEHostAgentMetadataHandler handler = MEHostAgentMetadataHandler.getInstance();
        Map<String, MEHostAgentMetadataBean> tags = handler.getHostAgentMetaDataBeanMap();
        // Right after provisioning, the stored rows match the manifests and no tag is marked.
        assertTrue(handler.getUpdatedHostAgentMetadataByBeanMap(MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null), tags).isEmpty());

        // A changed upgrader checksum marks the linux tag alone.
        tags.get("mehostagent-linux").setApplicationUpgraderChecksum("ab");
        Map<Long, MEHostAgentConfigProcessor> marked = handler.getUpdatedHostAgentMetadataByBeanMap(MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null), tags);
        assertEquals(List.of("mehostagent-linux"), List.copyOf(marked.values().iterator().next().getHostAgentTags().keySet()));

        // The map is read again from the files, which drops the changed checksum before the next
        // case.
        tags = handler.getHostAgentMetaDataBeanMap();
        // Removing only the windows type 0 row is enough for the windows tag to be marked.
        TestServerHome.update("DELETE FROM MeApplicationAgentVersion WHERE APPLICATION_TYPE = 0 AND METADATA_ID = "
                + "(SELECT METADATA_ID FROM MeApplicationAgentMetadata WHERE APPLICATION_TAG_NAME = 'mehostagent-windows-x86')");
        marked = handler.getUpdatedHostAgentMetadataByBeanMap(MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null), tags);
        assertEquals(List.of("mehostagent-windows-x86"), List.copyOf(marked.values().iterator().next().getHostAgentTags().keySet()));
    }

    @Test
    void patchDeletesOnlyTheOldWindowsPackages() throws Exception {
        // Old-style package names at the windows root and in the x86 and ARM64 folders; the patch
        // is expected to remove each of them.
        String[] old = {"windows/mehostagentwin.zip", "windows/mehostagentupgrader.exe", "windows/x86/mehostagentwin.zip", "windows/ARM64/mehostagentwin.zip"};
        for (String file : old) {
            Files.createDirectories(published("agent-data/MeHostAgent/" + file).getParent());
            Files.writeString(published("agent-data/MeHostAgent/" + file), "old");
        }
        // A file with the new name in windows/x86, and an old name under linux, are both expected
        // to survive the patch.
        Files.writeString(published("agent-data/MeHostAgent/windows/x86/mehostagent.zip"), "new");
        Files.createDirectories(published("agent-data/MeHostAgent/linux"));
        Files.writeString(published("agent-data/MeHostAgent/linux/mehostagentwin.zip"), "keep");

        PPM31260201.postPPM31260201();
        for (String file : old) {
            assertFalse(Files.exists(published("agent-data/MeHostAgent/" + file)), file);
        }
        assertTrue(Files.exists(published("agent-data/MeHostAgent/windows/x86/mehostagent.zip")));
        assertTrue(Files.exists(published("agent-data/MeHostAgent/linux/mehostagentwin.zip")));
    }
}
