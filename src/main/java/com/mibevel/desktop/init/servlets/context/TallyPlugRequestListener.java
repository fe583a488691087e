/*
 * Marks each servlet request as it starts with an agentName attribute of "TallyPlug Agent";
 * nothing happens when the request ends.
 */
package com.mibevel.desktop.init.servlets.context;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class TallyPlugRequestListener implements ServletRequestListener{
	
	@Override
	public void requestInitialized(ServletRequestEvent reqe) {
		ServletRequest req = reqe.getServletRequest();
		req.setAttribute("agentName", "TallyPlug Agent");
	}
	
	@Override
	public void requestDestroyed(ServletRequestEvent reqe) {}
	
}
