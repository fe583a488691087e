/*
 * Answers every GET with status 200 and an empty body. No parameter is read and nothing is updated
 * or written back.
 */
package com.mibevel.desktop.init.servlets.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StockEANUpdateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String,String> rmap = new HashMap<>();

		resp.setStatus(200);
	}
}
