/*
 * Returns the active company's godowns from GodownManager as a JSON array, optionally filtered by
 * the affinity query parameter.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.GodownManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GodownListingdServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();

		// Affinity
		String affinity = req.getParameter("affinity");
		// A missing affinity means all, which returns every godown; the all check is exact and
		// case-sensitive.
		if (affinity == null) {
			affinity = "all";
		}

		List<Godown> godowns = new ArrayList<>();
		List<Godown> items = GodownManager.loadByCompany(activeCompany);

		Iterator<Godown> iterator = items.iterator();
		while (iterator.hasNext()) {

			Godown gx = iterator.next();

			if (affinity.equals("all") == false) {
				// The godown's affinity is lowercased but the parameter is not. For example,
				// affinity=sale matches a godown whose affinity is Sales,Purchase, while
				// affinity=Sale matches none.
				String gaff = gx.getAffinity().toLowerCase();
				if (gaff.indexOf(affinity) != -1) {
					godowns.add(gx);
				}
			} else {
				godowns.add(gx);
			}
		}

		// Write response
		String body = GlobalContext.jmapper.writeValueAsString(godowns);
		resp.getWriter().println(body);
		resp.setStatus(200);
	}
}
