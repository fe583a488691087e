package com.mibevel.desktop.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local DB build at start, and one row per master in it. */
class InfraBuilderTest {

    @BeforeAll
    static void home() throws Exception {
        System.setProperty(CommonConfigStore.HOME_PROPERTY, Files.createTempDirectory("home").toString());
        CommonConfigStore.init();
        ActiveConnectionFactory.getLongRunningLocalConnection().close(); // reopened on this home
    }

    /**
     * Builds a ledger group carrying only the fields the row-matching checks use: tenant, name,
     * remote id and closing balance.
     */
    static LedgerGroup group(String tenant, String name, String rid, double bal) {
        LedgerGroup g = new LedgerGroup();
        g.setTenantName(tenant);
        g.setName(name);
        g.setRemoteId(rid);
        g.setNetcbal(bal);
        return g;
    }

    /**
     * Returns the netcbal of every row for this tenant and name, in id order, so each assertion
     * sees both the row count and which row holds which value.
     */
    static double[] balances(Connection c, String tenant, String name) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT netcbal FROM ledger_group_def WHERE tenant_name=? AND name=? ORDER BY id")) {
            ps.setString(1, tenant);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                // The array starts empty and grows by one per row, so no match gives [].
                double[] out = new double[0];
                while (rs.next()) {
                    out = java.util.Arrays.copyOf(out, out.length + 1);
                    out[out.length - 1] = rs.getDouble(1);
                }
                return out;
            }
        }
    }

    @Test
    void eachMasterKeepsOneRowAcrossWritesAndRebuilds() throws Exception {
        assertTrue(new InfraBuilder().buildOperationsDatabase());
        // A tenant name made unique per run keeps rows from any other run out of these queries.
        String t = "Guard " + System.nanoTime();
        Connection c = ActiveConnectionFactory.getLongRunningLocalConnection();

        // Three writes differ in name case and remote id; the first has a-1, the second an empty
        // one, the third b-2.
        LedgerGroupManager.log(group(t, "Sundry", "a-1", 10));
        LedgerGroupManager.log(group(t, "sundry", "", 20));
        LedgerGroupManager.log(group(t, "Sundry", "b-2", 30));
        // Two rows remain, holding 20 and 30 in id order, so the 10 from the first write is
        // overwritten rather than kept.
        assertEquals("[20.0, 30.0]", java.util.Arrays.toString(balances(c, t, "Sundry")));

        // These raw inserts bypass the manager and create three Cash rows with balances 1, 2 and
        // 3.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO ledger_group_def (name, tenant_name, netcbal) VALUES (?,?,?)")) {
            for (int i = 1; i <= 3; i++) {
                ps.setString(1, "Cash");
                ps.setString(2, t);
                ps.setDouble(3, i);
                ps.executeUpdate();
            }
        }
        // The rebuild keeps one Cash row, the one holding 3, the last inserted; the Sundry rows
        // come through unchanged.
        assertTrue(new InfraBuilder().buildOperationsDatabase());
        assertEquals("[3.0]", java.util.Arrays.toString(balances(c, t, "Cash")));
        assertEquals("[20.0, 30.0]", java.util.Arrays.toString(balances(c, t, "Sundry")));
    }
}
