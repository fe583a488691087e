/*
 * Returns the data load status of the connected company whose name matches the tnn parameter, as a
 * JSON array. doGet scans the connected companies in the shared app context, picks a status loader
 * by the company's source, and attaches the company itself under cdetails. A missing or unmatched
 * name yields an empty array.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;

import java.io.IOException;
import java.util.ArrayList;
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

public class CompanyDataLoadStatusServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(CompanyDataLoadStatusServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		
		Map<String, Object> cdata = new HashMap<String, Object>();
		List<Map<String, Object>> cdatalist = new ArrayList<Map<String, Object>>();

		String tenantName = req.getParameter("tnn");
		
		AppContext ctxt = AppContext.INSTANCE;
		
		List<Company> connectedCompanies = ctxt.getConnectedCompanies();
		Iterator<Company> iterator = connectedCompanies.iterator();
		while (iterator.hasNext()) {
			Company company = iterator.next();
			// Names match ignoring case; a null tnn never matches, and several connected companies
			// with the same name each add an entry.
			if (company.getName().equalsIgnoreCase(tenantName)) {
				// Only the sources tally and mibevel are handled; a match with any other source
				// adds nothing.
				if (company.getSource().equalsIgnoreCase("tally")) {
					cdata = CompanyManager.populateTallyCompanyStatusByName(tenantName);
					cdata.put("cdetails", company);
					cdatalist.add(cdata);
				} else if (company.getSource().equalsIgnoreCase("mibevel")) {
					cdata = CompanyManager.populateMibevelCompanyStatusByName(tenantName);
					cdata.put("cdetails", company);
					cdatalist.add(cdata);
				}
			}
		}
		
		// If serialization fails the body is an empty line, still with status 200.
		String str = "";
		try {
			str = mapper.writeValueAsString(cdatalist);
		} catch (Exception e) {
			LOGGER.error("Error in response data json conversion", e);
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(str);
	}
}
