/*
 * When the servlet context starts, registers a TallyPlugRequestListener so each later request gets
 * its agentName attribute; context shutdown does nothing.
 */
package com.mibevel.desktop.init.servlets.context;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TallyPlugServletContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext ctxt = sce.getServletContext();
		ctxt.addListener(new TallyPlugRequestListener());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {}

}
