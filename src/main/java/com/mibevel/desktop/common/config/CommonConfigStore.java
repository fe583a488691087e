package com.mibevel.desktop.common.config;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Process-wide configuration read from three classpath property files. Getters read the loaded
 * values on every call, fall back to built-in defaults and trim the result.
 */
public class CommonConfigStore {
	
	private static Properties system = new Properties();
	private static Properties db = new Properties();
	private static Properties index = new Properties();
	
	private static boolean _logTallyInteraction = false;
	
	/* All local data (database, logs and the HTTP request archive) lives under a single per-installation
	 home directory. Path-valued properties may refer to it through the ${closebee.home} token. */
	public static final String HOME_PROPERTY = "closebee.home";
	private static final String HOME_TOKEN = "${" + HOME_PROPERTY + "}";
	
	/**
	 * A closebee.home JVM property takes precedence over the derived default. Separators become
	 * '/' and trailing slashes are dropped, so appended paths such as "/data/..." get exactly one
	 * separator. On Windows, "C:\x\" becomes "C:/x".
	 */
	public static String home() {
		String h = System.getProperty(HOME_PROPERTY, "").trim();
		if(h.isEmpty()) {
			// default under %LOCALAPPDATA%, falling back to the user's home directory when it is unset
			String base = System.getenv("LOCALAPPDATA");
			if(base == null || base.trim().isEmpty()) {
				base = System.getProperty("user.home");
			}
			h = base + File.separator + "Northwind" + File.separator + "Desktop";
		}
		h = h.replace(File.separatorChar, '/');
		while(h.endsWith("/")) {
			h = h.substring(0, h.length() - 1);
		}
		return h;
	}
	
	/**
	 * Pins the resolved home as a JVM property, so every later home() call returns this same path.
	 * mkdirs() is a no-op for directories that already exist.
	 */
	public static void prepareHome() {
		String h = home();
		System.setProperty(HOME_PROPERTY, h);
		new File(h, "data").mkdirs();
		new File(h, "logs").mkdirs();
		new File(h, "requests").mkdirs();
	}
	
	/**
	 * Integer.getInteger reads the JVM system property; a missing or non-numeric value yields
	 * 13996.
	 */
	public static int agentPort() {
		return Integer.getInteger("closebee.agent.port", 13996);
	}
	
	public static int printPort() {
		return Integer.getInteger("closebee.print.port", 13998);
	}
	
	/**
	 * Replaces every occurrence of the token in each value.
	 */
	private static void expandHome(Properties props) {
		String h = home();
		for(String key : props.stringPropertyNames()) {
			String v = props.getProperty(key);
			if(v != null && v.contains(HOME_TOKEN)) {
				props.setProperty(key, v.replace(HOME_TOKEN, h));
			}
		}
	}
	
	public static void init() {
		
		try {
			
			/* The home must be resolved and created before the property files are loaded, since
			 expandHome() replaces the ${closebee.home} token with it. */
			prepareHome();
			
			// getResourceAsStream returns null for a missing file, and Properties.load(null)
			// throws. The catch below then stops loading and skips the expansion, so later getters
			// run on their defaults.
			InputStream sysStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/system.properties");
			system.load(sysStream);
			
			InputStream dbStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/db.properties");
			db.load(dbStream);
			
			InputStream idxStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/index.properties");
			index.load(idxStream);
			
			expandHome(system);
			expandHome(db);
			expandHome(index);
			
			loadLogTallyInteraction();
			
		} catch (Exception e) {
			// Failures are only printed; init() never throws.
			e.printStackTrace();
		}

	}
	
	/**
	 * Reads the same key, local.db.jdbc.driver, as getLocalDBJdbcDriver(); only the default
	 * differs.
	 */
	public static String getLocalDSDBJdbcDriver() {
		return db.getProperty("local.db.jdbc.driver", "com.mysql.jdbc.Driver").trim();
	}
	
	public static String getLocalDSDBJdbcUrl() {
		return db.getProperty("local.db.jdbc.url", "jdbc:mysql://localhost/").trim();
	}
	
	public static String getLocalDSDBHost() {
		return db.getProperty("local.db.host", "localhost").trim();
	}
	
	public static String getLocalDSDBUser() {
		return db.getProperty("local.db.user", "eplug").trim();
	}
	
	public static String getLocalDSDBPassword() {
		return db.getProperty("local.db.password", "CHANGE_ME").trim();
	}

	public static String getLocalDSDBSchema() {
		return db.getProperty("local.db.schema", "eplug").trim();
	}

	public static String getDefaultDBFamily() {
		return db.getProperty("default.db.family", "mysql").trim();
	}
	
