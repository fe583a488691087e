package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.LedgerGroupProcessor;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyLedgerGroupXMLParser;
import com.mibevel.desktop.tally.xml.parser.TallyLedgerXMLParser;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves ledgers and ledger groups that are missing from the local store by
 * asking Tally for exactly that one master and saving it, never by loading the
 * whole register.
 *
 * Two guards keep it cheap:
 *  - negative caching: a name Tally does not know, or a fetch that failed, is
 *    remembered locally for [NEGATIVE_TTL_MS] and not asked for again.
 *  - a per-load budget: [MAX_PER_LOAD] fetches per master load. Anything beyond
 *    it waits for the next reload.
 *
 * The resolvers never throw: a master that cannot be fetched is logged once and
 * the caller carries on.
 */
public final class TallyMasterFetcher {

	private static Log LOGGER = LogFactory.getLog(TallyMasterFetcher.class);

	/** master fetches allowed per master load - beyond this, wait for the next reload */
	static final int MAX_PER_LOAD = 20;

	/** recursion guard for a parent chain */
	static final int MAX_GROUP_DEPTH = 8;

	/** how long a name Tally said is not there is remembered locally: 15 min */
	static final long NEGATIVE_TTL_MS = 15L * 60L * 1000L;

	private static final String BASE = "data/interchange/tally/request/export/";

	/**
	 * Counts fetches since the last beginLoad. Ledger and group fetches draw on this same budget.
	 */
	private static final AtomicInteger USED = new AtomicInteger();

	/** kind|tenant|nameLower -> when the name was last marked as not fetchable */
	private static final Map<String,Long> NEGATIVE = new ConcurrentHashMap<String,Long>();

	/** failure keys already logged, one line each */
	private static final Set<String> LOGGED = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

	/** test seam: returns the raw Tally XML for (templateXml, requestId) */
	private static volatile BiFunction<String,String,String> sender = null;

	/**
	 * -1 means the system clock is used. Any value of 0 or more freezes now() at that value.
	 */
	private static volatile long clockOverride = -1L;

	private TallyMasterFetcher() {
	}

	// ------------------------------------------------------------------ test seams

	static void setSender(BiFunction<String,String,String> s) {
		sender = s;
	}

	static void setClock(long ms) {
		clockOverride = ms;
	}

	static void resetState() {
		USED.set(0);
		NEGATIVE.clear();
		LOGGED.clear();
	}

	static int fetchesUsed() {
		return USED.get();
	}

	/**
	 * Resets only the budget. The negative cache and the logged keys survive across loads.
	 */
	public static void beginLoad() {
		USED.set(0);
	}

	// ------------------------------------------------------------------ internals

	private static long now() {
		return clockOverride >= 0L ? clockOverride : System.currentTimeMillis();
	}

	private static boolean ready() {
		// Setting a sender lets the fetcher run even while Tally is not marked ready.
		return sender != null || AppContext.INSTANCE.tallyReady;
	}

	private static String key(String kind, String tenant, String name) {
		// The name is trimmed and lowercased, so "Cash " and "cash" share one entry. The tenant is
		// kept as given. The kind "L" or "G" keeps a ledger and a group of the same name apart.
		return kind + "|" + tenant + "|" + name.trim().toLowerCase();
	}

	private static boolean negative(String k) {
		Long at = NEGATIVE.get(k);
		if (at == null) return false;
		// Expired entries are dropped on read. For example, a name marked at t=0 is asked for
		// again from t=900000 ms (15 min) on.
		if ((now() - at) >= NEGATIVE_TTL_MS) {
			NEGATIVE.remove(k);
			return false;
		}
		return true;
	}

	private static void logOnce(String k, String msg) {
		// Set.add returns false for a key already present, so each key is logged once until
		// resetState, and later failures for it are silent.
		if (LOGGED.add(k)) LOGGER.error(msg);
	}

	// ------------------------------------------------------------------ XML escaping

