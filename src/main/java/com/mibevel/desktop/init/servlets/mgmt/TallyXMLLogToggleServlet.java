/*
 * Switches Tally XML logging in the shared config store: with no toggle parameter it flips the
 * current setting, otherwise it sets it from the parameter. The reply is HTTP 200 with no body.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.config.CommonConfigStore;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TallyXMLLogToggleServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String toggle = req.getParameter("toggle");
		
		if(toggle == null){
			if(CommonConfigStore.isTallyXMLLoggingEnabled()){
				CommonConfigStore.setTallyXMLLogging(false);
			}else{
				CommonConfigStore.setTallyXMLLogging(true);
			}
		}else{
			try{
				// Boolean(String) is true only for "true" in any letter case; any other text, such
				// as "yes" or "1", turns logging off instead of throwing.
				boolean togglebool = new Boolean(toggle);
				CommonConfigStore.setTallyXMLLogging(togglebool);
			}catch(Exception e){
				
			}
		}
		
	    resp.setStatus(200);
	}

}
