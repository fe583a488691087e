package com.mibevel.desktop.processing.buffer;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.transaction.Transaction;
import com.mibevel.desktop.common.config.CloudMappingUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.util.CommonUtils;
import com.mibevel.desktop.common.util.convert.TransactionVoucherBuilder;
import com.mibevel.platform.data.load.TransactionsApiHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processing for workflow updates.
 */
public class TransactionWorkflowProcessor {
  /**
   * Handler class for buffered transactions.
   */
  private static class TransactionHolder {
    /**
     * Organization ID.
     */
    public Long oid = -1l;

    /**
     * Transaction ID.
     */
    public Long tref = -1l;

    /**
     * Parameterized constructor.
     * 
     * @param oid Organization ID.
     * @param tref Transaction reference ID.
     */
    public TransactionHolder(Long oid, Long tref) {
      this.oid = oid;
      this.tref = tref;
    }
  }

  /**
   * Stack for holding transaction references.
   */
  private static Stack<TransactionHolder> queue =
      new Stack<TransactionHolder>();

  /**
   * Static {@link ExecutorService} backing the processor.
   */
  private static final ExecutorService executorService =
      Executors.newFixedThreadPool(1);

  /**
   * Commons logging {@link Log} for {@link TransactionWorkflowProcessor}.
   */
  private static Log LOGGER =
      LogFactory.getLog(TransactionWorkflowProcessor.class);

  /**
   * Status flag for synchronization.
   */
  private static boolean working = false;

  /**
   * Static method to hold the referenced transaction and schedule its
   * workflow processing.
   * 
   * @param tref Transaction reference ID.
   * @param oid Organization ID.
   */
  public static synchronized void hold(final long tref, final long oid) {
    TransactionHolder holder = new TransactionHolder(oid, tref);
    queue.push(holder);
    // after pushing the holder, queue its recipe for processing
    executorService.execute(new Runnable() {

      @Override
      public void run() {
        // If master data has not loaded, the task does nothing and the holder stays on the stack
        // for a later task to pop.
        if (queue.size() > 0 && AppContext.INSTANCE.masterDataLoaded) {
          // set flag
          working = true;
          TransactionHolder h = queue.pop();
          LOGGER.info("Processing mibevel transaction [" + h.tref + "]");
          // The transaction is loaded on the pool thread, not inside hold, so hold returns without
          // waiting for it.
          Transaction tr = TransactionsApiHandler.loadTransaction(h.tref, h.oid);
          if (tr != null) {
            // mapped companies
            List<Company> mappedCompanies =
                CloudMappingUtils.resolveMappedCompanies(h.oid);
            Iterator<Company> iterator = mappedCompanies.iterator();
            while (iterator.hasNext()) {
              Company mcompany = iterator.next();
              if (tr != null) {
                // The requested reference is set as the ID, replacing any ID the loaded
                // transaction carried.
                tr.setId(h.tref);
                String ttype = tr.getType().trim();
                // check and fix voucher type
                if (!CommonUtils.isERPIgnored(ttype)) {
                  tr.setType(CommonUtils.resolveERPVoucherType(ttype));
                  Voucher v = TransactionVoucherBuilder.buildVoucher(tr);
                  // Source and resolved type are copied onto the voucher after building it.
                  v.setSource(tr.getSrc());
                  v.setType(tr.getType());
                  LOGGER.info("Completed voucher workflow update for ["
                      + v.getNumber() + "] and company ["
                      + mcompany.getName() + "]");
                  LOGGER
                      .info("Transaction workflow processing queue size ["
                          + queue.size() + "]");
                  // The built voucher is used only for logging here, and its lists are emptied
                  // before it is dropped.
                  v.getLentries().clear();
                  v.getStentries().clear();
                  v.getAttrs().clear();
                  v = null;
                }
                // The transaction's lists are emptied on each pass through the company loop.
                tr.getAttrs().clear();
                tr.getStentries().clear();
                tr.getLentries().clear();
                // trigger gc
                System.gc();
              }
            }
          }
          // Reset only on the path that popped a holder, since nothing else sets the flag.
          working = false;
        }
      }
    });
  }

  /**
   * Checks if the processor is running.
   * 
   * @return True if it is working.
   */
  public static boolean isWorking() {
    return working;
  }
}