	/**
	 * Escape a master name for the request XML. Entities already in the name are
	 * un-escaped first, so the name ends up escaped exactly once.
	 */
	public static String esc(String s) {
		// Unescaping first keeps the result single-escaped: "A &amp; B" becomes "A & B" and then
		// "A &amp; B" again, not "A &amp;amp; B". &amp; goes last so "&amp;lt;" keeps its literal
		// "&lt;".
		s = s.replace("&lt;", "<").replace("&gt;", ">")
			.replace("&quot;", "\"").replace("&apos;", "'")
			.replace("&amp;", "&");
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Load a request template, fill in tenant + name, and send it to Tally. */
	private static String export(String template, String reqName, String name, String tenant) throws Exception {
		InputStream is = TallyMasterFetcher.class.getClassLoader().getResourceAsStream(BASE + template + ".xml");
		if (is == null) throw new Exception("template " + template + " missing");
		String xml = IOUtils.toString(is,"UTF-8");
		is.close();
		// String.replace is literal, not regex, so characters such as $ or \ in names go in as
		// they are.
		xml = xml.replace("__company__", esc(tenant)).replace("__name__", esc(name));
		BiFunction<String,String,String> s = sender;
		// The sender is read once, so a concurrent setSender cannot change it between the null
		// check and the call.
		return s != null ? s.apply(xml, reqName) : TallyHttpHandler.send(xml, reqName);
	}

	/**
	 * Returns null for a blank response or when nothing matches. Only the first match is used, and
	 * holder[0] is set only on a match.
	 */
	private static VTDNav open(String response, String xpath, AutoPilot[] holder) throws Exception {
		if (response == null || response.trim().isEmpty()) return null;
		VTDGen vg = new VTDGen();
		vg.setDoc(XMLUtils.stripInvalidXMLCharacters(response).getBytes(StandardCharsets.UTF_8));
		vg.parse(false);
		AutoPilot ap = new AutoPilot(vg.getNav());
		ap.selectXPath(xpath);
		if (ap.evalXPath() == -1) return null;
		holder[0] = ap;
		return ap.getNav();
	}

	private static boolean takeBudget(String what) {
		// The counter grows even when the fetch is refused. The 21st and later calls fail until
		// beginLoad. The log key includes the name, so each refused name is logged once.
		if (USED.incrementAndGet() > MAX_PER_LOAD) {
			logOnce("budget|" + what, "Targeted master fetch limit [" + MAX_PER_LOAD
				+ "] reached for this voucher load, [" + what + "] is left for the next master reload");
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ public resolvers

	/**
	 * Return the ledger for [name] in [tenant]. Looks in the local store first; on
	 * a miss it asks Tally for that one ledger, saves it together with any missing
	 * parent groups and returns the stored record.
	 */
	public static Ledger ensureLedger(String name, String tenant) {
		Ledger local = new Ledger();
		// A blank name or tenant returns a fresh Ledger, not null, without touching the store or
		// Tally.
		if (name == null || name.trim().isEmpty() || tenant == null || tenant.trim().isEmpty()) return local;
		try {
			local = LedgerManager.loadByNameIgnoreCase(name.trim(), tenant);
			// An id of -1 means the store has no such ledger.
			if (local.getId().longValue() != -1L || !ready()) return local;
			String k = key("L", tenant, name);
			// The negative cache is checked before the budget, so a known miss spends no budget.
			if (negative(k) || !takeBudget(name)) return local;
			String response;
			try {
				response = export("ledger_by_name", "ledgerbyname", name.trim(), tenant);
			} catch (Exception e) {
				// A failed request is cached as negative too, so Tally is not asked for this name
				// again for 15 minutes.
				NEGATIVE.put(k, now());
				logOnce(k, "Targeted ledger fetch failed for [" + name + "] [" + e.getMessage() + "]");
				return local;
			}
			Company c = new Company();
			c.setName(tenant);
			AutoPilot[] h = new AutoPilot[1];
			VTDNav nav = open(response, "/ENVELOPE/BODY/DATA/TALLYMESSAGE/LEDGER", h);
			Ledger l = null;
			if (nav != null) {
				nav.push();
				l = TallyLedgerXMLParser.parse(nav, c);
				nav.pop();
			}
			if (l == null) {
				NEGATIVE.put(k, now());
				LOGGER.info("Tally has no ledger [" + name + "] for [" + tenant + "], not fetching it again for "
					+ (NEGATIVE_TTL_MS / 60000L) + " minutes");
				return local;
			}
			if (l.getName() == null || l.getName().trim().isEmpty()) l.setName(name.trim());
			l.setName(TextUtil.cleanText(l.getName()));
			l.setCode(Sha1Hex.makeSHA1Hash(l.getName()));
			l.setTenantName(tenant);
			l.setSource("tally");
			l.setStatus("complete");
			l.setSyncStatus("scheduled");
			/* its group may be missing too - fetch the parent chain before saving the ledger */
			ensureGroup(l.getParentName(), tenant, 0);
			LedgerProcessor.process(l, false);
			LOGGER.info("Fetched missing ledger [" + l.getName() + "] under [" + l.getParentName()
				+ "] from Tally for [" + tenant + "]");
			// The ledger is re-read so the caller gets the stored record, with its stored id.
			return LedgerManager.loadByNameIgnoreCase(name.trim(), tenant);
		} catch (Exception e) {
			// Unexpected failures are logged but not cached as negative, so a later call tries
			// again if budget remains.
			logOnce(key("L", tenant, name), "Targeted ledger fetch failed for [" + name + "] [" + e.getMessage() + "]");
			return local;
		}
	}

	/**
	 * Make sure [name] exists locally, fetching it (and recursively its parent
	 * chain) from Tally if not. Stops at the root group "Primary".
	 */
	static void ensureGroup(String name, String tenant, int depth) {
		if (name == null || name.trim().isEmpty()) return;
		/* the root group has no parent to fetch */
		if (name.equalsIgnoreCase("Primary")) return;
		// depth is 0 at the ledger's direct parent, so at most 8 groups of one chain are fetched.
		// Each fetch also takes budget.
		if (depth >= MAX_GROUP_DEPTH) return;
		try {
			LedgerGroup have = LedgerGroupManager.loadByName(name.trim(), tenant);
			if (have.getId() != -1L || !ready()) return;
			String k = key("G", tenant, name);
			if (negative(k) || !takeBudget(name)) return;
			String response;
			try {
				response = export("ledger_group_by_name", "ledgergroupbyname", name.trim(), tenant);
			} catch (Exception e) {
				NEGATIVE.put(k, now());
				logOnce(k, "Targeted ledger group fetch failed for [" + name + "] [" + e.getMessage() + "]");
				return;
			}
			Company c = new Company();
			c.setName(tenant);
			AutoPilot[] h = new AutoPilot[1];
			VTDNav nav = open(response, "/ENVELOPE/BODY/DATA/TALLYMESSAGE/GROUP", h);
			LedgerGroup lg = null;
			if (nav != null) {
				nav.push();
				lg = TallyLedgerGroupXMLParser.parse(nav, c);
				nav.pop();
			}
			if (lg == null) {
				NEGATIVE.put(k, now());
				LOGGER.info("Tally has no ledger group [" + name + "] for [" + tenant + "], not fetching it again for "
					+ (NEGATIVE_TTL_MS / 60000L) + " minutes");
				return;
			}
			if (lg.getName() == null || lg.getName().trim().isEmpty()) lg.setName(name.trim());
			lg.setName(TextUtil.cleanText(lg.getName()));
			lg.setCode(Sha1Hex.makeSHA1Hash(lg.getName()));
			lg.setTenantName(tenant);
			lg.setSource("tally");
			lg.setStatus("complete");
			/* fetch its own parent first (recursively) so the group is anchored too */
			ensureGroup(lg.getParentName(), tenant, depth + 1);
			LedgerGroupProcessor.process(lg, false);
			LOGGER.info("Fetched missing ledger group [" + lg.getName() + "] under [" + lg.getParentName()
				+ "] from Tally for [" + tenant + "]");
		} catch (Exception e) {
			logOnce(key("G", tenant, name), "Targeted ledger group fetch failed for [" + name + "] [" + e.getMessage() + "]");
		}
	}
}
