package com.mibevel.desktop.processing.buffer;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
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
 * Instant synchronization of transaction workflows.
 */
public class InstantTransactionWorkflowSynchronizer {
  /**
   * Handler class for buffered transactions.
   */
  private static class TransactionHolder {
    /**
     * ID of local transaction.
     */
    public String id = null;

    /**
     * Status of the transaction.
     */
    public String wfstatus = "created";

    /**
     * Parameterized constructor.
     * 
     * @param id ID of local transaction.
     * @param wfstatus Workflow status of the transaction.
     */
    public TransactionHolder(String id, String wfstatus) {
      this.id = id;
      // The constructor argument replaces the "created" default, so a null argument leaves the
      // status null.
      this.wfstatus = wfstatus;
    }
  }

  /**
   * Stack for holding transactions.
   */
  private static Stack<TransactionHolder> queue = new Stack<TransactionHolder>();

  /**
   * Static {@link ExecutorService} backing all updates.
   */
  private static final ExecutorService executorService =
      Executors.newFixedThreadPool(30);

  /**
   * Commons logging {@link Log} for
   * {@link InstantTransactionWorkflowSynchronizer}.
   */
  private static Log LOGGER =
      LogFactory.getLog(InstantTransactionWorkflowSynchronizer.class);

  /**
   * Status flag for workflow update.
   */
  private static boolean working = false;

  /**
   * Static method to hold the local transaction with the given ID and
   * schedule its workflow status update.
   * 
   * @param <I> Unused type parameter.
   * @param id ID of local transaction.
   * @param wfstatus Workflow status to be sent.
   */
  public static synchronized <I> void hold(final String id,
      final String wfstatus) {
    TransactionHolder holder = new TransactionHolder(id, wfstatus);
    queue.push(holder);
    executorService.execute(new Runnable() {

      @Override
      public void run() {
        // The task reads the top entry of the stack, which is the last one pushed, and pops one
        // entry at the end.
        if (queue.size() > 0) {
          working = true;
          TransactionHolder holder = queue.peek();
          Voucher v = TransactionManager.loadById(holder.id);
          AppContext ctxt = AppContext.INSTANCE;
          EplugMibevelConfig mibevelConfig = ctxt.getMibevelConfig();
          List<Company> companies = mibevelConfig.getCompanies();
          Iterator<Company> iterator = companies.iterator();
          while (iterator.hasNext()) {
            Company company = iterator.next();
            // Matching here uses plain case-insensitive equality on the names, not
            // TenantNames.same as in InstantTransactionSynchronizer.
            if (company.getName().equalsIgnoreCase(v.getTenantName())) {
              // select the first mapping
              List<EplugCompanyMapping> mappings = company.getMappings();
              if (mappings.size() > 0) {
                EplugCompanyMapping mapping = mappings.get(0);
                Long oid = mapping.getOrg().getDetails().getId();
                Long uid = mapping.getUser().getDetails().getId();
                Long aid = mapping.getAid();
                VoucherApiHandler apiHandler = new VoucherApiHandler();
                try {
                  // Only the voucher's source reference and the held workflow status are sent, not
                  // the full voucher.
                  apiHandler.updateStatus(v.getSourceRef(), oid, uid, aid,
                      holder.wfstatus);
                } catch (Exception e) {
                  // A failed status update is logged for that company alone, so later matching
                  // companies are still tried.
                  LOGGER.error("Error in updating voucher status", e);
                }
              }
            }
          }
          // remove the transaction now
          queue.pop();
          working = false;
        }
      }
    });
  }

  /**
   * Status of the synchronizer.
   * 
   * @return True if it is working.
   */
  public static boolean isWorking() {
    return working;
  }
}
