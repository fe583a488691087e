/*
 * Feeds batch-stock replies through TallyBatchStockXMLParser into the shared StockBatchRegistry.
 * It checks which entries pending returns before and after acknowledge. The single scenario
 * applies two new batches, then an identical repeat, then a reply in which one batch changed and
 * the other is missing.
 */
package com.mibevel.desktop.tally.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Batch capture: parsed snapshots become versioned rows, and only new, changed or gone batches are pending. */
class StockBatchRegistryTest {

    /**
     * Each argument is name:qty, giving a batch in godown Main; the value is the quantity followed
     * by "0", so "B1:5" gives CLQTY "5 Kg" and CLVALUE 50.
     */
    static String reply(String... batches) {
        StringBuilder b = new StringBuilder("<CBBATCHSTOCK><ITEM><NAME>Rice</NAME><GUID>g-1</GUID>");
        for (String x : batches) {
            String[] p = x.split(":");
            b.append("<BATCH><GODOWNNAME>Main</GODOWNNAME><BATCHNAME>").append(p[0]).append("</BATCHNAME><CLQTY>")
                    .append(p[1]).append(" Kg</CLQTY><CLVALUE>").append(p[1]).append("0</CLVALUE></BATCH>");
        }
        return b.append("</ITEM></CBBATCHSTOCK>").toString();
    }

    static List<StockBatchEntry> apply(StockBatchRegistry reg, String xml, int changed) throws Exception {
        // The changed count applySnapshot returns must match; pending is then read for tenant Acme
        // with 7 and 100 as given.
        assertEquals(changed, reg.applySnapshot("Acme", TallyBatchStockXMLParser.parseBatchStock(xml, "Acme", null), "1/1"));
        return reg.pending("Acme", 7, 100);
    }

    @Test
    void onlyChangedOrGoneBatchesArePendingAgain() throws Exception {
        StockBatchRegistry reg = StockBatchRegistry.INSTANCE;
        // INSTANCE is shared, so it is cleared to drop entries left by any earlier use.
        reg.clear();
        List<StockBatchEntry> sent = apply(reg, reply("B1:5", "B2:3"), 2);
        assertEquals(2, sent.size());
        reg.acknowledge("Acme", 7, sent);

        // An identical snapshot changes nothing, so after acknowledge nothing is pending.
        assertEquals(0, apply(reg, reply("B1:5", "B2:3"), 0).size());

        Map<String, StockBatchEntry> again = new HashMap<>();
        // B1 moved from 5 to 6 and B2 vanished, giving two changes; the gone batch comes back as
        // inactive, not dropped.
        for (StockBatchEntry e : apply(reg, reply("B1:6"), 2)) {
            again.put(e.getBatchName(), e);
        }
        assertEquals(6.0, again.get("B1").getQty());
        assertEquals("active", again.get("B1").getStatus());
        assertEquals("inactive", again.get("B2").getStatus());
        reg.acknowledge("Acme", 7, new ArrayList<>(again.values()));
        assertEquals(0, reg.pending("Acme", 7, 100).size());
    }
}