	public static String getLocalDBJdbcDriver() {
		return db.getProperty("local.db.jdbc.driver", "org.apache.derby.jdbc.ClientDriver").trim();
	}
	
	/**
	 * Defaults are built from home() at call time. A configured value can use ${closebee.home}
	 * instead.
	 */
	public static String getStockIndexDir() {
		return index.getProperty("stock.index.dir", home() + "/data/stock/index/").trim();
	}
	
	public static String getStockGroupIndexDir() {
		return index.getProperty("stockgroup.index.dir", home() + "/data/stockgroup/index/").trim();
	}
	
	public static String getLedgerIndexDir() {
		return index.getProperty("ledger.index.dir", home() + "/data/ledger/index/").trim();
	}

	public static String getLedgerGroupIndexDir() {
		return index.getProperty("ledgergroup.index.dir", home() + "/data/ledgergroup/index/").trim();
	}
	
	public static String getGodownIndexDir() {
		return index.getProperty("godown.index.dir", home() + "/data/godown/details/index/").trim();
	}
	
	public static String getGodownStockIndexDir() {
		return index.getProperty("godown.items.index.dir", home() + "/data/godown/items/index/").trim();
	}

	public static String getVoucherTypeIndexDir() {
		return index.getProperty("vouchertype.index.dir", home() + "/data/vouchertype/index/").trim();
	}
	
	public static String getUnitIndexDir() {
		return index.getProperty("unit.index.dir", home() + "/data/unit/index/").trim();
	}
	
	public static String getVoucherIndexDir() {
		return index.getProperty("voucher.details.index.dir", home() + "/data/voucher/index/details/").trim();
	}
	
	public static String getVoucherLedgerIndexDir() {
		return index.getProperty("voucher.ledger.index.dir", home() + "/data/voucher/index/ledger/").trim();
	}
	
	public static String getVoucherItemsIndexDir() {
		return index.getProperty("voucher.items.index.dir", home() + "/data/voucher/index/items/").trim();
	}
	
	public static String getTallyHttpLogLocation() {
		return system.getProperty("tally.http.log.location", home() + "/requests").trim();
	}
	
	public static boolean tallyplugServerEnabled() {
		String flag = system.getProperty("tallyplug.server.enabled", "true").trim();
		// new Boolean(flag) is true only for "true", ignoring case; any other text reads as false.
		return new Boolean(flag);
	}

	public static boolean billyServerEnabled() {
		String flag = system.getProperty("billy.server.enabled", "true").trim();
		return new Boolean(flag);
	}

	/* A JVM system property of the same name takes precedence over the configured value; defaults on. */
	public static boolean printServerEnabled() {
		String flag = System.getProperty("print.server.enabled", system.getProperty("print.server.enabled", "true")).trim();
		return new Boolean(flag);
	}
	
	public static boolean stockBatchCaptureEnabled() {
		String flag = system.getProperty("stock.batch.capture.enabled", "true").trim();
		return new Boolean(flag);
	}
	
	/**
	 * A non-numeric value falls back to 21600000 (6 hours). Unlike the poll intervals below, this
	 * one gets no jitter.
	 */
	public static long stockBatchRefreshInterval() {
		String interval = system.getProperty("stock.batch.refresh.interval", "21600000").trim();
		try {
			return Long.parseLong(interval);
		} catch (Exception e) {
			return 21600000l;
		}
	}
	
	public static boolean stockSyncUpEnabled() {
		String flag = system.getProperty("stock.syncup.enabled", "true").trim();
		return new Boolean(flag);
	}

	public static boolean stockSyncDownEnabled() {
		String flag = system.getProperty("stock.syncdown.enabled", "true").trim();
		return new Boolean(flag);
	}
	
	public static boolean godownSyncUpEnabled() {
		String flag = system.getProperty("godown.syncup.enabled", "true").trim();
		return new Boolean(flag);
	}

	public static boolean godownSyncDownEnabled() {
		String flag = system.getProperty("godown.syncdown.enabled", "true").trim();
		return new Boolean(flag);
	}
	
	public static boolean ledgerSyncDownEnabled() {
		String flag = system.getProperty("ledger.syncdown.enabled", "true").trim();
		return new Boolean(flag);
	}
	
	public static boolean ledgerSyncUpEnabled() {
		String flag = system.getProperty("ledger.syncup.enabled", "true").trim();
		return new Boolean(flag);
	}

	public static boolean voucherSyncEnabled() {
		String flag = system.getProperty("voucher.sync.enabled", "true").trim();
		return new Boolean(flag);
	}
	
