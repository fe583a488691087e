// Stand-in for the cloud API behind the setting api.url (the platform the agent syncs with), for runs
// and tests on loopback. It keeps what is posted in memory and in a JSON state file (shown on any
// GET), gives ids, and answers the load/details/list calls from what it holds plus a seed file.
// Usage: CloudStandIn [port=13980] [seed.json] [state.json=cloud-state.json]
package stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;

public class CloudStandIn {

    static final ObjectMapper M = new ObjectMapper();

    /** Detail/list paths and the collection they read. */
    static final Map<String, String> DETAILS = Map.of(
            "/api/org/transactions/details.php", "transactions",
            "/api/org/accounts/detailsx.php", "ledgers",
            "/api/org/profile/ledgergroup/details.php", "ledger_groups",
            "/api/org/profile/stock/details.php", "stock_items",
            "/api/org/profile/stock/details_name.php", "stock_items",
            "/api/org/profile/stockgroup/details.php", "stock_groups",
            "/api/org/warehouse/details.php", "godowns",
            "/api/org/warehouse/details_item.php", "godown_items",
            "/api/org/profile/company/detailsc.php", "companies");
    static final Map<String, String> LISTS = Map.of(
            "/api/org/accounts/listxy.php", "ledgers",
            "/api/org/accounts/groups/listxy.php", "ledger_groups",
            "/api/org/profile/stock/list.php", "stock_items",
            "/api/org/profile/stock/domain_stock.php", "stock_items",
            "/api/org/profile/stockgroup/list.php", "stock_groups",
            "/api/org/profile/godown/list.php", "godowns",
            "/api/org/profile/godown/items/listxy.php", "godown_items");
    /** Single-record sync paths (sync_up/<name>.php) and master_bulk types, and their collection. */
    static final Map<String, String> SYNCS = Map.of(
            "ledger", "ledgers", "ledger_group", "ledger_groups", "stock", "stock_items",
            "stock_group", "stock_groups", "stock_unit", "units", "godown", "godowns",
            "godown_stock", "godown_items");
    static final Map<String, String> TYPES = Map.of(
            "ledgergroup", "ledger_groups", "ledger", "ledgers", "stockgroup", "stock_groups",
            "unit", "units", "godown", "godowns", "stock", "stock_items",
            "godownstock", "godown_items", "vouchertype", "voucher_types");

    final ObjectNode state = M.createObjectNode();
    final File stateFile;
    long seq = 0;

