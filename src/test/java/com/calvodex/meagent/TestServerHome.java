/*
 * Builds the shared test server home once per JVM in the static initializer: it wipes
 * target/test-home, copies in the shipped mefw-server.conf, sets server.home and gives MEPEUtils a
 * fixed protocol, ports and host. Because this runs in the static initializer, it happens the
 * first time any member is used. An exception there turns into ExceptionInInitializerError, and
 * every test in the run is affected. Tests set up and check state through the SQL, file and log
 * helpers.
 */
package com.calvodex.meagent;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEPEUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * One server home for every test of the run, under target/, with the shipped conf and the server
 * info that the host sets. reset() empties what a test wrote.
 */
public final class TestServerHome {

    /**
     * Resolved against the working directory when the class loads.
     */
    public static final Path HOME = Path.of("target", "test-home").toAbsolutePath();

    static {
        try {
            // Deleting first clears what an earlier run left behind.
            deleteTree(HOME.toFile());
            Files.createDirectories(HOME.resolve("conf/MEAgentFramework"));
            // The source path is relative, so tests must run where conf/ exists; Files.copy fails
            // if the target already exists, which the delete above prevents.
            Files.copy(Path.of("conf/MEAgentFramework/mefw-server.conf"), HOME.resolve("conf/MEAgentFramework/mefw-server.conf"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set after the files exist, so code that reads server.home finds this directory.
        System.setProperty("server.home", HOME.toString());
        MEPEUtils.getInstance().setProtocol("https");
        MEPEUtils.getInstance().setHttpPort("8080");
        MEPEUtils.getInstance().setHttpsPort("8443");
        MEPEUtils.getInstance().setServerHostName("localhost");
    }

    private TestServerHome() {
    }

    public static void reset() throws Exception {
        // The MeHostAgent agent, its metadata and the ME Agent Framework application are kept, so
        // that seed data survives every reset.
        update("DELETE FROM MeApplicationAgentVersion", "DELETE FROM MeAplAgentDependenciesMapping", "DELETE FROM MeTenantDetails",
                "DELETE FROM MeResource", "DELETE FROM MeApplicationAgentStatus", "DELETE FROM MeApplicationAgentTargetMapping",
                "DELETE FROM MeServerMetadataParams", "DELETE FROM MeAgentBuildHistory",
                "DELETE FROM MeApplicationAgentMetadata WHERE APPLICATION_AGENT_ID <> (SELECT APPLICATION_AGENT_ID FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME = 'MeHostAgent')",
                "DELETE FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME <> 'MeHostAgent'",
                "DELETE FROM MeApplication WHERE APPLICATION_NAME <> 'ME Agent Framework'");
        // Removes files that tests published under webapps.
        deleteTree(HOME.resolve("webapps").toFile());
        // Puts three switches back to the values MEAgentServerSettings starts with.
        MEAgentServerSettings.getInstance().setBinaryCopyEnable(true);
        MEAgentServerSettings.getInstance().setBuildChecksum(true);
        MEAgentServerSettings.getInstance().setSlotDisable(false);
    }

    /** The path of a published file. */
    public static Path published(String relativePath) {
        // Uses the production path builder, so tests check the same place the code writes to.
        return Path.of(MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(relativePath));
    }

    public static void write(String relativePath, String content) throws Exception {
        Path path = HOME.resolve(relativePath);
        // Creates missing parent directories so that nested relative paths work.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    public static void update(String... sqls) throws Exception {
        // Each call opens and closes its own connection; statements run in order, and the first
        // failure stops the rest.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.executeUpdate(sql);
            }
        }
    }

    /** Each row of the query as a list of its values. */
    public static List<List<Object>> query(String sql) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC columns are numbered from 1, so i runs from 1 to the column count.
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A log handler that adds each message to the list. */
    public static Handler recorder(List<String> messages) {
        return new Handler() {
            public void publish(LogRecord record) {
                // Stores the raw message, so {0} placeholders stay unformatted.
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // results of delete are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
