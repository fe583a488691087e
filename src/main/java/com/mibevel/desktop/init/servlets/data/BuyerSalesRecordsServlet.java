/*
 * Answers a GET with status 200 and the text of an empty voucher list, [], whatever the lc
 * parameter holds.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Voucher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuyerSalesRecordsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(BuyerSalesRecordsServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		req.getParameter("lc");

		List<Voucher> vouchers = new ArrayList<>();

		resp.getWriter().println(vouchers.toString());
		resp.setStatus(200);

	}
}