	/**
	 * Parses "a:b,c:d" into {a=b, c=d}. Items that do not split into exactly two parts, such as
	 * "a" or "a:b:c", are skipped. Parts are not trimmed, and a repeated key keeps its last value.
	 * An empty property yields an empty map.
	 */
	public static Map<String, String> voucherMappingConfig() {
		
		String mappingConfig = system.getProperty("voucher.mapping.config", "").trim();
		Map<String, String> mconf = new HashMap<String, String>();
		
		String[] carr = mappingConfig.split(",");
		for(int i = 0; i < carr.length; i++) {
			String citem = carr[i];
			String[] ciarr = citem.split(":");
			if(ciarr.length == 2) {
				mconf.put(ciarr[0], ciarr[1]);
			}
		}
		
		return mconf;
		
	}
	
	
	
	public static String voucherIgnoreConfig() {
		return system.getProperty("voucher.ignore.config", "").trim();
	}
	
	
	/* Heartbeat cadence in milliseconds. Default is 300000 (5 minutes). */
	public static long agentHeartbeatInterval() {
		
		// Long.parseLong throws NumberFormatException on a malformed value. These interval getters
		// have no fallback, unlike longProperty().
		String interval = system.getProperty("agent.heartbeat.interval", "300000").trim();
		return Long.parseLong(interval);
		
	}
	
	/* Cloud sync-cycle tick interval in milliseconds. Default is 300000 (5 minutes). */
	public static long cloudSyncInterval() {
		
		String interval = system.getProperty("cloud.sync.interval", "300000").trim();
		return Long.parseLong(interval);
		
	}

	/* Master-data poll interval in milliseconds. Default 60000 (1 minute). */
	public static long masterInterval() {
		
		String interval = system.getProperty("tally.master.interval", "60000").trim();
		return jitter(Long.parseLong(interval));
		
	}
	
	/* Recurring master poll interval. Default 43200000 (12 hours). */
	public static long recurringMasterInterval() {
		
		String interval = system.getProperty("tally.recurring.master.interval", "43200000").trim();
		return jitter(Long.parseLong(interval));
		
	}
	
	/* Recurring voucher poll interval. Default 300000 ms (5 minutes). */
	public static long recurringVoucherInterval() {
		
		String interval = system.getProperty("tally.recurring.voucher.interval", "300000").trim();
		return jitter(Long.parseLong(interval));
		
	}
	
	/**
	 * Enqueued voucher poll interval in milliseconds. Default 300000 (5 minutes), jittered.
	 */
	public static long enqueuedVoucherInterval() {
		
		String interval = system.getProperty("tally.enqueued.voucher.interval", "300000").trim();
		return jitter(Long.parseLong(interval));
		
	}
	
	/* Ledger closing-balance scan interval. Default 7200000 (2 hours). */
	public static long ledgerClosingInterval() {
		
		String interval = system.getProperty("tally.ledger.closing.interval", "7200000").trim();
		return jitter(Long.parseLong(interval));
		
	}
	
	/* Godown closing-balance scan interval. Default 10800000 (3 hours). */
	public static long godownClosingInterval() {
		
		String interval = system.getProperty("tally.godown.closing.interval", "10800000").trim();
		return jitter(Long.parseLong(interval));
		
	}

	/* Daily report time (local HH:mm, 24h). Default 06:00; an unset or malformed value also yields 06:00. */
	public static String reportsDailyTime() {
		String t = system.getProperty("tally.reports.daily.time", "06:00").trim();
		// "6:00" or "24:00" fail the pattern and yield 06:00, while "23:59" passes.
		return t.matches("([01]\\d|2[0-3]):[0-5]\\d") ? t : "06:00";
	}

	/* Report retry interval (ms). Default 3600000 (1 hour); values below 900000 are raised to that floor,
	 and a non-numeric value falls back to the default. */
	public static long reportsRetryInterval() {
		return longProperty("tally.reports.retry.interval", 3600000l, 900000l);
	}

	/* e-Way Bill status poll interval (ms). Default 1800000 (30 minutes), with a floor of 900000. */
	public static long ewayBillInterval() {
		return jitter(longProperty("tally.ewaybill.interval", 1800000l, 900000l));
	}

	/* Shared random source for interval jitter. */
	private static final Random JITTER = new Random();

	/**
	 * Stretches a scheduled interval by a random amount, so independent runs don't line up on the same
	 * instant. The added spread is at most the lower of a fifth of the interval and 90 seconds. Zero or less
	 * is left untouched, and {@code tally.jitter.off=true} disables the jitter.
	 * @param base the configured interval, in milliseconds
	 * @return the base plus its random offset, or the base untouched when jitter does not apply
	 */
	public static long jitter(long base) {

		if(base <= 0 || "true".equalsIgnoreCase(system.getProperty("tally.jitter.off", "false").trim())) {
			return base;
		}

		// For 300000 the span is min(60000, 90000) = 60000, so the result lies in [300000,
		// 360000). From 450000 upward the span caps at 90000. Below 5 the span is 0 and the base
		// is returned unchanged.
		long span = Math.min(base / 5l, 90000l);

		return span <= 0 ? base : base + (long) (JITTER.nextDouble() * span);

	}

