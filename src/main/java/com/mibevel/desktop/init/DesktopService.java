package com.mibevel.desktop.init;

import com.mibevel.common.init.LogInitializer;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.product.ProductModule;
import com.mibevel.desktop.common.product.ProductModules;
import com.mibevel.desktop.main.CommonServicesManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Entry point for the desktop agent.</p> 
 *
 */
public class DesktopService {

	private static Log LOGGER = LogFactory.getLog(DesktopService.class);

	// Held for the life of the process so only one agent runs per computer per
	// product.
	private static FileLock instanceLock;

	// Lock a <product>-agent.lock file next to the agent home directory: the lock
	// is released by the OS when the process dies, and a second launch that cannot
	// take it exits, leaving the already running one untouched.
	static boolean lockInstance() {
		String product = System.getProperty("closebee.product", "").trim();
		String home = System.getProperty("closebee.home", "").trim();
		if (product.isEmpty() || home.isEmpty()) {
			return true; // no product or home configured: never block the run
		}
		// For a home of /opt/agent/home the lock file is /opt/agent/<product>-agent.lock. A root
		// home has no parent, so the lock then sits inside the home itself.
		File base = new File(home).getAbsoluteFile().getParentFile(); // agent home's parent folder
		File f = new File(base == null ? new File(home) : base, product + "-agent.lock");
		try {
			// The mkdirs result is not checked. A folder that cannot be made surfaces when the
			// file is opened, and the catch below lets the run continue.
			f.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// tryLock returns null when another process holds the lock. The file stays open on
			// success because closing its channel would release the lock.
			instanceLock = raf.getChannel().tryLock();
			if (instanceLock == null) {
				raf.close();
				return false; // another copy is already running
			}
			return true;
		} catch (Exception e) {
			// Cannot check the lock - do not refuse to start over it.
			LOGGER.warn("Agent instance lock [" + f + "] could not be checked [" + e.getMessage() + "]");
			return true;
		}
	}

	/**
	 * Config comes before logging and logging before the lock check, so a refused second launch is
	 * still logged.
	 */
	public static void start() {			
		// Centralized agent-owned config first, before the log init.
		CommonConfigStore.init();
    // Setup log mapping rules based on platform's log configuration file
    LogInitializer.initialize();

    // Only one desktop agent per computer (per product) - exit before anything
    // else below this point.
    if (!lockInstance()) {
    	LOGGER.error("Another " + System.getProperty("closebee.product", "")
    			+ " agent is already running on this computer; this one exits so only one agent talks to Tally");
    	// Exit status 17 is used only for the second-instance refusal. Failures elsewhere use 4
    	// and 0.
    	System.exit(17);
    }

    // On running out of memory, log it and halt so a supervisor can restart
    // the agent cleanly.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        // halt in the finally runs even if logging throws. It skips shutdown hooks, so an
        // out-of-memory error never reaches the log line below.
        if (e instanceof OutOfMemoryError) {
          try {
            LOGGER.error("Out of memory in [" + t.getName() + "], the agent exits cleanly and is restarted by its supervisor");
          } finally {
            Runtime.getRuntime().halt(4);
          }
        }
        LOGGER.error("Uncaught error in [" + t.getName() + "]", e);
      }
    });

    try {

      // #0. load the enabled products before anything reads their names or codes
      AppContext ctxt = AppContext.INSTANCE;
      LOGGER.info("Started common services...");
      List<ProductModule> products = ProductModules.enabled();
      // With several enabled products, the last one's name and code are the ones left in the
      // context.
      for (ProductModule product : products) {
        ctxt.setAgentName(product.agentName());
        ctxt.setAgentCode(product.code());
      }
      
      // #1. Set up default services
      CommonServicesManager.start();
      // Warm the company list into the in-memory cache
      ctxt.refreshCompanyCache();

      // #2. Start each product's own pieces
      for (ProductModule product : products) {
        // Products start only after common services and the company cache are up.
        product.start();
      }

      // #2b. Desktop bridge: host an embedded one only when the shared one is not used
      startDesktopBridge();

      // #3. Set up printing services
      if (CommonConfigStore.printServerEnabled()) {
      	// Stagger the printing server start.
      	pause();
      	new PrintingApiServer().start();
        LOGGER.info("Started printing services...");
      }

    } catch(Exception e) {
      LOGGER.error("Desktop Services could not be started", e);
      System.exit(0);
    }		

	}

	// Sleeps for the configured stagger milliseconds; zero or less disables it.
	private static void pause() {
		// Long.getLong falls back to 1500 when the property is missing or not a number.
		long ms = Long.getLong("closebee.stagger.ms", 1500L);
		if (ms <= 0) return;
		// Restores the interrupt flag so callers can still see it.
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	// Start the embedded desktop bridge only when it is the fallback. Reflective so
	// this jar does not need the bridge on its classpath.
	private static void startDesktopBridge() {
		if (!BridgeLink.INSTANCE.embeddedFallback()) {
			LOGGER.info("Using the shared desktop bridge on port " + BridgeLink.configuredPort() + ", not starting an embedded one");
			return;
		}
		try {
			Class<?> bridge = Class.forName("com.closebee.bridge.BridgeServer");
			// invoke(null) needs a static no-argument start. Any failure other than a missing
			// class, such as NoClassDefFoundError or an exception thrown by start, is logged and
			// startup goes on.
			bridge.getMethod("start").invoke(null);
			LOGGER.info("Started desktop bridge...");
		} catch (ClassNotFoundException ignored) {
			// Bridge jar not packaged - the bridge stays disabled.
			LOGGER.info("Desktop bridge is not packaged, skipping");
		} catch (Throwable t) {
			LOGGER.error("Desktop bridge could not be started", t);
		}
	}
	
	public static void main(String[] args) {
		start();				
	}
}
