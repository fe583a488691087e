package com.mibevel.desktop.worker;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.tally.ewaybill.EwayBillRun;
import com.mibevel.desktop.tally.ewaybill.EwayBillStore;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the e-way bill pull on a schedule for the connected Tally companies.
 *
 * <p>The logic lives in {@link EwayBillRun}, this class supplies the agent's
 * environment to that run and keeps it on a schedule.</p>
 */
public class TallyEwayBillScanner {

  private static final Log LOGGER = LogFactory.getLog(TallyEwayBillScanner.class);

  public static final TallyEwayBillScanner INSTANCE = new TallyEwayBillScanner();

  private volatile Thread t;
  private volatile boolean working;
  private EwayBillStore store;

  private TallyEwayBillScanner() {
  }

  /**
   * The store is created lazily under the instance lock, so every pass shares one store. It is
   * given a connection supplier rather than a connection.
   */
  synchronized EwayBillStore store() {

    if (this.store == null) {

      this.store = new EwayBillStore(
          ActiveConnectionFactory::getLongRunningLocalConnection);
    }

    return this.store;
  }

  public synchronized void start() {

    // A second start while the thread exists is ignored.
    if (this.t != null) {

      return;
    }

    this.t = new Thread(() -> {

      for (;;) {

        // Stops once stop() cleared the thread.
        if (this.t == null) {

          return;
        }

        long interval = CommonConfigStore.ewayBillInterval();

        ScannerRegistry.INSTANCE.nextRun("eway_bills", System.currentTimeMillis() + interval);

        try {

          Thread.sleep(interval);
        } catch (InterruptedException e) {

          // The interrupt from stop ends the thread at once, without another pass.
          return;
        }

        // The pull reads Tally, so it waits for Tally to be there.
        if (AppContext.INSTANCE.tallyReady) {

          execute();
        }
      }
    }, getClass().getName() + " Thread");

    // A daemon thread does not keep the JVM alive on its own.
    this.t.setDaemon(true);

    this.t.start();
  }

  public synchronized void stop() {

    Thread old = this.t;

    // t is cleared before the interrupt. An interrupt that lands outside the sleep is therefore
    // still ended by the null check on the next loop.
    this.t = null;

    if (old != null) {

      old.interrupt();
    }
  }

  /**
   * @return the outcome, or null when the pull did not run, it is turned off, another
   *     run is still going, or it failed.
   */
  public EwayBillRun.Outcome execute() {

    ScannerRegistry reg = ScannerRegistry.INSTANCE;

    if (!reg.isOn("eway_bills")) {

      LOGGER.info("E-way bill sync is turned off; skipped");

      return null;
    }

    // execute is public, so the check and set of working happen under the lock. A scheduled pass
    // and a direct call therefore cannot both run.
    synchronized (this) {

      if (this.working) {

        return null;
      }

      this.working = true;
    }

    reg.started("eway_bills");

    try {

      EwayBillRun.Outcome o = new EwayBillRun(new AgentEnv(), store()).run();

      String result;
      if (o.companies == 0) {

        // No connected company is not a failure.
        result = "nothing";
      }
      else if (o.tallyFailed || o.failed > 0) {

        // For example, 3 sent and 1 failed gives "partial", while 0 sent and 2 failed gives
        // "failed".
        result = o.sent > 0 ? "partial" : "failed";
      }
      else {

        // A pass that found no data and deleted nothing reports "nothing", not "ok".
        result = (o.withData == 0 && o.deleted == 0) ? "nothing" : "ok";
      }

      reg.finished("eway_bills", result, o.summary());

      LOGGER.info("E-way bill scan: " + o.summary());

      return o;
    } catch (Throwable e) {

      // One failed pass must not stop the scheduled run, the next tick runs.
      reg.finished("eway_bills", "failed", "The e-way bill scan stopped: " + e.getMessage());

      LOGGER.error("E-way bill scan failed", e);

      return null;
    } finally {

      // working is cleared on every path, including a Throwable, so the next tick is not skipped.
      this.working = false;
    }
  }

  /**
   * The environment of one pass on the agent. Read fresh every pass, a company
   * connected between two passes takes part in the next.
   */
  static final class AgentEnv implements EwayBillRun.Env {

    @Override
    public List<EwayBillRun.Target> companies() {

      List<EwayBillRun.Target> out = new ArrayList<EwayBillRun.Target>();

      for (Company c : AppContext.INSTANCE.getOnlineCompanies()) {

        if (!"tally".equalsIgnoreCase(c.getSource()) || c.getMappings() == null
            || c.getMappings().isEmpty()) {

          continue;
        }

        EplugCompanyMapping m = (EplugCompanyMapping) c.getMappings().get(0);

        // String.valueOf turns a null status into "null", so such a company is skipped and no
        // exception is thrown.
        if (m.getOrg() == null || m.getOrg().getDetails() == null
            || !"connected".equalsIgnoreCase(String.valueOf(m.getStatus()))) {

          continue;
        }

        // A company without a GUID yet is skipped until it has one.
        String guid = CompanyGuids.find(c.getName());

        if (guid == null || guid.isEmpty()) {

          continue;
        }

        // A missing user or aid is passed as -1.
        long uid = m.getUser() != null && m.getUser().getDetails() != null
            ? m.getUser().getDetails().getId().longValue() : -1;

        long aid = m.getAid() == null ? -1 : m.getAid().longValue();

        out.add(new EwayBillRun.Target(c.getName(), guid,
            m.getOrg().getDetails().getId().longValue(), uid, aid));
      }

      return out;
    }

    @Override
    public String tally(String xml, String company) throws Exception {

      return TallyHttpHandler.send(xml, company);
    }

    @Override
    public long now() {

      return System.currentTimeMillis();
    }

    @Override
    public java.time.LocalDate today() {

      // Today is taken in the JVM's default time zone.
      return java.time.LocalDate.now();
    }
  }
}
