/*
 * Drives the application agent status path end to end. Each test builds a queue payload carrying a
 * resource UUID and a list of per-tag component statuses, and passes it to a status processor. It
 * then checks the rows joined from the target-mapping and status tables, the lines the queue
 * logger emitted, and what any registered status listener received. setUp resets the shared test
 * home and seeds one resource, 'res-1' with tenant 7, so reports for that resource resolve and
 * reports for any other UUID do not. Further tests check that payload parsing needs both a
 * resource and data, and that device beans keep "--" for keys absent from their JSON.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.TestServerHome;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.hostagent.beans.MEDeviceIdentityChangeBean;
import com.calvodex.meagent.hostagent.beans.MEHostAgentImageDetailsBean;
import com.calvodex.meagent.listeners.ListenerName;
import com.calvodex.meagent.util.payload.MEAgentRequestPayloadProcessor;
import com.me.as.framework.server.queue.ASQueueData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.meagent.TestServerHome.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatusTest {

    /**
     * Tenant ids are read from both joined tables, so one row shows whether the status row and the
     * mapping row each took the resource's tenant. Ordering by tag keeps row 0 as tag "a".
     */
    static final String STATUS = "SELECT m.APPLICATION_TAG_NAME, s.APPLICATION_VERSION, s.STATUS, s.STATUS_MESSAGE, s.ME_TENANT_ID, m.ME_TENANT_ID"
            + " FROM MeApplicationAgentTargetMapping m JOIN MeApplicationAgentStatus s ON s.ME_APPLICATION_AGENT_STATUS_ID = m.ME_APPLICATION_AGENT_STATUS_ID ORDER BY 1";
    /**
     * Static because the invoker builds the recording processor from its class name, so the test
     * never holds that instance. The list is shared by every test in the class and is not cleared
     * in setUp.
     */
    static final List<String> REPORTS = new ArrayList<>();
    /**
     * Receives each record that the queue logger passes to the recorder handler; a new list comes
     * with each test instance.
     */
    private final List<String> queueLines = new ArrayList<>();

    /**
     * Public, static and with a no-argument constructor so it can be created from the name passed
     * to addListener. It records "uuid:count", e.g. "res-1:2" for a report with two components.
     */
    public static class RecordingStatusProcessor implements MEApplicationAgentStatusInterface {
        public void processApplicationAgentStatus(String meResourceUUID, List<MEApplicationAgentComponentStatus> componentStatus) {
            REPORTS.add(meResourceUUID + ":" + componentStatus.size());
        }
    }

    /**
     * The handler is attached to the global queue logger in setUp and detached in tearDown, so no
     * test's handler keeps collecting lines from a later test.
     */
    private final Handler queueLog = TestServerHome.recorder(queueLines);

    @BeforeEach
    void setUp() throws Exception {
        TestServerHome.reset();
        TestServerHome.update("INSERT INTO MeResource (ME_RESOURCE_UUID, ME_TENANT_ID) VALUES ('res-1', 7)");
        Logger.getLogger("MEQueueOneLineLogger").addHandler(queueLog);
    }

    @AfterEach
    void tearDown() {
        Logger.getLogger("MEQueueOneLineLogger").removeHandler(queueLog);
    }

    /**
     * The components text is placed raw between the brackets of application_agent_status_details,
     * so callers pass comma-separated JSON objects. A fresh processor is used on each call, with
     * queueName set before processData runs.
     */
    private void report(String resourceUUID, String components) {
        ASQueueData queueData = new ASQueueData();
        queueData.queueData = "{\"me_resource_UUID\":\"" + resourceUUID + "\",\"data\":{\"application_agent_status_details\":[" + components + "]}}";
        queueData.fileName = "report.json";
        MEApplicationAgentStatusProcessor processor = new MEApplicationAgentStatusProcessor();
        processor.queueName = "app-status";
        processor.processData(queueData);
    }

    @Test
    void reportsAreStoredPerResourceAndTagAndUpdatedAfterwards() throws Exception {
        report("res-1", "{\"application_tag\":\"a\",\"application_version\":\"1.0\",\"status\":1,\"status_message\":\"ok\"},"
                + "{\"application_tag\":\"b\",\"application_version\":\"2.0\",\"status\":2,\"status_message\":\"down\"}");
        // The two tags become two rows, and both the status row and the mapping row carry tenant
        // 7, copied from MeResource.
        assertEquals(List.of(List.of("a", "1.0", 1, "ok", 7L, 7L), List.of("b", "2.0", 2, "down", 7L, 7L)), query(STATUS));

        // A second report for tag "a" on the same resource replaces its version, status and
        // message in place.
        report("res-1", "{\"application_tag\":\"a\",\"application_version\":\"1.1\",\"status\":3,\"status_message\":\"failed\"}");
        assertEquals(List.of("a", "1.1", 3, "failed", 7L, 7L), query(STATUS).get(0));
        // The status table still has two rows, so a repeated resource and tag pair updates its row
        // and adds none.
        assertEquals(2, query("SELECT * FROM MeApplicationAgentStatus").size());

        // An unknown resource gets no mapping row, yet the report is still logged: three reports
        // give three queue lines.
        report("res-unknown", "{\"application_tag\":\"c\",\"status\":1}");
        assertEquals(2, query("SELECT * FROM MeApplicationAgentTargetMapping").size());
        assertEquals(3, queueLines.size());
        // The first line is expected to begin with the unfilled "||{0}||" pattern.
        assertTrue(queueLines.get(0).startsWith("||{0}||"));
    }

    @Test
    void registeredStatusProcessorsReceiveTheReport() throws Exception {
        MEApplicationAgentProcessorInvoker invoker = MEApplicationAgentProcessorInvoker.getInstance();
        // With no status processor registered, a report only stores its status, and REPORTS stays
        // empty.
        assertFalse(invoker.isMEApplicationAgentStatusProcessor());
        report("res-1", "{\"application_tag\":\"a\",\"status\":1}");
        assertTrue(REPORTS.isEmpty());
        assertEquals(1, query(STATUS).size());

        // Registration is by class name. The next report, with two components, reaches the
        // listener as a single call with count 2.
        invoker.addListener(RecordingStatusProcessor.class.getName());
        report("res-1", "{\"application_tag\":\"a\",\"status\":1},{\"application_tag\":\"b\",\"status\":1}");
        assertEquals(List.of("res-1:2"), REPORTS);

        // fromName matches the lower-case name "mefileupdatelistener". The enum constant's own
        // name is refused with IllegalArgumentException.
        assertEquals(ListenerName.ME_FILE_UPDATE_LISTENER, ListenerName.fromName("mefileupdatelistener"));
        assertThrows(IllegalArgumentException.class, () -> ListenerName.fromName("ME_FILE_UPDATE_LISTENER"));
    }

    @Test
    void payloadNeedsResourceAndData() {
        MEAgentRequestPayloadProcessor payload = new MEAgentRequestPayloadProcessor();
        // A request holding only the resource UUID and a request holding only data each raise
        // MEAgentException.
        assertThrows(MEAgentException.class, () -> payload.parseAgentRequestData(new JSONObject("{\"me_resource_UUID\":\"res-1\"}")));
        assertThrows(MEAgentException.class, () -> payload.parseAgentRequestData(new JSONObject("{\"data\":{}}")));
    }

    @Test
    void devicePayloadBeansKeepDefaultsForAbsentKeys() {
        MEDeviceIdentityChangeBean identity = new MEDeviceIdentityChangeBean();
        // old_device_uuid is absent from the JSON and so reads "--". The param_change array
        // becomes a String[] in its original order.
        identity.jsonMapper(new JSONObject("{\"old_device_name\":\"pc-1\",\"param_change\":[\"name\",\"domain\"]}"));
        assertEquals("pc-1", identity.getOld_device_name());
        assertEquals("--", identity.getOld_device_uuid());
        assertArrayEquals(new String[]{"name", "domain"}, identity.getParam_change());

        MEHostAgentImageDetailsBean image = new MEHostAgentImageDetailsBean();
        // is_virtual_machine is kept as the string "true" and not turned into a boolean; the
        // absent hdd_sno falls back to "--".
        image.jsonMapper(new JSONObject("{\"mac_address\":\"00:11\",\"is_virtual_machine\":\"true\"}"));
        assertEquals("00:11", image.getMac_address());
        assertEquals("true", image.getIs_virtual_machine());
        assertEquals("--", image.getHdd_sno());
    }
}
