// Stand-in for com.closebee.agent.AgentPlatform of the maker's agent platform library (not served by any registry):
// registers agents, checks registration and sends notifications through the cloud API at the given base URL.
package com.closebee.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class AgentPlatform {

    /**
     * An agent registration, posted as snake_case JSON.
     */
    public static class Registration {
        public long oid;
        public String status;
        public String name;
        public String hostname;
        public String mcn;
        public String type;
        public String tnn;
        public long tenantRef;
        public String companyName;
        public String companyGuid;
        public String version;
    }

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(15)).build();

    private final String baseUrl;

    public AgentPlatform(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The new agent id from {"aid": n}, or null when the answer holds none.
     */
    public Long register(Registration r) throws Exception {
        JsonNode aid = GlobalContext.jmapper.readTree(post("/api/org/profile/business_agent/register.php", r)).get("aid");
        return aid == null || aid.isNull() ? null : aid.asLong();
    }

    /**
     * True when the answer's status is above zero; throws when the platform cannot tell.
     */
    public boolean isRegistered(long aid) throws Exception {
        Map<String, Object> req = new HashMap<>();
        req.put("aid", aid);
        return GlobalContext.jmapper.readTree(post("/api/org/profile/business_agent/is_registered.php", req))
                .path("status").asInt() > 0;
    }

    public void notify(Long oid, Long aid, String agentName, String msg, Map<String, String> params, long time)
            throws IOException, InterruptedException {
        Map<String, Object> req = new HashMap<>();
        req.put("oid", oid);
        req.put("aid", aid);
        req.put("agent_name", agentName);
        req.put("msg", msg);
        req.put("params", params);
        req.put("time", time);
        post("/api/agent/npersist.php", req);
    }

    /**
     * Posts the body as JSON and returns the answer; an answer other than 2xx throws.
     */
    private String post(String path, Object body) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GlobalContext.jmapper.writeValueAsString(body))).build();
        HttpResponse<String> resp = CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
        if(resp.statusCode() / 100 != 2) {
            throw new IOException(path + " answered " + resp.statusCode() + ": " + resp.body());
        }
        return resp.body();
    }
}
