/*
 * Triggers a pull of transactions for the active company from a remote transactions API. doGet
 * finds each configured company whose name matches the active company under TenantNames.same and
 * takes the org id from that company's first mapping. It passes the org id to
 * TransactionsApiHandler.pullTransactionsByCriteria, along with the request's date and type
 * filters and the agent code as channels. The reply is a bare 200 status with no body, and
 * failures inside the pull are only logged.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.platform.data.load.TransactionsApiHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionDownstreamServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(TransactionDownstreamServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		
		String dt = req.getParameter("dt");	
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");
		String ttype = req.getParameter("ttype");
		
		EplugMibevelConfig pc = ctxt.getMibevelConfig();
		List<Company> companies = pc.getCompanies();
		Iterator<Company> iterator = companies.iterator();
		while(iterator.hasNext()) {
			Company c = iterator.next();
			// The loop does not stop at the first match, so every configured company matching the
			// active name leads to its own pull.
			if(TenantNames.same(c.getName(), activeCompany.getName())) {
				final List<EplugCompanyMapping> mappings = c.getMappings();
				// A matching company with no mappings is skipped without a log entry; when there
				// are several mappings, only the first mapping's org is used.
				if(mappings.size() > 0) {
					EplugCompanyMapping mapping = mappings.get(0);
					Long oid = mapping.getOrg().getDetails().getId();
					try {
						Map<String, Object> paramData = new HashMap<>();
						paramData.put("oid", oid);
						if(dt != null) paramData.put("dt", dt);
						// sdt and edt are sent only as a pair: a request carrying sdt without edt
						// sends neither, while dt is sent on its own.
						if(sdt != null && edt != null) {
							paramData.put("sdt", sdt);
							paramData.put("edt", edt);
						}
						if(ttype != null) {
							paramData.put("ttype", ttype);
						}
						// channels is set from the agent code on every pull, whatever the request
						// carried.
						paramData.put("channels", ctxt.getAgentCode());
						TransactionsApiHandler.pullTransactionsByCriteria(paramData);
					} catch(Exception e) {
						LOGGER.error("Transactions downstream error ", e);
					}
				}
			}
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
