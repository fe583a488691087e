package com.mibevel.desktop.processing.buffer;

import com.mibevel.common.messaging.model.Notification;
import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.transaction.Transaction;
import com.mibevel.desktop.common.audio.NotificationSoundManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.product.ErpBackends;
import com.mibevel.desktop.common.util.CommonUtils;
import com.mibevel.desktop.common.util.convert.TransactionVoucherBuilder;
import com.mibevel.desktop.erp.updates.VoucherProcessor;
import com.mibevel.desktop.main.communication.CommunicationWebSocket;
import com.mibevel.desktop.util.VoucherUtils;
import com.mibevel.platform.data.load.TransactionsApiHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processing for transactions loaded from server.
 */
public class TransactionProcessor {
  /**
   * Handler class for buffered transactions.
   */
  private static class TransactionHolder {
    /**
     * {@link Transaction} to be processed.
     */
    public Transaction trx = null;

    /**
     * Flag to indicate audio notification on receipt of transaction.
     */
    public boolean notify = true;

    /**
     * Parameterized constructor.
     * 
     * @param oid Organization ID.
     * @param tref Transaction reference ID.
     * @param notify Flag for making audio notification while syncing
     *        transaction.
     */
    public TransactionHolder(Long oid, Long tref, boolean notify) {
      this.notify = notify;
    }
  }

  /**
   * Stack for holding transactions.
   */
  private static Stack<TransactionHolder> queue =
      new Stack<TransactionHolder>();

  /**
   * Static {@link ExecutorService} backing the processor.
   */
  private static final ExecutorService executorService =
      Executors.newFixedThreadPool(1);

  /**
   * Commons logging {@link Log} for {@link TransactionProcessor}.
   */
  private static Log LOGGER = LogFactory.getLog(TransactionProcessor.class);

  /**
   * Status flag for queuer.
   */
  private static boolean working = false;

  /**
   * Static method to load the referenced transaction, hold it and schedule
   * its processing.
   * 
   * @param tref Transaction reference ID.
   * @param oid Organization ID.
   * @param notify Flag for making notifications while processing.
   * @return Success flag for operation.
   */
  public static synchronized boolean hold(final long tref, final long oid,
      final boolean notify) {
    // The load runs inside the synchronized hold, so concurrent callers wait until it finishes.
    TransactionHolder holder = new TransactionHolder(oid, tref, notify);
    Transaction trz = TransactionsApiHandler.loadTransaction(tref, oid);
    holder.trx = trz;
    // A null load result is still pushed, and the task pops it and does nothing else.
    queue.push(holder);
    boolean hst = true;
    // after pushing the holder, queue its recipe for processing
    executorService.execute(new Runnable() {

      @Override
      public void run() {
        // The pool has one thread, so tasks run one after another, and each pops the top entry,
        // which is the most recently pushed one still waiting.
        if (queue.size() > 0) {
          // set flag
          working = true;
          TransactionHolder h = queue.pop();
          Transaction tr = h.trx;
          if (tr != null) {
            // resolve candidate companies
            List<Company> pcs = new ArrayList<Company>();
            List<Company> ccs = AppContext.INSTANCE.getConnectedCompanies();
            List<Company> tcs = AppContext.INSTANCE.getTallyCompanies();
            // With no Tally companies known, the connected companies are the candidates instead.
            // The two lists are never combined.
            if (tcs.size() == 0) {
              // pure web based
              pcs.addAll(ccs);
            } else {
              // desktop erp
              pcs.addAll(tcs);
            }
            Iterator<Company> iterator = pcs.iterator();
            while (iterator.hasNext()) {
              Company mcompany = iterator.next();
              if (mcompany == null) {
                continue;
              } else {
                String mcn = mcompany.getName();
                String tcn = tr.getTenantName();
                // A company passes only if its name equals the tenant name, ignoring case. A null
                // or empty tenant name matches no company.
                if (tcn != null && !tcn.equals("") && tcn.equalsIgnoreCase(mcn)) {
                  if (mcompany.getSource().equalsIgnoreCase("tally")) {
                    // update only if master data loaded
                    if (!ErpBackends.get().masterDataLoaded(mcompany)) {
                      continue;
                    }
                  }
                } else {
                  continue;
                }
              }
              // The trimmed original type drives the ignore check, notifications and attribute
              // handling, while the transaction carries the resolved type.
              String ttype = tr.getType().trim();
              // check and fix voucher type
              if (!CommonUtils.isERPIgnored(ttype)) {
                tr.setType(CommonUtils.resolveERPVoucherType(ttype));
                Voucher v = TransactionVoucherBuilder.buildVoucher(tr);
                // check for notification
                if (ttype.equalsIgnoreCase("sales order")) {
                  // Notifications fire only for active transactions and only when the caller asked
                  // for them.
                  if (tr.getStatus().equalsIgnoreCase("active") && h.notify) {
                    Notification notif = new Notification();
                    notif.setMc("new_sales_order");
                    try {
                      CommunicationWebSocket.send(notif.toString());
                    } catch (Exception e) {
                      // A failed socket notification is logged and does not stop the sound or the
                      // voucher processing.
                      LOGGER.error("Notification error [" + e.getMessage()
                          + "]");
                    }
                    NotificationSoundManager.playForNewOrder();
                  }
                } else if (ttype.equalsIgnoreCase("receipt")) {
                  if (tr.getStatus().equalsIgnoreCase("active") && h.notify) {
                    NotificationSoundManager.playForNewReceipt();
                  }
                }
                // record the transaction
                try {
                  // A processing failure is logged, and attributes are still added to the voucher
                  // afterwards.
                  VoucherProcessor.process(v);
                } catch (Exception e) {
                  LOGGER.error("Error in voucher processing", e);
                }
                // now, also update the attributes
                if (ttype.equalsIgnoreCase("sales order")) {
                  if (tr.getAttrs() != null) {
                    Iterator<Attribute> aitr = tr.getAttrs().iterator();
                    while (aitr.hasNext()) {
                      Attribute attr = aitr.next();
                      VoucherUtils.addVoucherAttribute(v, attr);
                    }
                  }
                }
                // Both branches only log; the source check changes the message, not what was
                // processed.
                if (mcompany.getSource().equalsIgnoreCase("tally")) {
                  LOGGER.info("Completed voucher queueing [" + v.getNumber()
                      + "] from tref [" + tr.getId() + "], company ["
                      + mcompany.getName() + "]");
                } else {
                  LOGGER.info("Ignoring ERP update for transaction ["
                      + tr.getId() + "] (non tally company found)");
                }
              }
              // trigger gc
              LOGGER.info("POST_PROCESSING:Transaction processing queue size ["
                  + queue.size() + "]");
              // Runs once per company that passed the filters, also when the type is ERP-ignored.
              System.gc();
            }
          }
          working = false;
        }
      }
    });

    return hst;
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
