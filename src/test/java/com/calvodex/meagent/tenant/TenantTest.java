/*
 * Tests adding, looking up and deleting tenants through the METenantDataProvider singleton, and
 * the PPM10214501TO31252801 post-patch step that fills missing tenant UUIDs and copies tenant ids
 * onto agent status rows. Each test starts with TestServerHome.reset(). The patch tests seed rows
 * with raw SQL and read the results back with query, which returns each row as a list of column
 * values.
 */
package com.calvodex.meagent.tenant;

import com.calvodex.meagent.TestServerHome;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.service.patch.PPM10214501TO31252801;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.meagent.TestServerHome.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TenantTest {

    @BeforeEach
    void setUp() throws Exception {
        TestServerHome.reset();
    }

    @Test
    void tenantsAreAddedLookedUpAndDeleted() throws Exception {
        METenantDataProvider tenants = METenantDataProvider.getInstance();
        String acme = tenants.addMETenant("Acme", "msp");
        String beta = tenants.addMETenant("Beta", "msp");
        assertNotEquals(acme, beta);
        // The same name and type is rejected, but the same name under another type (next line) is
        // accepted, so uniqueness is on the name and type together.
        MEAgentException duplicate = assertThrows(MEAgentException.class, () -> tenants.addMETenant("Acme", "msp"));
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, duplicate.getErrorCode());
        tenants.addMETenant("Acme", "enterprise");

        Long acmeId = tenants.getTenantId(acme);
        // The lookup by UUID gives a Long, while the lookup by name and type gives a String, hence
        // the toString.
        assertEquals(acmeId.toString(), tenants.getTenantId("Acme", "msp"));
        assertEquals(acme, tenants.getTenantUUID(acmeId));
        assertEquals(beta, tenants.getTenantUUID("Beta", "msp"));

        assertTrue(tenants.deleteTenantDetails(acme));
        // After deletion, each lookup of the tenant gives null, and so does the lookup of a name
        // that was never added.
        assertNull(tenants.getTenantId(acme));
        assertNull(tenants.getTenantId("Acme", "msp"));
        assertNull(tenants.getTenantUUID(acmeId));
        assertNull(tenants.getTenantUUID("Nobody", "msp"));
    }

    @Test
    void patchFillsMissingUuidsAndCopiesTenantIdsToStatusRows() throws Exception {
        String kept = METenantDataProvider.getInstance().addMETenant("Acme", "msp");
        // 'Old' gets no TENANT_UUID, and the mapping rows pair status rows 900 and 901 with tenant
        // ids 41 and 42.
        TestServerHome.update("INSERT INTO MeTenantDetails (TENANT_NAME, TENANT_TYPE) VALUES ('Old', 'msp')",
                "INSERT INTO MeApplicationAgentStatus (ME_APPLICATION_AGENT_STATUS_ID, STATUS) VALUES (900, 1), (901, 1)",
                "INSERT INTO MeApplicationAgentTargetMapping VALUES (1, 'a', 900, 41), (1, 'b', 901, 42)");

        PPM10214501TO31252801.postPPMPatch();
        assertEquals(kept, METenantDataProvider.getInstance().getTenantUUID("Acme", "msp"));
        // Thirty-six hex digits and hyphens match the textual form of a UUID.
        assertTrue(METenantDataProvider.getInstance().getTenantUUID("Old", "msp").matches("[0-9a-f-]{36}"));
        assertEquals(List.of(List.of(900L, 41L), List.of(901L, 42L)), query("SELECT ME_APPLICATION_AGENT_STATUS_ID, ME_TENANT_ID FROM MeApplicationAgentStatus ORDER BY 1"));
    }

    @Test
    void patchFailingInTheStatusStepLeavesNoNewUuid() throws Exception {
        TestServerHome.update("INSERT INTO MeTenantDetails (TENANT_NAME, TENANT_TYPE) VALUES ('Old', 'msp')",
                "ALTER TABLE MeApplicationAgentStatus RENAME TO MeApplicationAgentStatusAside");
        // There is no catch, so the test passes only if postPPMPatch returns normally; the finally
        // block restores the table name either way.
        try {
            PPM10214501TO31252801.postPPMPatch();
        } finally {
            TestServerHome.update("ALTER TABLE MeApplicationAgentStatusAside RENAME TO MeApplicationAgentStatus");
        }
        // 'Old' still has no UUID, which shows the UUID fill was undone along with the failed
        // status step.
        assertEquals(List.of(List.of("Old")), query("SELECT TENANT_NAME FROM MeTenantDetails WHERE TENANT_UUID IS NULL"));
    }
}
