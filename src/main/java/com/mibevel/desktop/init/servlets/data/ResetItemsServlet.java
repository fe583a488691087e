/*
 * Finds the active company in the configured company list and asks StockApiHandler to reset the
 * online items of the org tied to that company's first mapping. A failure in that call is logged
 * at info level. The reply is status 200 with no body in every case that reaches the end.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.platform.data.load.StockApiHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResetItemsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(ResetItemsServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		EplugMibevelConfig pc = ctxt.getMibevelConfig();
		List<Company> companies = pc.getCompanies();
		Iterator<Company> iterator = companies.iterator();

		// The loop does not stop at the first match, so each configured company whose name matches
		// the active one gets its first mapping reset.
		while (iterator.hasNext()) {
			Company c = iterator.next();

			// Names are compared through TenantNames.same rather than equals, so matching follows
			// that helper's rules.
			if (TenantNames.same(c.getName(), activeCompany.getName())) {
				List<EplugCompanyMapping> mappings = c.getMappings();
				// A company with no mappings is skipped, and with several mappings only the first
				// is used.
				if (mappings.size() > 0) {
					EplugCompanyMapping mapping = mappings.get(0);
					// This chain of getters runs outside the try below, so only exceptions thrown
					// by resetOnlineItems itself are caught and logged.
					Long oid = mapping.getOrg().getDetails().getId();
					try {
						StockApiHandler.resetOnlineItems(oid);
					}catch(Exception e) { LOGGER.info("Error in resetting online inventory [" + e.getMessage() + "]"); }
				}
			}
		}
		
		resp.setStatus(200);
	}
}
