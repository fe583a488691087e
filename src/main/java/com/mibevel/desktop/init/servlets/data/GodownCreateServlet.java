/*
 * Creates a godown from a posted JSON body. The godown is tagged with the agent code, marked
 * scheduled and passed to GodownProcessor. When the active company's source is tally, it is
 * re-tagged tally and recorded through ERPDependencyLogger. The reply is status 200 with JSON
 * status success or failure.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.ERPDependencyLogger;
import com.mibevel.desktop.erp.updates.GodownProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GodownCreateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(GodownCreateServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, Object> rmap = new HashMap<>();

		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

			// Only the first line of the body is parsed, so the JSON must be on a single line.
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String json = "";
			if (br != null) {
				json = br.readLine();
			}

			AppContext ctxt = AppContext.INSTANCE;
			Godown g = mapper.readValue(json, Godown.class);
			// GodownProcessor sees the agent code as the source, because the tally tag is set only
			// after processing; moving that retag earlier would change what the processor
			// receives.
			g.setSource(ctxt.getAgentCode());
			g.setSyncStatus("scheduled");

			// Process it
			GodownProcessor.process(g);

			// Log the godown as a Tally dependency when the company comes from Tally
			Company company = ctxt.getActiveCompany();
			// The comparison is exact and case-sensitive, so only a source of tally triggers the
			// dependency log.
			if (company.getSource().equals("tally")) {
				g.setSource("tally");
				ERPDependencyLogger.logGodown(g);
			}

			rmap.put("status", "success");

		} catch (Exception e) {
			// The failure reply carries no message, and the exception is not logged here.
			rmap.put("status", "failure");
		}
		resp.setStatus(200);

		// Print response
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
