package com.mibevel.desktop.common.licence;

import com.mibevel.desktop.common.context.AppContext;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides when the company cache is refreshed so that Tally companies get connected to the
 * cloud: once per resolved licence session, and from the scanner cycle while companies are
 * still unmapped.
 */
public final class CompanyCloudTrigger {

    private static final Log LOGGER = LogFactory.getLog(CompanyCloudTrigger.class);

    /** Session ids whose licence already triggered a refresh. */
    private static final Set<String> FIRED = ConcurrentHashMap.newKeySet();

    /** Companies already waiting for a key - so the wait is logged once, not on every pass. */
    private static final Set<String> WAITING = ConcurrentHashMap.newKeySet();

    /** The minimum gap between two scanner-cycle refreshes. */
    public static final long MIN_GAP_MS = 5 * 60 * 1000L;

    private CompanyCloudTrigger() {}

    /**
     * The key a company load may be attempted with: the local key, else the session key,
     * trimmed. null means waiting for a key.
     */
    public static String resolveKey(String localKey, Supplier<String> sessionKey,
                                    String companyName, Log logger) {
        // A local key of only whitespace counts as absent and falls through to the session key.
        if (localKey != null && !localKey.trim().isEmpty()) {
            WAITING.remove(companyName); //a key arrived, no longer waiting
            return localKey.trim();
        }
        // The supplier is asked only when the local key is blank, and a null supplier means there
        // is no session key.
        String k = sessionKey == null ? null : sessionKey.get();
        if (k != null && !k.trim().isEmpty()) {
            WAITING.remove(companyName); //a key arrived, no longer waiting
            return k.trim();
        }
        if (WAITING.add(companyName)) { //log a wait once per company, not every pass
            logger.info("Waiting for the licence key before connecting the Tally company ["
                    + companyName + "]");
        }
        return null;
    }

    /**
     * Runs the action on a daemon thread once per session id. false when the id is empty
     * or the session already fired.
     */
    public static boolean fireOnce(String sessionId, Runnable action) {
        // FIRED.add is atomic, so when two callers race with the same id only one gets true. The
        // id is recorded before the thread runs, so a failed action is not retried for that
        // session.
        if (sessionId == null || sessionId.isEmpty() || !FIRED.add(sessionId)) {
            return false; //a session fires only once
        }
        Thread t = new Thread(action, "licence-company-refresh");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Refreshes the company cache once for a resolved licence session, so the Tally
     * company can be connected with the new key.
     */
    public static void licenceResolved(String sessionId) {
        fireOnce(sessionId, new Runnable() {
            public void run() {
                try {
                    LOGGER.info("Licence session resolved, refreshing the company cache"
                                    + " to connect the Tally company");
                    AppContext.INSTANCE.refreshCompanyCache();
                } catch (Throwable t) {
                    LOGGER.warn("Company refresh after licence resolve failed: "
                            + t.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Whether a scanner cycle goes back to the cloud: always while Tally is ready but no
     * company was seen, otherwise only for unmapped companies with a key available, and at
     * most once per MIN_GAP_MS.
     */
    public static boolean scannerShouldRefresh(boolean tallyReady, int tallyCompanies,
                                               int unmappedCompanies, boolean keyAvailable,
                                               long now, long lastRefreshAttempt) {
        if (!tallyReady) {
            return false; //Tally not ready, nothing to refresh from
        }
        // With no company seen, every ready cycle refreshes, ignoring the key and the gap.
        if (tallyCompanies == 0) {
            return true; //no company seen yet
        }
        // With the last attempt at 0, now = 299999 gives false and now = 300000 gives true.
        return unmappedCompanies > 0 && keyAvailable
                && now - lastRefreshAttempt >= MIN_GAP_MS;
    }

    /** Package access so tests can start clean. */
    static void resetForTests() {
        FIRED.clear();
        WAITING.clear();
    }
}
