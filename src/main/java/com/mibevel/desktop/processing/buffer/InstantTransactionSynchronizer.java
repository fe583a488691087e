package com.mibevel.desktop.processing.buffer;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.platform.data.load.VoucherApiHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Immediate synchronization of transactions.
 */
public class InstantTransactionSynchronizer {
  /**
   * Handler class for buffered transactions.
   */
  private static class TransactionHolder {
    /**
     * ID of local transaction.
     */
    public String id = null;

    /**
     * Parameterized constructor.
     * 
     * @param id ID of local transaction.
     */
    public TransactionHolder(String id) {
      this.id = id;
    }
  }

  /**
   * Stack for holding instant transactions.
   */
  private static Stack<TransactionHolder> queue = new Stack<TransactionHolder>();

  /**
   * Static {@link ExecutorService} backing the synchronizer.
   */
  private static final ExecutorService executorService =
      Executors.newFixedThreadPool(30);

  /**
   * Commons logging {@link Log} for {@link InstantTransactionSynchronizer}.
   */
  private static Log LOGGER =
      LogFactory.getLog(InstantTransactionSynchronizer.class);

  /**
   * Status flag for synchronizer.
   */
  private static boolean working = false;

  /**
   * Static method to hold the local transaction with the given ID and
   * schedule its synchronization.
   * 
   * @param <I> Unused type parameter.
   * @param id ID of local transaction.
   */
  public static synchronized <I> void hold(final String id) {
    // Pushing and scheduling happen under the class lock, but the task itself runs later on a pool
    // thread, outside that lock.
    TransactionHolder holder = new TransactionHolder(id);
    queue.push(holder);
    executorService.execute(new Runnable() {

      @Override
      public void run() {
        // The task reads the holder on top of the stack when it runs, which is the last one
        // pushed, and pops exactly one entry when it finishes.
        if (queue.size() > 0) {
          working = true;
          try {
            TransactionHolder holder = queue.peek();
            String id = holder.id;
            Voucher v = TransactionManager.loadById(id);
            AppContext ctxt = AppContext.INSTANCE;
            EplugMibevelConfig mibevelConfig = ctxt.getMibevelConfig();
            List<Company> companies = mibevelConfig.getCompanies();
            Iterator<Company> iterator = companies.iterator();
            while (iterator.hasNext()) {
              Company company = iterator.next();
              // Every company whose name matches the voucher's tenant name through
              // TenantNames.same is updated, not just the first match.
              if (TenantNames.same(company.getName(), v.getTenantName())) {
                // select the first mapping
                List<EplugCompanyMapping> mappings = company.getMappings();
                // Companies without mappings are skipped, and only the first mapping's org, user
                // and aid values are sent.
                if (mappings.size() > 0) {
                  EplugCompanyMapping mapping = mappings.get(0);
                  Long oid = mapping.getOrg().getDetails().getId();
                  Long uid = mapping.getUser().getDetails().getId();
                  Long aid = mapping.getAid();
                  VoucherApiHandler apiHandler = new VoucherApiHandler();
                  try {
                    // An update failure is logged for that company alone, so the remaining
                    // matching companies are still tried.
                    apiHandler.update(v, oid, uid, aid);
                  } catch (Exception e) {
                    LOGGER.error("Error in updating voucher", e);
                  }
                }
              }
            }
          } catch (Exception e) {
            // A failure while loading the voucher or reading the config ends this pass, but the
            // holder is still popped below.
            LOGGER.error("Error in instant synchronization", e);
          }
          // remove the transaction now
          queue.pop();
          working = false;
        }
      }
    });
  }

  /**
   * Retrieves the synchronization status.
   * 
   * @return True if synchronization is happening.
   */
  public static boolean isWorking() {
    return working;
  }

  /**
   * Retrieves the transactions queue.
   * 
   * @return {@link Stack} of {@link TransactionHolder}.
   */
  public static Stack<TransactionHolder> getQueue() {
    return queue;
  }
}
