/*
 * Creates a buyer ledger under Sundry Debtors for the active company from a posted JSON body. It
 * hands the ledger to LedgerProcessor, then pushes it through LedgerApiHandler for the company's
 * first mapped organisation. The reply is always status 200 with the ledger's string form.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.platform.data.load.LedgerApiHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuyerCreateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(BuyerCreateServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Ledger l = new Ledger();

		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

			// Only the first line of the body is read, so the JSON must arrive on a single line.
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String json = "";
			if (br != null) {
				json = br.readLine();
			}

			AppContext ctxt = AppContext.INSTANCE;
			Company ac = ctxt.getActiveCompany();

			l = mapper.readValue(json, Ledger.class);
			l.setParentName("Sundry Debtors");
			String gstNo = l.getGstNo();
			// A non-blank GST number marks the buyer Regular, and a blank one marks it
			// Unregistered.
			if (gstNo.trim().equals("") == false) {
				l.setGstRegType("Regular");
			} else {
				l.setGstRegType("Unregistered");
			}

			l.setTenantName(ac.getName());
			// The created and updated stamps share one clock reading.
			l.setCon(System.currentTimeMillis());
			l.setUon(l.getCon());
			l.setSource(ctxt.getAgentCode());
			l.setStatus("scheduled");
			l.setSyncStatus("scheduled");

			// Process the scheduled ledger
			LedgerProcessor.process(l);

			List<EplugCompanyMapping> mappings = ac.getMappings();
			// Only the first mapping's organisation id is used, and with no mappings the remote
			// update is skipped.
			if (mappings.size() > 0) {
				EplugCompanyMapping mapping = mappings.get(0);
				Long oid = mapping.getOrg().getDetails().getId();
				LedgerApiHandler.update(l, oid);
			}

		} catch (Exception e) {
			// The error is logged and l is still printed: it is the empty Ledger built at the
			// start if parsing failed, or the partly filled one if a later step failed.
			LOGGER.error("Error in creating buyer", e);
		}
		resp.setStatus(200);
		resp.getWriter().print(l);
	}
}
