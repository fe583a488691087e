/*
 * Reads a JSON array of stock items from the first line of the POST body and passes each item to
 * StockProcessor.process. Before that, each item gets a code made from its name and, when an item
 * of that name already exists in the active company, that item's remote id. The reply is JSON with
 * a status of success or failure, and the HTTP status is always 200.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.data.registry.StockManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

/*
 * Imports a JSON list of stock items posted in the request body
 */
public class StockImportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(StockImportServlet.class);

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String,Object> rmap = new HashMap<>();
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Unknown fields in the posted items are ignored instead of failing the whole import.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String json = "";
			if(br != null){
			    // Only the first line is read, so the whole array must arrive on one line. A body
			    // with line breaks is cut short and its parse fails, which gives a failure reply.
			    json = br.readLine();
			}
			
			AppContext ctxt = AppContext.INSTANCE;
			Company cmp = ctxt.getActiveCompany();
			List<StockItem> items = mapper.readValue(json, new TypeReference<List<StockItem>>(){});
			Iterator<StockItem> iterator = items.iterator();
			while(iterator.hasNext()) {
				StockItem si = iterator.next();
				// The code is derived from the name alone through Sha1Hex.makeSHA1Hash, replacing
				// any code the client sent.
				si.setCode(Sha1Hex.makeSHA1Hash(si.getName()));
				StockItem siz = StockManager.loadByName(si.getName(), cmp.getName());
				// An id other than -1 means the name already exists in the active company, so its
				// stored remote id replaces what the client sent. Otherwise the remote id is set
				// to an empty string.
				if(siz.getId() != -1) {
					si.setRemoteId(siz.getRemoteId());
				}else {
					si.setRemoteId("");
				}
				// Items are processed one at a time. If an exception stops the loop partway, the
				// earlier items stay processed while the reply reports failure.
				StockProcessor.process(si);
			}
			
			rmap.put("status", "success");
		}catch(Exception e) {
			rmap.put("status", "failure");
		}
		
		resp.setStatus(200);

		ObjectMapper mapper = new ObjectMapper();

		// A serialization error is logged and leaves this empty body.
		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch (Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		resp.getWriter().print(response);
	}
}
