/*
 * Parses a posted company JSON and stamps it with the agent code and with creation and update
 * times. It then answers with a small JSON status map. Every reply has status 200, and the map
 * holds either status success or status failure with msg set to the exception message.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.context.AppContext;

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

public class CompanyCreateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(CompanyCreateServlet.class);
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, Object> rmap = new HashMap<>();

		try {

			ObjectMapper mapper = new ObjectMapper();
			// Unknown JSON fields are ignored instead of failing the parse.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

			// Only the first line of the body is parsed, so a body spread over several lines ends
			// up in the failure reply.
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String json = "";
			if (br != null) {
				json = br.readLine();
			}

			// Company
			Company company = mapper.readValue(json, Company.class);
			company.setSource(AppContext.INSTANCE.getAgentCode());
			// The two timestamps come from separate clock reads and can differ by a millisecond.
			company.setCreatedAt(System.currentTimeMillis());
			company.setUpdatedAt(System.currentTimeMillis());

			rmap.put("status", "success");

		} catch (Exception e) {
			rmap.put("status", "failure");
			rmap.put("msg", e.getMessage());
		}
		resp.setStatus(200);

		// Print response
		ObjectMapper mapper = new ObjectMapper();
		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch (Exception e) {
			// If the map cannot be serialised, the body is written empty.
			LOGGER.error("Error in job data json conversion", e);
		}
		resp.getWriter().print(response);
	}

}
