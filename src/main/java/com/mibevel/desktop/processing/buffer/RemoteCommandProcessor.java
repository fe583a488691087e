package com.mibevel.desktop.processing.buffer;

import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.product.ErpBackends;
import com.mibevel.desktop.common.util.DateUtils;
import com.mibevel.desktop.init.BridgeStream;
import com.mibevel.desktop.util.AgentStatsUtils;
import com.mibevel.desktop.util.LedgerUtils;
import com.mibevel.desktop.util.StockUtils;
import com.mibevel.desktop.util.VoucherUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Processing for remote commands.
 */
public class RemoteCommandProcessor {
  /**
   * Handler class for buffered commands.
   */
  private static class CommandHolder {
    /**
     * Defaults to -1 until the constructor sets it; the processing task never reads it.
     */
    public long oid = -1;
    public String name = null;
    public Map<String, String> params = new HashMap<>();

    /**
     * Parameterized constructor.
     * 
     * @param oid Organization ID.
     * @param name Name of the command.
     * @param params Command parameters.
     */
    public CommandHolder(long oid, String name, Map<String, String> params) {
      this.oid = oid;
      this.name = name;
      this.params = params;
    }
  }

  /**
   * Stack for holding commands.
   */
  private static Stack<CommandHolder> queue = new Stack<CommandHolder>();

  /**
   * Static {@link ExecutorService} backing the processing.
   */
  private static final ExecutorService executorService =
      Executors.newFixedThreadPool(30);

  /**
   * Commons logging {@link Log} for {@link RemoteCommandProcessor}.
   */
  private static Log LOGGER = LogFactory.getLog(RemoteCommandProcessor.class);

  /**
   * Status flag for processor.
   */
  private static boolean working = false;

  /**
   * Static method to hold the provided remote command.
   * 
   * @param <I> Unused type parameter.
   * @param oid Organization ID.
   * @param name Name of the command.
   * @param params Command parameters.
   */
  public static synchronized <I> void hold(final long oid, final String name,
      final Map<String, String> params) {
    CommandHolder holder = new CommandHolder(oid, name, params);
    queue.push(holder);
    executorService.execute(new Runnable() {

      @Override
      public void run() {
        // The task reads the top entry, which is the last pushed, and always pops one entry at the
        // end, even after an error.
        if (queue.size() > 0) {
          working = true;
          try {
            CommandHolder holder = queue.peek();
            String cname = holder.name;
            // do the processing
            // get the T company name
            String tnn = params.get("tnn");
            // The tnn parameter is needed only by voucher_load and master_load; the system
            // commands below run whether or not it is present.
            if (tnn != null) {
              if (cname.equalsIgnoreCase("voucher_load")) {
                // check for dates
                String dt = params.get("dt");
                // A single "dt" date takes precedence, and "sdt"/"edt" are read only when it is
                // absent.
                if (dt == null) {
                  // now check for start and end range
                  String sdtstr = params.get("sdt");
                  String edtstr = params.get("edt");
                  // Both ends of the range are required; if either is missing, nothing is
                  // enqueued.
                  if (sdtstr != null && edtstr != null) {
                    try {
                      // Dates are eight digits with no separators, year then month then day.
                      DateTimeFormatter formatter =
                          DateTimeFormat.forPattern("yyyyMMdd");
                      DateTime sdateTime = formatter.parseDateTime(sdtstr);
                      DateTime edateTime = formatter.parseDateTime(edtstr);
                      // One load is enqueued per date, in the order DateUtils.getDateRangeReverse
                      // returns them.
                      List<DateTime> range = DateUtils.getDateRangeReverse(
                          sdateTime, edateTime);
                      // now enqueue all the dates
                      Iterator<DateTime> iterator = range.iterator();
                      while (iterator.hasNext()) {
                        DateTime pdate = iterator.next();
                        // Each date is formatted back with the same pattern, so enqueued strings
                        // match the input format.
                        String pdstr = pdate.toString(formatter);
                        VoucherUtils.enqueLoad(tnn, pdstr);
                      }
                    } catch (Exception e) {
                      // A parse or enqueue failure stops the rest of the range, but loads already
                      // enqueued in this loop stay queued.
                      LOGGER.error("Voucher enqueue error [" + e.getMessage()
                          + "]");
                    }
                  }
                } else {
                  // A single date is passed through as given, without being parsed or checked
                  // against the pattern.
                  VoucherUtils.enqueLoad(tnn, dt);
                }
              } else if (cname.equalsIgnoreCase("master_load")) {
                String mn = params.get("name"); // master name
                if (mn != null) {
                  // ledger and ledger_group both reload the ledger master, and stock and
                  // stock_group the stock master. Any other name is ignored.
                  if (mn.equalsIgnoreCase("ledger")
                      || mn.equalsIgnoreCase("ledger_group")) {
                    LedgerUtils.reloadLedgerMaster(tnn);
                  } else if (mn.equalsIgnoreCase("stock")
                      || mn.equalsIgnoreCase("stock_group")) {
                    StockUtils.reloadStockMaster(tnn);
                  }
                }
              }
            }
            // check for other system commands
            if (cname.equalsIgnoreCase("set_interval")) {
              String pname = params.get("name");
              String pvalue = params.get("value");
              // Both the name and the value must be present, otherwise no override is set.
              if (pname != null && pvalue != null) {
                CommonConfigStore.setOverride(pname, pvalue);
              }
            } else if (cname.equalsIgnoreCase("reset_interval")) {
              String pname = params.get("name");
              if (pname != null) {
                CommonConfigStore.clearOverride(pname);
              }
            } else if (cname.equalsIgnoreCase("reset_all_intervals")) {
              // Clears the override for every interval key, including keys that never had one set.
              for (String pname : CommonConfigStore.INTERVAL_PROPERTY_KEYS) {
                CommonConfigStore.clearOverride(pname);
              }
            } else if (cname.equalsIgnoreCase("set_debug_mode")) {
              String pvalue = params.get("value");
              // Boolean.parseBoolean returns false for null or for anything but "true" in any
              // case, so a missing value turns logging off.
              CommonConfigStore.setTallyXMLLogging(Boolean.parseBoolean(pvalue));
            } else if (cname.equalsIgnoreCase("run_daybook_scan")) {
              ErpBackends.get().runDaybookScan();
            } else if (cname.equalsIgnoreCase("load_stats")) {
              // collect agent stats and publish them
              try {
                String json = AgentStatsUtils.buildStatsJson();
                // Stats failures are caught here, so they are logged with a message specific to
                // stats rather than by the outer handler.
                BridgeStream.publish("stats", json);
              } catch (Exception e) {
                LOGGER.error("Failed to build/publish agent stats ["
                    + e.getMessage() + "]");
              }
            }
          } catch (Exception e) {
            // Any failure is logged by its message only, and the holder is still popped below.
            LOGGER
                .error("Error in remote command processor [" + e.getMessage() + "]");
          }
          // remove the message now
          queue.pop();
          working = false;
        }
      }
    });
  }

  /**
   * Retrieves the status flag.
   * 
   * @return True, if processor is running.
   */
  public static boolean isWorking() {
    return working;
  }

  /**
   * Retrieves the queue holding commands.
   * 
   * @return {@link Stack} of {@link CommandHolder}.
   */
  public static Stack<CommandHolder> getQueue() {
    return queue;
  }
}
