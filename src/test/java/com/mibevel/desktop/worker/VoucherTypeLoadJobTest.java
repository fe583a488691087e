/*
 * Runs VoucherTypeLoadJob.tick for a new company whose voucher types come from a fixed list passed
 * to TallyVoucherTypesLoader.useSource rather than from Tally. A transaction_def row with the
 * custom type is inserted first, so the test checks the job record, the stored type row, the
 * rewrite of that earlier transaction to its standard parent, and that a parsed voucher of a
 * two-level custom type gets the top standard type. The source is cleared again in @AfterAll.
 */
package com.mibevel.desktop.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.main.InfraBuilder;
import com.mibevel.desktop.tally.load.TallyVoucherTypesLoader;
import com.mibevel.desktop.tally.xml.parser.TallyVoucherCreator;
import com.mibevel.desktop.util.VoucherTypes;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The voucher type load: Tally's types are stored, and vouchers of a custom type belong to its standard parent. */
class VoucherTypeLoadJobTest {

    @BeforeAll
    static void home() throws Exception {
        System.setProperty(CommonConfigStore.HOME_PROPERTY, Files.createTempDirectory("home").toString());
        CommonConfigStore.init();
        ActiveConnectionFactory.getLongRunningLocalConnection().close(); // reopened on this home
        assertTrue(new InfraBuilder().buildOperationsDatabase());
    }

    @AfterAll
    static void tally() {
        // The source was set through a static call, so it is cleared here to keep it from reaching
        // later tests in the same JVM.
        TallyVoucherTypesLoader.useSource(null);
    }

    static VoucherTypes.Row row(String name, String parent) {
        VoucherTypes.Row r = new VoucherTypes.Row();
        r.name = name;
        r.parent = parent;
        return r;
    }

    /**
     * Binds tenant to the single placeholder, fails the test if there is no row, and returns the
     * first column of the first row.
     */
    static String one(Connection c, String sql, String tenant) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), sql);
                return rs.getString(1);
            }
        }
    }

    @Test
    void customTypesFollowTheirStandardParent() throws Exception {
        // A nanoTime suffix keeps this tenant's rows apart from any others in the shared database.
        String t = "Types " + System.nanoTime();
        Connection c = ActiveConnectionFactory.getLongRunningLocalConnection();
        // a voucher stored before the company's types were known
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO transaction_def (type, tenant_name) VALUES ('GST Sales', ?)")) {
            ps.setString(1, t);
            ps.executeUpdate();
        }
        // Sales is its own parent, GST Sales sits under Sales, and Counter Sales sits under GST
        // Sales, two levels below the standard type.
        TallyVoucherTypesLoader.useSource(co -> Arrays.asList(row("Sales", "Sales"), row("GST Sales", "Sales"),
                row("Counter Sales", "GST Sales")));
        Company co = new Company();
        co.setName(t);

        VoucherTypeLoadJob.tick(c, co, true, System.currentTimeMillis());

        // The job is recorded complete, with vtcnt counting the three rows given.
        assertEquals("complete|{\"vtcnt\":3}", one(c, "SELECT status || '|' || result_data FROM data_load_jobs WHERE tenant_name=?", t));
        assertEquals("Sales|DECAY|1|scheduled", one(c, "SELECT parent_name || '|' || nature || '|' || is_custom || '|' || sync_status"
                + " FROM voucher_type WHERE name='GST Sales' AND tenant_name=?", t));
        // The stored transaction's type becomes the standard parent Sales, while type_name keeps
        // the custom GST Sales.
        assertEquals("Sales|GST Sales|DECAY", one(c, "SELECT type || '|' || type_name || '|' || nature FROM transaction_def WHERE tenant_name=?", t));

        VTDGen g = new VTDGen();
        g.setDoc("<VOUCHER VCHTYPE=\"Counter Sales\" REMOTEID=\"r-1\"><DATE>20250401</DATE></VOUCHER>".getBytes(StandardCharsets.UTF_8));
        // parse(false) turns namespace awareness off, which suits this plain Tally XML.
        g.parse(false);
        VTDNav nav = g.getNav();
        Voucher v = TallyVoucherCreator.fromVTD(nav, new AutoPilot(nav), t);
        // Counter Sales resolves through GST Sales up to Sales.
        assertEquals("Sales", v.getType());
        // typeNameOf still gives the custom name the voucher arrived with.
        assertEquals("Counter Sales", VoucherTypes.typeNameOf(v));
    }
}
