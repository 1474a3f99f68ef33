/*
 * Covers application agent provisioning against a seeded test home. setUp registers product 100
 * and agent 200 with windows and linux metadata rows 300 and 301, writes both binaries with their
 * agent and server manifests, and adds two tenants. The manifest handler joins the two manifests
 * by tag and checks checksums. It writes MeApplicationAgentVersion rows, copies binaries under
 * agent-data, and publishes per-OS and per-tenant application-agent-store files, recording publish
 * times as server metadata params. The tests cover reruns and changed tags, checksum failures,
 * dependency cycles, the copy and checksum settings, reprovisioning by names, UUIDs, beans and
 * from the database, upgrades, and the metadata provider, config processor and utility calls the
 * handler relies on.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.TestServerHome;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.meagent.TestServerHome.published;
import static com.calvodex.meagent.TestServerHome.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppAgentProvisioningTest {

    /**
     * Ordering by METADATA_ID makes row 0 the windows tag (300) and row 1 the linux tag (301).
     * PUBLISHED_TIME sits at index 5 so tests can compare times apart from the other columns.
     */
    static final String VERSIONS = "SELECT METADATA_ID, APPLICATION_VERSION, APPLICATION_CHECKSUM, PUBLISH_URL, LOCAL_PATH, PUBLISHED_TIME FROM MeApplicationAgentVersion ORDER BY METADATA_ID";

    /**
     * UUID of tenant "Acme". Tenant "Beta" is added as well, so tenant stores are published for
     * more than one tenant.
     */
    private String tenantUUID;

    @BeforeEach
    void setUp() throws Exception {
        TestServerHome.reset();
        // Application and agent ids differ, as they do where several products register agents.
        TestServerHome.update("INSERT INTO MeApplication (ME_APPLICATION_ID, APPLICATION_NAME) VALUES (100, 'Demo Product')",
                "INSERT INTO MeApplicationAgent (APPLICATION_AGENT_ID, ME_APPLICATION_ID, APPLICATION_AGENT_NAME, APPLICATION_AGENT_UUID, AGENT_METADATA_FILE, SERVER_METADATA_FILE)"
                        + " VALUES (200, 100, 'DemoAgent', 'demo-agent-uuid', '/demo/agent-metadata.json', '/demo/server-metadata.json')",
                "INSERT INTO MeApplicationAgentMetadata VALUES (300, 200, 'demo-win', 'windows', 'x64'), (301, 200, 'demo-linux', 'linux', 'x64')");
        // The starting state is windows 1.0.0 holding "win-v1" and linux 1.0.0 with a checksum
        // computed from its own file.
        writeManifests("1.0.0", "win-v1", "1.0.0", null);
        tenantUUID = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        METenantDataProvider.getInstance().addMETenant("Beta", "msp");
    }

    /** Writes both binaries and manifests; a null linux checksum stands for the binary's own. */
    static void writeManifests(String winVersion, String winBinary, String linuxVersion, String linuxChecksum) throws Exception {
        // Both binaries are rewritten on every call. The linux content is always "linux-v1", so
        // only the windows binary can change between runs.
        TestServerHome.write("demo/demo-win.zip", winBinary);
        TestServerHome.write("demo/demo-linux.tar.gz", "linux-v1");
        // The checksum is taken from the file just written, so the manifest matches the binary
        // unless the caller passes its own linux value.
        String winChecksum = MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/demo/demo-win.zip");
        linuxChecksum = linuxChecksum == null ? MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/demo/demo-linux.tar.gz") : linuxChecksum;
        // The agent manifest is a JSON array with the windows entry first and the linux entry
        // second.
        TestServerHome.write("demo/agent-metadata.json", new JSONArray()
                .put(agentEntry("demo-win", winVersion, winChecksum)).put(agentEntry("demo-linux", linuxVersion, linuxChecksum)).toString());
        // Only the windows entry has a publish_url. This is why, with binary copy off, only the
        // windows tag keeps a URL.
        TestServerHome.write("demo/server-metadata.json", "[{\"application_tag\":\"demo-win\",\"application_local_url\":\"/demo/demo-win.zip\",\"publish_url\":\"/cdn/demo-win.zip\"},"
                + "{\"application_tag\":\"demo-linux\",\"application_local_url\":\"/demo/demo-linux.tar.gz\"}]");
    }

    /**
     * The checksum is nested under signed_data.checksum_value, and every entry carries the same
     * detached_signature text.
     */
    static JSONObject agentEntry(String tag, String version, String checksum) {
        return new JSONObject().put("application_tag", tag).put("application_version", version).put("detached_signature", "c2lnbg==")
                .put("signed_data", new JSONObject().put("checksum_value", checksum));
    }

    /**
     * A published store file is read either as a bare array or as an object whose
     * application_agents key holds the array, chosen by whether the file's text starts with "[".
     */
    private JSONArray store(String relativePath) throws Exception {
        String content = Files.readString(published(relativePath));
        return content.startsWith("[") ? new JSONArray(content) : new JSONObject(content).getJSONArray("application_agents");
    }

    @Test
    void startProvisionsEachTagAndRedoesOnlyChangedTags() throws Exception {
        // A full parser run over all registered agents.
        MEManifestGenerationHandler.getInstance().manifestParser();

        List<List<Object>> versions = query(VERSIONS);
        assertEquals(2, versions.size());
        assertEquals(List.of(300L, "1.0.0", MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/demo/demo-win.zip"),
                "/me-agent/agent-data/DemoAgent/windows/x64/demo-win.zip", "/demo/demo-win.zip"), versions.get(0).subList(0, 5));
        // The signature column holds raw bytes, compared here with bytes and not with the
        // manifest's text form.
        assertArrayEquals("sign".getBytes(), (byte[]) query("SELECT DETACHED_SIGNATURE FROM MeApplicationAgentVersion WHERE METADATA_ID = 300").get(0).get(0));
        assertEquals("win-v1", Files.readString(published("agent-data/DemoAgent/windows/x64/demo-win.zip")));
        assertEquals("demo-linux", store("agent-data/linux/application-agent-store.json").getJSONObject(0).getString("application_tag"));
        // The tenant's windows store keeps the signature in its text form.
        JSONObject tenantWin = store("tenants/" + tenantUUID + "/windows/application-agent-store.json").getJSONObject(0);
        assertEquals("c2lnbg==", tenantWin.getString("detached_signature"));
        // Each published OS store records its time under an appagentstore-<os> param; both the
        // windows and linux params are set.
        String winTime = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("appagentstore-win");
        assertTrue(winTime != null && MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("appagentstore-linux") != null);

        // A second run over unchanged manifests leaves every row unchanged, publish times
        // included, so an unchanged tag is not provisioned again.
        MEManifestGenerationHandler.getInstance().manifestParser();
        assertEquals(versions, query(VERSIONS));

        // A short pause so that the windows publish time taken on the next run can be greater than
        // the first.
        Thread.sleep(5);
        // Only the windows tag changes: version 1.1.0 and content "win-v2". The linux manifest
        // entry is the same as before.
        writeManifests("1.1.0", "win-v2", "1.0.0", null);
        MEManifestGenerationHandler.getInstance().manifestParser();
        List<List<Object>> changed = query(VERSIONS);
        assertEquals("1.1.0", changed.get(0).get(1));
        // The changed windows tag gets a later time, while the linux row matches its earlier copy
        // exactly.
        assertTrue((Long) changed.get(0).get(5) > (Long) versions.get(0).get(5));
        assertEquals(versions.get(1), changed.get(1));
        assertEquals("win-v2", Files.readString(published("agent-data/DemoAgent/windows/x64/demo-win.zip")));
    }

    @Test
    void checksumMismatchLeavesTheTagOutAndUnbuiltChecksumsHashRelativeLocalPaths() throws Exception {
        // The linux checksum "00ff" does not match the linux file, so only the windows row, 300,
        // is written.
        writeManifests("1.0.0", "win-v1", "1.0.0", "00ff");
        MEManifestGenerationHandler.getInstance().manifestParser();
        assertEquals(List.of(List.of(300L)), query("SELECT METADATA_ID FROM MeApplicationAgentVersion"));

        // The linux manifest still claims "00ff", yet the stored checksum is the file's own hash.
        // With build checksum off, the value comes from hashing the file at the local path, which
        // here has no leading slash and still resolves under the test home.
        MEAgentServerSettings.getInstance().setBuildChecksum(false);
        TestServerHome.write("demo/server-metadata.json", "[{\"application_tag\":\"demo-linux\",\"application_local_url\":\"demo/demo-linux.tar.gz\"}]");
        MEManifestGenerationHandler.getInstance().applicationAgentManifestParser(List.of("DemoAgent"));
        assertEquals(MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/demo/demo-linux.tar.gz"),
                query("SELECT APPLICATION_CHECKSUM FROM MeApplicationAgentVersion WHERE METADATA_ID = 301").get(0).get(0));
        assertEquals("linux-v1", Files.readString(published("agent-data/DemoAgent/linux/x64/demo-linux.tar.gz")));
    }

    @Test
    void dependencyCycleRefusesTheParser() throws Exception {
        // These three rows link agents 200, 201 and 202 into a loop.
        TestServerHome.update("INSERT INTO MeAplAgentDependenciesMapping VALUES (200, 201), (201, 202), (202, 200)");
        // The parser refuses with PRECONDITION_FAILED before it writes any version row.
        MEAgentException refused = assertThrows(MEAgentException.class, () -> MEManifestGenerationHandler.getInstance().manifestParser());
        assertEquals(MEAgentErrorCodes.PRECONDITION_FAILED, refused.getErrorCode());
        assertTrue(query("SELECT * FROM MeApplicationAgentVersion").isEmpty());
        // Deleting the row whose DEPENDENCY_AGENT_ID is 200 breaks the loop, and the dependency
        // check then returns false.
        TestServerHome.update("DELETE FROM MeAplAgentDependenciesMapping WHERE DEPENDENCY_AGENT_ID = 200");
        assertTrue(!MEAgentHandler.getInstance().meAgentDependenciesCheck());
    }

    @Test
    void copyFlagOffKeepsTheManifestPublishUrlAndDashesMarkNoBinary() throws Exception {
        // With copy off, the windows row keeps the manifest's /cdn URL. Linux has no publish_url
        // and gets no row, and no agent-data folder is created.
        MEAgentServerSettings.getInstance().setBinaryCopyEnable(false);
        MEManifestGenerationHandler.getInstance().manifestParser();
        assertEquals(List.of(List.of(300L, "/cdn/demo-win.zip")), query("SELECT METADATA_ID, PUBLISH_URL FROM MeApplicationAgentVersion"));
        assertTrue(!Files.exists(published("agent-data/DemoAgent")));

        MEAgentServerSettings.getInstance().setBinaryCopyEnable(true);
        // A local url of "--" marks a tag with no binary, and both its checksum and publish URL
        // are stored as "--".
        TestServerHome.write("demo/server-metadata.json", "[{\"application_tag\":\"demo-linux\",\"application_local_url\":\"--\"}]");
        MEManifestGenerationHandler.getInstance().applicationAgentManifestParser(List.of("DemoAgent"));
        assertEquals(List.of(List.of("--", "--")), query("SELECT APPLICATION_CHECKSUM, PUBLISH_URL FROM MeApplicationAgentVersion WHERE METADATA_ID = 301"));
    }

    @Test
    void reprovisionByNamesUuidsBeansAndFromTheDatabase() throws Exception {
        // Reprovisioning by agent name recreates both tags.
        MEManifestGenerationHandler.getInstance().applicationAgentManifestParser(List.of("DemoAgent"));
        assertEquals(2, query(VERSIONS).size());

        // Version rows are cleared first, so the two rows that follow must come from the by-UUID
        // call.
        TestServerHome.update("DELETE FROM MeApplicationAgentVersion");
        MEManifestGenerationHandler.getInstance().applicationAgentManifestParserByUUIDs(List.of("demo-agent-uuid"));
        assertEquals(2, query(VERSIONS).size());

        // A bean built directly from a JSON entry is stored with its version and publish URL as
        // given. Its checksum "abc" is not compared with any file here.
        MEApplicationMetadataBean bean = new MEApplicationMetadataBean(agentEntry("demo-win", "3.0.0", "abc").put("publish_url", "/cdn/demo-win-3.zip"));
        MEManifestGenerationHandler.getInstance().applicationAgentProvisionByBeans(List.of(bean));
        assertEquals(List.of(List.of("3.0.0", "/cdn/demo-win-3.zip")), query("SELECT APPLICATION_VERSION, PUBLISH_URL FROM MeApplicationAgentVersion WHERE METADATA_ID = 300"));
        // Provisioning by bean also republishes the tenant's windows store.
        assertEquals("3.0.0", store("tenants/" + tenantUUID + "/windows/application-agent-store.json").getJSONObject(0).getString("application_version"));

        // Regenerating from the database also publishes mac stores, even with no mac metadata: the
        // OS and tenant files hold empty arrays, and the appagentstore-mac time is set.
        MEManifestGenerationHandler.getInstance().regenerateManifestFromDB();
        assertEquals(0, store("agent-data/mac/application-agent-store.json").length());
        assertEquals(0, store("tenants/" + tenantUUID + "/mac/application-agent-store.json").length());
        assertTrue(MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("appagentstore-mac") != null);
    }

    @Test
    void upgradeFromBeansStoresAndPublishesTheNewVersion() throws Exception {
        MEManifestGenerationHandler.getInstance().manifestParser();
        // An empty upgrade list after a full run has no assertion and only has to complete without
        // an exception.
        MEManifestGenerationHandler.getInstance().appAgentUpgradeManifestParser(new ArrayList<>());

        TestServerHome.write("demo/demo-win-2.zip", "win-v2");
        // The upgrade bean points at a new local file, so the published URL ends in
        // demo-win-2.zip, not in the file name from the first run.
        MEApplicationMetadataBean upgrade = new MEApplicationMetadataBean(agentEntry("demo-win", "2.0.0",
                MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/demo/demo-win-2.zip")).put("application_local_url", "/demo/demo-win-2.zip"));
        MEManifestGenerationHandler.getInstance().appAgentUpgradeManifestParser(List.of(upgrade));
        assertEquals(List.of(List.of("2.0.0", "/me-agent/agent-data/DemoAgent/windows/x64/demo-win-2.zip")),
                query("SELECT APPLICATION_VERSION, PUBLISH_URL FROM MeApplicationAgentVersion WHERE METADATA_ID = 300"));
        // The OS-level windows store is republished with the upgraded version.
        assertEquals("2.0.0", store("agent-data/windows/application-agent-store.json").getJSONObject(0).getString("application_version"));
    }

    @Test
    void metadataProviderQueriesAndVersionWritesUseAgentIds() throws Exception {
        MEAgentMetadataProvider provider = MEAgentMetadataProvider.getInstance();
        // A lookup by name returns both metadata rows of DemoAgent.
        assertEquals(2L, countRows(provider.getMeApplicationAgentByNames(List.of("DemoAgent")).getRows("MeApplicationAgentMetadata")));
        // Id 100 belongs to the application and not to an agent, so the lookup by agent id finds
        // no rows.
        assertEquals(0L, countRows(provider.getMeApplicationAgent(List.of(100L)).getRows("MeApplicationAgent")));
        // A criteria on a column that does not exist yields an empty result instead of an
        // exception.
        assertTrue(provider.fetchApplicationAgents(new Criteria(Column.getColumn("MeApplicationAgent", "NO_SUCH_COLUMN"), "x", 0)).isEmpty());

        // Only the agent id and the tag are given. The write resolves agent 200 plus tag
        // demo-linux to metadata row 301, as the result shows.
        MEApplicationAgentBean agent = new MEApplicationAgentBean(200L);
        MEApplicationMetadataBean bean = new MEApplicationMetadataBean(agentEntry("demo-linux", "5.0.0", "abc").put("publish_url", "/cdn/l.tar.gz"));
        agent.addMEApplicationMetadata(bean);
        provider.addUpdatedMetadataVersionToDB(agent);
        assertEquals(List.of(List.of(301L, "5.0.0")), query("SELECT METADATA_ID, APPLICATION_VERSION FROM MeApplicationAgentVersion"));

        // Reading the manifest files for agent 200 returns both tags and writes them back, so row
        // 301 returns from 5.0.0 to 1.0.0.
        Map<Long, MEApplicationAgentBean> fromFiles = provider.addUpdatedMetadataToDo(List.of(200L));
        assertEquals(2, fromFiles.get(200L).getMeApplicationMetadataMap().size());
        assertEquals("1.0.0", query("SELECT APPLICATION_VERSION FROM MeApplicationAgentVersion WHERE METADATA_ID = 301").get(0).get(0));
    }

    private static long countRows(java.util.Iterator<?> rows) {
        long count = 0;
        // The iterator is advanced in the loop's update step, so each row adds one without its
        // value being read.
        for (; rows.hasNext(); rows.next()) {
            count++;
        }
        return count;
    }

    @Test
    void configProcessorReadsFilesStreamsAndRegisteredAgents() throws Exception {
        // Paths are given relative to the test home with a leading slash.
        MEApplicationAgentConfigProcessor fromFiles = new MEApplicationAgentConfigProcessor("/demo/agent-metadata.json", "/demo/server-metadata.json");
        // The returned bean joins the agent entry (version, checksum) and the server entry (local
        // and publish URLs) that share a tag. A tag in neither manifest gives null.
        MEApplicationMetadataBean win = fromFiles.getConfigForAgentTag("demo-win");
        assertEquals("1.0.0", win.getApplicationVersion());
        assertEquals("/demo/demo-win.zip", win.getApplicationLocalUrl());
        assertEquals("/cdn/demo-win.zip", win.getApplicationPublishUrl());
        assertEquals("1.0.0", win.getJsonObject().getString("application_version"));
        assertNull(fromFiles.getConfigForAgentTag("demo-mac"));

        MEApplicationAgentConfigProcessor fromStreams = new MEApplicationAgentConfigProcessor();
        // The agent manifest comes from the fixture file's bytes, and the server manifest is
        // replaced with a custom local URL.
        fromStreams.fetchFromStream(new ByteArrayInputStream(Files.readAllBytes(TestServerHome.HOME.resolve("demo/agent-metadata.json"))),
                new ByteArrayInputStream("[{\"application_tag\":\"demo-linux\",\"application_local_url\":\"/x.tgz\"}]".getBytes()));
        assertEquals("/x.tgz", fromStreams.getConfigForAgentTag("demo-linux").getApplicationLocalUrl());
        assertThrows(Exception.class, () -> fromStreams.fetchFromStream(null, null));
        String linuxChecksum = fromStreams.getConfigForAgentTag("demo-linux").getApplicationChecksum();
        // A later fetch with only an agent stream changes the version and keeps the earlier
        // checksum, so entries are merged into the existing config and not replaced wholesale.
        fromStreams.fetchFromStream(new ByteArrayInputStream("[{\"application_tag\":\"demo-linux\",\"application_version\":\"2.0.0\"}]".getBytes()), null);
        assertEquals("2.0.0", fromStreams.getConfigForAgentTag("demo-linux").getApplicationVersion());
        assertEquals(linuxChecksum, fromStreams.getConfigForAgentTag("demo-linux").getApplicationChecksum());

        // Built from a registered agent name, the manifests are found through the agent's row,
        // which gives both tags. An unregistered name throws.
        assertEquals(2, new MEApplicationAgentConfigProcessor("DemoAgent").getMEApplicationMetadataList().size());
        assertThrows(Exception.class, () -> new MEApplicationAgentConfigProcessor("NoSuchAgent"));
    }

    @Test
    void utilMergesJsonHashesAndCopiesFiles() throws Exception {
        // Keys of the second object override those of the first: b goes from 2 to 3 while a stays
        // 1.
        JSONObject merged = MEApplicationUtil.getInstance().mergeJson(new JSONObject("{\"a\":1,\"b\":2}"), new JSONObject("{\"b\":3}"));
        assertEquals(new JSONObject("{\"a\":1,\"b\":3}").toString(), merged.toString());
        // The array is read across a line break and still yields two elements.
        assertEquals(2, MEApplicationUtil.getInstance().readJSONArray(new ByteArrayInputStream("[1,\n2]".getBytes())).length());
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", sha256Of(""));
        // A missing file gives null and not an exception.
        assertNull(MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/no-such-file"));
        // The source is resolved under the test home from a path with a leading slash, while the
        // target is an absolute path. A missing source returns false.
        assertTrue(MEApplicationUtil.copyFileToMeAgentRootDir("/demo/demo-win.zip", TestServerHome.HOME + "/copy/w.zip"));
        assertEquals("win-v1", Files.readString(TestServerHome.HOME.resolve("copy/w.zip")));
        assertTrue(!MEApplicationUtil.copyFileToMeAgentRootDir("/demo/missing.zip", TestServerHome.HOME + "/copy/m.zip"));
    }

    private static String sha256Of(String content) throws Exception {
        // An empty file is hashed so the expected digest stays fixed whatever the other fixture
        // files hold.
        TestServerHome.write("empty.txt", content);
        return MEApplicationUtil.getInstance().getSHA256CheckSum(TestServerHome.HOME + "/empty.txt");
    }
}