	/**
	 * The floor applies to a configured value but not to the fallback, which is returned unchecked
	 * when the value is non-numeric.
	 */
	private static long longProperty(String key, long fallback, long floor) {

		try {
			long v = Long.parseLong(system.getProperty(key, String.valueOf(fallback)).trim());
			return Math.max(v, floor);
		} catch(NumberFormatException nfe) {
			return fallback;
		}

	}

	/* ERP update poll interval in milliseconds. Default 600000 (10 minutes). */
	public static long erpUpdateInterval() {
		
		String interval = system.getProperty("tally.erp.update.interval", "600000").trim();
		return jitter(Long.parseLong(interval));
		
	}

	/* Poll-interval properties that may be overridden at runtime. */
	public static final String[] INTERVAL_PROPERTY_KEYS = {
			"agent.heartbeat.interval", "cloud.sync.interval", "tally.master.interval",
			"tally.recurring.master.interval", "tally.recurring.voucher.interval",
			"tally.enqueued.voucher.interval", "tally.ledger.closing.interval",
			"tally.godown.closing.interval",
			"tally.erp.update.interval"
	};

	/* Minimum values that setOverride() enforces for the listed keys. */
	private static final Map<String, Long> INTERVAL_FLOORS = new HashMap<>();
	static {
		// Several floors exceed the defaults. For example, tally.master.interval defaults to
		// 60000, but an override cannot go below 1800000. agent.heartbeat.interval and
		// cloud.sync.interval have no floor.
		INTERVAL_FLOORS.put("tally.master.interval", 1800000l);
		INTERVAL_FLOORS.put("tally.recurring.master.interval", 3600000l);
		INTERVAL_FLOORS.put("tally.recurring.voucher.interval", 180000l);
		INTERVAL_FLOORS.put("tally.enqueued.voucher.interval", 900000l);
		INTERVAL_FLOORS.put("tally.ledger.closing.interval", 7200000l);
		INTERVAL_FLOORS.put("tally.godown.closing.interval", 7200000l);
		INTERVAL_FLOORS.put("tally.erp.update.interval", 300000l);
	}

	/* Runtime override of an interval property, in milliseconds. It is held in memory only, not written
	 to the file. A value below the key's floor is raised to it; a non-numeric value is ignored. Cleared
	 with clearOverride(key). */
	public static void setOverride(String key, String value) {
		try {
			// value must be non-null; a null throws NullPointerException, which this catch does
			// not handle. Any key is accepted, not only those in INTERVAL_PROPERTY_KEYS.
			long ms = Long.parseLong(value.trim());
			Long floor = INTERVAL_FLOORS.get(key);
			if(floor != null && ms < floor) {
				ms = floor;
			}
			// The override replaces the loaded file value in the same Properties object.
			system.setProperty(key, String.valueOf(ms));
		} catch(NumberFormatException nfe) {
			// ignore a non-numeric value; the scheduler keeps its current value
		}
	}

	/**
	 * Removes the key itself, so the file value is gone too and the getter falls back to its
	 * built-in default.
	 */
	public static void clearOverride(String key) {
		system.remove(key);
	}

	/* Cloud API base URL. */
	public static String apiUrl() {
		return system.getProperty("api.url", "https://api.northwind.example").trim();
	}
	
	public static void setTallyXMLLogging(boolean log) {
		_logTallyInteraction = log;
	}
	
	public static boolean isTallyXMLLoggingEnabled() {
		return _logTallyInteraction;
	}
	
	/* Sets the request-logging flag from erp.request.logging.enabled, defaulting on. */
	public static void setupTallyXMLLogging() {
		// This and loadLogTallyInteraction() set the same flag, so whichever runs last decides it.
		String flag = system.getProperty("erp.request.logging.enabled", "true").trim();
		_logTallyInteraction = new Boolean(flag);
	}
	
	/* Sets the request-logging flag from tally.http.log.xml, defaulting off; called from init(). */
	public static void loadLogTallyInteraction() {
		String flag = system.getProperty("tally.http.log.xml", "false").trim();
		_logTallyInteraction = new Boolean(flag);
	}
	
	public static String getItemAllocationSalesLedger() {
		return system.getProperty("item.allocation.sales.ledger", "Sales").trim();
	}
	
	public static String getItemAllocationPurchaseLedger() {
		return system.getProperty("item.allocation.purchase.ledger", "Purchase").trim();
	}
	
}