    public CloudStandIn(File seed, File stateFile) throws Exception {
        this.stateFile = stateFile;
        if (seed != null) {
            JsonNode all = M.readTree(seed);
            for (JsonNode list : all) for (JsonNode r : list) seq = Math.max(seq, r.path("id").asLong(0));
            Iterator<Map.Entry<String, JsonNode>> it = all.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                for (JsonNode r : e.getValue()) {
                    ObjectNode rec = ((ObjectNode) r).deepCopy();
                    long id = rec.path("id").asLong(0);
                    rec.put("id", id > 0 ? id : ++seq);
                    if (!rec.has("source_ref")) rec.set("source_ref", rec.get("id"));
                    coll(e.getKey()).add(rec);
                }
            }
        }
        save();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13980;
        File seed = args.length > 1 ? new File(args[1]) : null;
        File out = new File(args.length > 2 ? args[2] : "cloud-state.json");
        new CloudStandIn(seed, out).start(port);
        System.out.println("Cloud stand-in on http://127.0.0.1:" + port + "/ (state in " + out.getAbsolutePath() + ")");
    }

    public HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange ex) {
        int code = 200;
        byte[] b;
        try {
            synchronized (this) {
                JsonNode out = state;
                if (!ex.getRequestMethod().equals("GET")) {
                    byte[] body = ex.getRequestBody().readAllBytes();
                    out = answer(ex.getRequestURI().getPath(), body.length == 0 ? M.createObjectNode() : (ObjectNode) M.readTree(body));
                    if (out.path("status").asText().equals("error")) code = out.path("code").asInt(404);
                    save();
                }
                b = out == state ? M.writerWithDefaultPrettyPrinter().writeValueAsBytes(out) : M.writeValueAsBytes(out);
            }
        } catch (Exception e) {
            code = 400;
            b = error(400, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, b.length);
            os.write(b);
        } catch (Exception e) {
            System.err.println("Answer not sent: " + e);
        }
    }

    JsonNode answer(String path, ObjectNode req) {
        long oid = req.path("oid").asLong(0);
        if (DETAILS.containsKey(path)) {
            JsonNode rec = find(DETAILS.get(path), req);
            return rec == null ? error(404, DETAILS.get(path) + " record " + req + " not found") : ok().set("data", rec);
        }
        if (LISTS.containsKey(path)) {
            ArrayNode data = M.createArrayNode();
            for (JsonNode r : coll(LISTS.get(path))) if (sameOrg(r, oid)) data.add(r);
            return ok().set("data", data);
        }
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        ObjectNode res = ok();
        switch (path) {
            case "/api/org/profile/sync_up/master_bulk.php": {
                String c = TYPES.get(req.path("type").asText());
                if (c == null) return error(400, "unknown master type " + req.path("type"));
                ArrayNode ids = res.putArray("ids");
                for (JsonNode item : req.path("items")) ids.add(put(c, (ObjectNode) item, oid).path("id"));
                return res;
            }
            case "/api/org/profile/sync_up/transaction_bulk.php": {
                ArrayNode ids = res.putArray("ids");
                for (JsonNode v : req.path("vouchers")) ids.add(valid(v) ? put("transactions", (ObjectNode) v, oid).path("id").asLong() : -1);
                return res;
            }
            case "/api/org/profile/sync_up/transaction.php":
                if (!valid(req)) return error(400, "a transaction needs a type and a tenant_name");
                return res.put("id", put("transactions", req, oid).path("id").asLong());
            case "/api/org/profile/sync_up/wfupdate.php": {
                ObjectNode t = (ObjectNode) find("transactions", req);
                if (t == null) return error(404, "transaction " + req.path("id") + " not found");
                t.put("wfstatus", req.path("wfstatus").asText());
                return res.put("id", t.path("id").asLong());
            }
            case "/api/org/profile/sync_up/company.php":
            case "/api/org/profile/company/update_config.php": {
                JsonNode c = put("companies", req, oid);
                return res.put("id", c.path("id").asLong()).put("tenant_ref", c.path("id").asLong())
                        .put("tenant_name", c.path("name").asText());
            }
            case "/api/org/profile/sync_up/stock_batch.php": {
                ArrayNode saved = res.putArray("saved");
                for (JsonNode row : req.path("rows")) {
                    if (row.path("remote_id").asText("").isEmpty()) continue;
                    saved.add(put("stock_batches", (ObjectNode) row, oid).path("remote_id"));
                }
                return res;
            }
            case "/api/org/profile/sync_up/eway_bill_bulk.php":
                return results("eway_bills", req.path("ewbs"), oid, "remote_id");
            case "/tallyplug/reports/snapshot_push.php":
                return results("report_snapshots", req.path("snapshots"), oid, "report");
            case "/api/org/profile/stock/reset.php": {
                int n = 0;
                for (Iterator<JsonNode> it = coll("stock_items").iterator(); it.hasNext(); ) {
                    if (sameOrg(it.next(), oid)) { it.remove(); n++; }
                }
                return res.put("removed", n);
            }
            case "/api/org/profile/business_agent/register.php":
                return res.put("aid", put("agents", req, oid).path("id").asLong());
            case "/api/org/profile/business_agent/is_registered.php":
                return res.put("status", find("agents", M.createObjectNode().put("id", req.path("aid").asLong())) == null ? 0 : 1);
            case "/api/org/profile/business_agent/hb.php": {
                ObjectNode hb = state.has("heartbeats") ? (ObjectNode) state.get("heartbeats") : state.putObject("heartbeats");
                long n = hb.path(req.path("aid").asText()).path("count").asLong(0) + 1;
                hb.putObject(req.path("aid").asText()).put("count", n).put("at", System.currentTimeMillis()).set("last", req);
                return res;
            }
            case "/api/agent/npersist.php":
            case "/tallyplug/entry/report.php":
                return res.put("id", add(name.equals("npersist") ? "notifications" : "entry_reports", req).path("id").asLong());
            case "/api/org/transactions/downstream/criteria.php": {
                ArrayNode data = res.putArray("data");
                String dt = digits(req.path("dt").asText("")), sdt = digits(req.path("sdt").asText("")), edt = digits(req.path("edt").asText(""));
                for (JsonNode t : coll("transactions")) {
                    String d = digits(t.path("date_txt").asText(""));
                    if (sameOrg(t, oid) && (dt.isEmpty() || d.equals(dt))
                            && (sdt.isEmpty() || (d.compareTo(sdt) >= 0 && d.compareTo(edt) <= 0))
                            && (!req.hasNonNull("ttype") || t.path("type").asText().equalsIgnoreCase(req.path("ttype").asText()))) data.add(t);
                }
                return res;
            }
        }
        if (path.startsWith("/api/org/profile/sync_up/") && SYNCS.containsKey(name)) {
            return res.put("id", put(SYNCS.get(name), req, oid).path("id").asLong());
        }
        return error(404, "no such path " + path);
    }

    /** Per-index results for a batch of records; a record without the key field is rejected. */
    ObjectNode results(String c, JsonNode items, long oid, String keyField) {
        ObjectNode res = ok();
        ArrayNode results = res.putArray("results");
        int i = 0;
        for (JsonNode item : items) {
            ObjectNode r = results.addObject().put("index", i++);
            if (item.path(keyField).asText("").isEmpty()) {
                r.put("result", "rejected").put("code", "invalid").put("message", keyField + " is missing");
            } else {
                int before = coll(c).size();
                put(c, (ObjectNode) item, oid);
                r.put("result", coll(c).size() > before ? "stored" : "replaced");
            }
        }
        return res.put("code", 200);
    }

    /** Stores a record, replacing the one with the same identity; returns the stored record. */
    JsonNode put(String c, ObjectNode in, long oid) {
        ObjectNode rec = in.deepCopy();
        if (oid > 0) rec.put("oid", oid);
        if (rec.has("id")) rec.set("local_id", rec.remove("id"));
        // a posted voucher's origin and number, under the names a transaction is read with
        if (c.equals("transactions")) for (String[] f : new String[][] {{"source", "src"}, {"number", "tnum"}})
            if (rec.has(f[0]) && !rec.has(f[1])) rec.set(f[1], rec.get(f[0]));
        String k = key(c, rec);
        for (JsonNode old : coll(c)) {
            if (key(c, old).equals(k)) {
                rec.set("id", old.get("id"));
                rec.set("source_ref", old.get("id"));
                ((ObjectNode) old).removeAll().setAll(rec);
                return old;
            }
        }
        return add(c, rec);
    }

    JsonNode add(String c, ObjectNode rec) {
        long id = ++seq;
        rec.put("id", id);
        if (!c.equals("notifications") && !c.equals("entry_reports")) rec.put("source_ref", id);
        coll(c).add(rec);
        return rec;
    }

    /** The identity of a record within its collection. */
    static String key(String c, JsonNode r) {
        String base = r.path("oid").asLong(0) + "|" + r.path("tenant_name").asText("").trim().toLowerCase() + "|";
        switch (c) {
            case "companies": return r.path("oid").asLong(0) + "|" + r.path("name").asText("").trim().toLowerCase();
            case "transactions": return base + (r.path("remote_id").asText("").isEmpty() ? "#" + r.path("local_id").asText() : r.path("remote_id").asText());
            case "stock_batches": return r.path("remote_id").asText();
            case "godown_items": return base + r.path("name").asText("").toLowerCase() + "|" + r.path("gname").asText("").toLowerCase();
            case "agents": return base + r.path("name").asText() + "|" + r.path("hostname").asText() + "|" + r.path("tnn").asText();
            case "eway_bills": return base + r.path("remote_id").asText();
            case "report_snapshots": return r.path("oid").asLong(0) + "|" + r.path("report").asText() + "|" + r.path("period_from").asText() + "|" + r.path("period_to").asText();
            default: return base + r.path("name").asText("").trim().toLowerCase();
        }
    }

    /** By id, or else by name (preferring the request's tenant, tnn). */
    JsonNode find(String c, JsonNode req) {
        long oid = req.path("oid").asLong(0);
        JsonNode byName = null;
        for (JsonNode r : coll(c)) {
            if (!sameOrg(r, oid)) continue;
            if (req.has("id")) {
                if (r.path("id").asLong() == req.path("id").asLong()) return r;
            } else if (r.path("name").asText("").equalsIgnoreCase(req.path("name").asText())) {
                if (r.path("tenant_name").asText("").equalsIgnoreCase(req.path("tnn").asText())) return r;
                if (byName == null) byName = r;
            }
        }
        return byName;
    }

    /** A record without an org belongs to every org; a request without one sees every record. */
    static boolean sameOrg(JsonNode r, long oid) {
        return oid <= 0 || !r.has("oid") || r.path("oid").asLong() == oid;
    }

    static boolean valid(JsonNode v) {
        return !v.path("type").asText("").trim().isEmpty() && !v.path("tenant_name").asText("").trim().isEmpty();
    }

    static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    ArrayNode coll(String c) {
        return state.has(c) ? (ArrayNode) state.get(c) : state.putArray(c);
    }

    static ObjectNode ok() {
        return M.createObjectNode().put("status", "success");
    }

    static ObjectNode error(int code, String msg) {
        return M.createObjectNode().put("status", "error").put("code", code).put("msg", msg);
    }

    void save() throws Exception {
        File tmp = new File(stateFile.getAbsolutePath() + ".tmp");
        M.writerWithDefaultPrettyPrinter().writeValue(tmp, state);
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
