/*
 * Runs TallyVoucherReconciler.INSTANCE.runAll(true, month) either inside the request or on a
 * daemon thread, then answers with JSON holding status, results or a message, and the reconciler's
 * summaries.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.worker.TallyVoucherReconciler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * On-demand trigger for the Tally voucher reconciler.
 *
 *   /load/voucher/reconcile                    -> runs in a background thread
 *   /load/voucher/reconcile?month=...          -> one month only
 *   /load/voucher/reconcile?wait=1             -> block until the sweep returns
 *
 * Calling without wait=1 returns immediately; the response's "snapshot"
 * carries the reconciler's current summaries.
 */
public class VoucherReconcileServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherReconcileServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, Object> rdata = new HashMap<String, Object>();

		// A missing, empty or whitespace-only month becomes null, so runAll is not limited to one
		// month; a real value has its surrounding spaces trimmed.
		final String month = (req.getParameter("month") != null && !req.getParameter("month").trim().isEmpty())
				? req.getParameter("month").trim() : null;

		final TallyVoucherReconciler reconciler = TallyVoucherReconciler.INSTANCE;
		// Only the job fills this list, and it is put into the response only in wait=1 mode, after
		// the job has returned.
		final List<TallyVoucherReconciler.Result> results = new ArrayList<TallyVoucherReconciler.Result>();

		Runnable job = new Runnable() {
			@Override
			public void run() {
				try {
					results.addAll(reconciler.runAll(true, month));
				} catch (Exception e) {
					LOGGER.error("On demand voucher reconcile failed [" + e.getMessage() + "]");
				}
			}
		};

		// Only the exact value "1" runs the sweep in this request; wait=true or wait=yes start a
		// background thread instead.
		if ("1".equals(req.getParameter("wait"))) {
			job.run();
			rdata.put("status", "done");
			rdata.put("results", results);
		} else {
			Thread worker = new Thread(job);
			worker.setName("voucher-reconcile-on-demand");
			// As a daemon, the thread does not keep the JVM alive at shutdown.
			worker.setDaemon(true);
			worker.start();
			rdata.put("status", "started");
			rdata.put("msg", "Voucher reconcile started, add wait=1 to run it inside the request");
		}

		// The summaries are read right after the job starts or finishes, so in background mode
		// they may not yet reflect this sweep.
		rdata.put("snapshot", reconciler.summaries());

		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json");

		ObjectMapper mapper = new ObjectMapper();
		// Unlike the import servlet, a JSON conversion failure here is thrown out of doGet instead
		// of being logged.
		resp.getWriter().println(mapper.writeValueAsString(rdata));
	}
}
