/*
 * Accepts a multipart upload named "ufile", reads it as UTF-8 Tally voucher XML and parses it for
 * the active company into Voucher objects, each tagged with source "tally". The outcome goes back
 * as a JSON map with status and msg, plus an empty data list on success, and is sent with HTTP 200
 * whether or not processing worked.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.xml.parser.TallyVoucherXMLProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoucherImportXMLServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherImportXMLServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, Object> rmap = new HashMap<String, Object>();

		try {
			Company company = AppContext.INSTANCE.getActiveCompany();
			// This "uploaded" label goes to the parser together with the XML text and the active
			// company.
			String dtxt = "uploaded";

			// Check attachment details
			Part filePart = req.getPart("ufile");
			InputStream stream = filePart.getInputStream();
			String vxml = IOUtils.toString(stream, "UTF-8");
			stream.close();

			// process the vxml file
			TallyVoucherXMLProcessor processor = new TallyVoucherXMLProcessor();
			// The parsed vouchers are only tagged with their source below; the list is not put
			// into the response, which always carries an empty data list.
			List<Voucher> vouchers = processor.parseXMLVTD(vxml, company, dtxt);

			Iterator<Voucher> iterator = vouchers.iterator();
			while (iterator.hasNext()) {
				Voucher voucher = iterator.next();
				voucher.setSource("tally");
			}

			rmap.put("status", "success");
			rmap.put("data", new ArrayList<>());
			rmap.put("msg", "Successfully processed the input xml");
		} catch (Exception e) {
			rmap.put("status", "failure");
			rmap.put("msg", e.getMessage());
		}

		// HTTP 200 is sent for both outcomes, so callers must read the status field in the body to
		// tell success from failure.
		resp.setStatus(HttpServletResponse.SC_OK);

		ObjectMapper mapper = new ObjectMapper();
		// If JSON conversion fails, the error is logged and an empty body is written instead.
		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch (Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}

		resp.getWriter().print(response);
	}
}
