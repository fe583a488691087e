/*
 * Takes a JSON local configuration by POST, persists its active company, installs it in the
 * application context, repoints the Tally pipeline and then restarts or stops the ERP backend
 * services on a background thread. A config with no active company is parsed and otherwise
 * ignored. Any failure is only logged; the reply is still HTTP 200 with the JSON string "Success".
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.config.ConfigManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.product.ErpBackends;
import com.mibevel.desktop.common.product.TallyPipeline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLocalConfigServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(UpdateLocalConfigServlet.class);
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		try{
			
			ObjectMapper mapper = new ObjectMapper();
			// Lets the body carry fields that EplugLocalConfig does not declare without failing
			// the parse.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			
			BufferedReader  br = new  BufferedReader(new InputStreamReader(req.getInputStream()));
			
			String json = "";  
			
			if(br != null){
					// Only the first line of the body is read, so the JSON must arrive on a single
					// line.
					json = br.readLine();
			}
			
			EplugLocalConfig config = (EplugLocalConfig)mapper.readValue(json, EplugLocalConfig.class);
			
			Company mcompany = config.getActiveCompany();
			
			if(mcompany != null){
				
				CompanyManager.persist(mcompany);
				
				final AppContext ctxt = AppContext.INSTANCE;
				ctxt.setLocalConfig(config);
				// The Tally address is set before the IP is checked, so a blank IP is still
				// applied.
				TallyPipeline.setTallyAddress(config.getTallyServerIP(), config.getTallyServerPort());
				
				String tallyServerIP = config.getTallyServerIP();
				
				// A non-blank IP reloads the company cache, then stops and starts services; a
				// blank one stops services and reloads the cache, leaving them stopped. A null IP
				// throws here, skipping the thread and ConfigManager.update.
				if(!tallyServerIP.trim().equals("")){
					
					// Running on a new thread lets the response return without waiting for the
					// service restart.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run(){
							ctxt.refreshCompanyCache();
							ErpBackends.get().stopServices();
						    ErpBackends.get().startServices();
						}
					});
					
					t.start();
					
				}else{
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run(){
							 ErpBackends.get().stopServices();
							 ctxt.refreshCompanyCache();
						}
					});
					
					t.start();
					
				}
				
				// update tally plug server config
				String tallyplugServerIP = config.getTallyplugServerIP();
				
				if(tallyplugServerIP.trim().equals("")){
					tallyplugServerIP = config.getLocalHostAddress();
				}
				
				// Runs right after the thread starts, so it may overlap the service restart.
				ConfigManager.update();
				
			}
			
		}catch(Exception e){
			LOGGER.error("Error in updating local config ["+e.getMessage()+"]");
		}
		
	    resp.setStatus(200);
	    
	    String response = "";
	    
	    try{
	    	ObjectMapper mapper = new ObjectMapper();
			// Serializes to a quoted JSON string literal, so the body is "Success" with its
			// quotes.
			response = mapper.writeValueAsString("Success");
	    }catch(Exception e){
	    	LOGGER.error("Error in job data json conversion", e);
	    }
	    
	    resp.getWriter().print(response);
	    
	}

}
