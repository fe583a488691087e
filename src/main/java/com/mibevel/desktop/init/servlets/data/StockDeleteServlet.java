/*
 * Deletes one stock item of the active company, named by parameter n, through
 * StockProcessor.processDelete. It replies with JSON holding only a status of success or failure,
 * and the HTTP status is 200 either way.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.data.registry.StockManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockDeleteServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(StockDeleteServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String,Object> rmap = new HashMap<>();
		
		try {
			String name = req.getParameter("n");
			// Without n, a new StockItem is used, so the outcome rests on that object's id in the
			// check below.
			StockItem item = (name == null) ? new StockItem() : StockManager.loadByName(name, AppContext.INSTANCE.getActiveCompany().getName());
			if(item.getId() != -1) StockProcessor.processDelete(item);
			// An id of -1 marks an item that was not found. Then nothing is deleted and the status
			// is failure.
			rmap.put("status", item.getId() != -1 ? "success" : "failure");
		}catch(Exception e) {
			// Any exception from the lookup or the delete is reported only as failure in the body,
			// never as an error status.
			rmap.put("status", "failure");
		}
		
		resp.setStatus(200);

		ObjectMapper mapper = new ObjectMapper();

		// If serialization fails, this empty string is sent as the body.
		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch (Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		resp.getWriter().print(response);
	}
}
