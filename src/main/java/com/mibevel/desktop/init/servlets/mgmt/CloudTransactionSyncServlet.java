/*
 * Pushes one local voucher, named by the id request parameter, to the cloud for every connected
 * mapping of the active company and records each outcome as the voucher's local sync status. The
 * active company is the one set through the company selector, so that selection must already be in
 * place. The reply is always an empty 200, whether or not an id was given or any push succeeded.
 * Results show up only in the log and the stored sync status.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.org.Organization;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.platform.data.load.VoucherApiHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudTransactionSyncServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(CloudTransactionSyncServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String id = req.getParameter("id");
		
		if (id != null) {
			Voucher v = TransactionManager.loadById(id);
			List<EplugCompanyMapping> mappings = AppContext.INSTANCE.getActiveCompany().getMappings();
			Iterator<EplugCompanyMapping> miter = mappings.iterator();
			while (miter.hasNext()) {
				EplugCompanyMapping mapping = miter.next();
				// Mappings in any other status are skipped; the comparison ignores case.
				if (mapping.getStatus().equalsIgnoreCase("connected")) {
					Organization org = mapping.getOrg();
					long oid = org.getDetails().getId();
					Long uid = mapping.getUser().getDetails().getId();
					Long aid = mapping.getAid();
					
					VoucherApiHandler vapi = new VoucherApiHandler();
					try {
						long sourceRef = vapi.update(v, oid, uid, aid);
						// A source reference of -1 from update marks a rejected push and is
						// recorded as error; any other value is passed on with status complete.
						if (sourceRef == -1) {
							LOGGER.info("Failed voucher [" + v.getId() + "] [" + v.getType() + "], ledger [" + v.getLedgerName() + "], amt [" + v.getAmt() + "]");
							TransactionManager.updateSyncStatus(sourceRef, "error", "Failed update", v.getId());
						} else {
							LOGGER.info("Updated voucher [" + v.getId() + "] [" + v.getType() + "], ledger [" + v.getLedgerName() + "], amt [" + v.getAmt() + "]");
							TransactionManager.updateSyncStatus(sourceRef, "complete", "Updated sucessfully", v.getId());
						}
					} catch (Exception e) {
						// The exception is logged and the loop moves on to the next mapping, with
						// no sync status update for this one.
						LOGGER.error("Cloud sync failed for transaction [" + id + "], oid [" + oid + "]");
					}
				}
			}
		}

		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
