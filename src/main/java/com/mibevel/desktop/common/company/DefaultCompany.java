package com.mibevel.desktop.common.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.licence.LicenceSession;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The default company name, taken from the licence tenant (falling back to the org name).
 */
public final class DefaultCompany {

  private DefaultCompany() {
  }

  // Single-thread probe for the licence session, so a slow lookup can be bounded by a timeout.
  private static final ExecutorService PROBE = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "billy-licence-probe");
    // daemon: a stuck probe must not keep the JVM from shutting down
    t.setDaemon(true);
    return t;
  });

  /**
   * The cached tenant fields and the time they were fetched. Both stay null and 0 until the first
   * lookup succeeds.
   */
  private static volatile String[] tenantCache = null;
  private static volatile long tenantAt = 0L;

  /**
   * The plaintext licence tenant -- {name, type, ref, org name, org id, owner ref} -- read from the
   * active licence session. Cached for a minute; the lookup waits at most 3 seconds.
   *
   * @return the tenant fields, or the last cached value (possibly {@code null}) when none is available
   */
  public static String[] licenceTenant() {
    long now = System.currentTimeMillis();
    String[] kept = tenantCache;
    // For example, a value fetched at time t is served until t + 59,999 ms. From t + 60,000 ms a
    // fresh lookup runs.
    if (kept != null && now - tenantAt < 60_000L) {
      return kept;
    }
    Future<String[]> f = PROBE.submit(new Callable<String[]>() {
      public String[] call() throws Exception {
        String key = LicenceSession.activeKey();
        if ((key == null) || key.trim().isEmpty()) {
          return null;
        }
        Map<String, Object> s = LicenceSession.session(key);
        Object org = s.get("org");
        // A missing or non-JSON org entry yields an empty org name and an empty org id.
        String orgName = (org instanceof JsonNode ? LicenceSession.plain(((JsonNode) org).path("name").asText("")) : "");
        String orgId = (org instanceof JsonNode ? LicenceSession.plain(((JsonNode) org).path("id").asText("")) : "");
        return new String[]{
            LicenceSession.plain(s.get("tenant_name")),
            LicenceSession.plain(s.get("tenant_type")),
            LicenceSession.plain(s.get("tenant_ref")),
            orgName,
            orgId,
            LicenceSession.plain(s.get("owner_tenant_ref"))
        };
      }
    });
    try {
      String[] t = f.get(3, TimeUnit.SECONDS);
      if (t == null) {
        // no active licence: keep the last value rather than caching a blank
        return kept;
      }
      tenantCache = t;
      // The timestamp is the start of this call, not the moment the lookup finished.
      tenantAt = now;
      return t;
    } catch (Throwable e) {
      f.cancel(true);
      // lookup failed or timed out -- serve the last good value and retry on the next call
      return kept;
    }
  }

  public static String name(String tenantName, long tenantRef, String orgName) {
    return name(tenantName, tenantRef, 0L, orgName);
  }

  /**
   * The tenant name when it is non-blank and either ref is positive, otherwise the trimmed org name.
   */
  public static String name(String tenantName, long tenantRef, long ownerTenantRef, String orgName) {
    // For example, (" Acme ", 0, 5, "Org") gives "Acme", while ("Acme", 0, 0, " Org ") gives
    // "Org".
    String t = (tenantName == null ? "" : tenantName.trim());
    // either ref counts as a tenant hint
    return ((tenantRef > 0 || ownerTenantRef > 0) && !t.isEmpty())
        ? t : (orgName == null ? "" : orgName.trim());
  }

  /**
   * The default name from a {@link #licenceTenant()} result; the org fallback is used when the
   * tenant is missing or the licence carries no org name.
   */
  public static String name(String[] licenceTenant, String orgFallback) {
    if (licenceTenant == null) {
      return orgFallback == null ? "" : orgFallback.trim();
    }
    long ref;
    try {
      // A ref that is missing, null or not a number becomes -1. The tenant name is then used only
      // if the owner ref is positive.
      ref = Long.parseLong(licenceTenant[2].trim());
    } catch (Exception e) {
      ref = -1L;
    }
    // The licence org name wins when it is non-blank. Trimming happens later, in the four-argument
    // name().
    String org = (licenceTenant.length > 3 && licenceTenant[3] != null && !licenceTenant[3].trim().isEmpty())
        ? licenceTenant[3] : orgFallback;
    long ownerRef;
    try {
      ownerRef = licenceTenant.length > 5 ? Long.parseLong(licenceTenant[5].trim()) : 0L;
    } catch (Exception e) {
      ownerRef = 0L;
    }
    return name(licenceTenant[0], ref, ownerRef, org);
  }

  /** The default mailing/company name -- delegates to the licence truth, org name as the fallback. */
  public static String resolve(String orgFallback) {
    return name(licenceTenant(), orgFallback);
  }

  /**
   * True when the list holds a company whose name matches {@code name} (via TenantNames.same).
   */
  public static boolean has(List<Company> companies, String name) {
    // A blank name or a null list never matches. Null list entries are skipped.
    if ((name == null) || name.trim().isEmpty() || companies == null) {
      return false;
    }
    Iterator<Company> it = companies.iterator();
    while (it.hasNext()) {
      Company c = it.next();
      if ((c != null) && TenantNames.same(c.getName(), name)) {
        return true;
      }
    }
    return false;
  }
}
