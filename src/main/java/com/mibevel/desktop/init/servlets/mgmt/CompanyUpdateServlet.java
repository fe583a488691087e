/*
 * Accepts a company as JSON in a POST body, fills in missing defaults, saves it locally and pushes
 * its config to the cloud, then replies with a JSON status map. Any exception at any step is
 * caught and reported as failure with its message; the HTTP status is 200 either way.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.platform.data.load.CompanyApiHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompanyUpdateServlet extends HttpServlet {
	
	private static final long serialVersionUID = -9191439893014568855L;
	
	private static Log LOGGER = LogFactory.getLog(CompanyUpdateServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		Map<String, Object> rmap = new HashMap<String, Object>();

		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String json = "";
			if (br != null) {
				// Only the first line of the body is read, so the JSON must arrive on a single
				// line.
				json = br.readLine();
			}
			Company company = mapper.readValue(json, Company.class);
			String mailingName = company.getMailingName();
			// A blank mailing name, such as spaces only, is replaced by the company name, and an
			// empty short code is then built from that mailing name. Example: name North Store
			// with a blank mailing name gives mailing name North Store and a short code made from
			// it.
			if (mailingName.trim().equals("")) {
				mailingName = company.getName();
				company.setMailingName(mailingName);
			}
			
			// The short code is not trimmed, so one made of spaces is kept.
			if (company.getShortCode().equals("")) {
				String shortCode = CompanyManager.createShortCode(mailingName);
				company.setShortCode(shortCode);
			}
			
			company.setUpdatedAt(System.currentTimeMillis());
			
			// The local save happens before the cloud push, so a failed push reports failure
			// although the local record is already updated.
			CompanyManager.updateCompany(company);
			
			List<EplugCompanyMapping> mappings = company.getMappings();
			if (mappings.size() > 0) {
				EplugCompanyMapping mapping = mappings.get(0);
				Long oid = mapping.getOrg().getDetails().getId();
				CompanyApiHandler.updateConfig(oid, company);
			}

			rmap.put("status", "success");
			rmap.put("company", company);
		} catch (Exception e) {
			rmap.put("status", "failure");
			rmap.put("msg", e.getMessage());
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);

		ObjectMapper mapper = new ObjectMapper();

		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch (Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}

		resp.getWriter().print(response);
	}
}
