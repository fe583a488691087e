/*
 * Answers with a JSON object holding a single status key, success or failure, sent with HTTP 200.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.erp.updates.VoucherProcessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the voucher named by id through VoucherProcessor.deleteVoucherId: it is marked inactive
 * locally and its delete is queued for Tally. An unknown or missing id answers failure.
 */
public class VoucherDeleteServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherDeleteServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> rmap = new HashMap<String, Object>();
		try {
			String id = req.getParameter("id");
			// The null check runs first, so a missing id gives failure without calling
			// deleteVoucherId; success means the processor returned a non-null result.
			rmap.put("status", (id != null && VoucherProcessor.deleteVoucherId(id) != null) ? "success" : "failure");
		} catch(Exception e) {
			// Exceptions are logged with only their message and answered as failure.
			LOGGER.error("Error in processing voucher update [" + e.getMessage() + "]");
			rmap.put("status", "failure");
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		
		ObjectMapper mapper = new ObjectMapper();
		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch(Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		
		// print adds no trailing newline, unlike the println replies of the other servlets here;
		// if serialization fails, the body is empty.
		resp.getWriter().print(response);
	}
}
