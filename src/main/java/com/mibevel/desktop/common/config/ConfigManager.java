/*
 * Reads and writes the two JSON config records kept in SYSTEM_CONFIG, keyed by ctype. Both methods
 * use the shared long-running local connection and GlobalContext.jmapper. load decodes each row's
 * cdata blob into the matching config type and stores it in AppContext.INSTANCE. update serializes
 * the objects currently held there back into the table. Company currencies are normalized on both
 * paths. Failures are logged and never thrown to the caller.
 */
package com.mibevel.desktop.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Moves the two config records, "local" and "mibevel", between the SYSTEM_CONFIG table and
 * AppContext.INSTANCE.
 */
public class ConfigManager {

	private static Log LOGGER = LogFactory.getLog(ConfigManager.class);

	/**
	 * Rows whose ctype is neither "local" nor "mibevel" are ignored. If several rows share a
	 * ctype, the last one read replaces the earlier ones in the context.
	 */
	public static void load() {

		try {			
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM SYSTEM_CONFIG");
			AppContext ctxt = AppContext.INSTANCE;
			ObjectMapper jmapper = GlobalContext.jmapper;
			
			while (rs.next()){
				String ctype = rs.getString("ctype");				
				Blob cdata = rs.getBlob("cdata");
				// A row with a null blob still yields a config: a freshly constructed default
				// object replaces whatever the context held.
				if (cdata != null) {
					InputStream stream = cdata.getBinaryStream();
					// UTF-8 matches the encoding update uses when it writes the blob.
					String datastr = IOUtils.toString(stream, "UTF-8");
					if (ctype.equals("local")) {
						EplugLocalConfig config = jmapper.readValue(datastr, EplugLocalConfig.class);
						ctxt.setLocalConfig(config);
					} else if (ctype.equals("mibevel")) {
					    EplugMibevelConfig config = jmapper.readValue(datastr, EplugMibevelConfig.class);
						// Normalization runs before the config becomes visible in the context, so
						// readers only ever see normalized company currencies.
						com.mibevel.desktop.common.config.CompanyManager.normalizeCurrency(config.getCompanies());
					    ctxt.setMibevelConfig(config);
					}
				} else {
					if (ctype.equals("local")) {
			            EplugLocalConfig config = new EplugLocalConfig();
			            ctxt.setLocalConfig(config);
			        } else if (ctype.equals("mibevel")) {
			            EplugMibevelConfig config = new EplugMibevelConfig();
			            ctxt.setMibevelConfig(config);
			        }
				}         
	        }
			rs.close();
			stmt.close();
		} catch(Exception e) {
			// Any error, such as malformed JSON, ends the loop. Configs already set for earlier
			// rows stay in the context, and the caller is not told.
			LOGGER.error("Error in config initialization [" + e.getMessage() + "]");    
		}        
	}
	
	/**
	 * Upserts one row per ctype, local first. Both steps share one try, so a failure in the local
	 * step skips the mibevel step.
	 */
	public static void update() {

		try {			
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Statement stmt = null;
	        ResultSet rs = null;
	        AppContext ctxt = AppContext.INSTANCE;
	        ObjectMapper jmapper = GlobalContext.jmapper;
	        
	        stmt = conn.createStatement();
	        // The existence of a row decides between UPDATE and INSERT. The table is expected to
	        // hold at most one row per ctype, and only the first match is updated.
	        rs = stmt.executeQuery("SELECT * FROM SYSTEM_CONFIG WHERE ctype='local'");
	        if(rs.next()) {
	            long id = rs.getLong("id");
	            // create_date is assigned its own current value, so only cdata changes.
	            PreparedStatement ps = conn.prepareStatement("UPDATE SYSTEM_CONFIG SET cdata=?, create_date=create_date WHERE id=?");
	            EplugLocalConfig config = ctxt.getLocalConfig();	            
	            // The config is written as JSON text encoded to UTF-8 bytes, which is the same
	            // form load reads back.
	            ps.setBlob(1, IOUtils.toInputStream(jmapper.writeValueAsString(config),"UTF-8"));
	            ps.setLong(2, id);
	            ps.execute();
	            ps.close();
	            stmt.close();	            
	        } else {
	            PreparedStatement ps = conn.prepareStatement("INSERT INTO SYSTEM_CONFIG (ctype, cdata) VALUES (?,?)");	            
	            EplugLocalConfig config = ctxt.getLocalConfig();	            
	            ps.setString(1, "local");
	            ps.setBlob(2, IOUtils.toInputStream(jmapper.writeValueAsString(config),"UTF-8"));
	            ps.execute();
	            ps.close();
	            stmt.close();	            
	        }
			
	        stmt = conn.createStatement();
	        rs = stmt.executeQuery("SELECT * FROM SYSTEM_CONFIG WHERE ctype='mibevel'");
	        if(rs.next()) {
	            long id = rs.getLong("id");
	            PreparedStatement ps = conn.prepareStatement("UPDATE SYSTEM_CONFIG SET cdata=?, create_date=create_date WHERE id=?");	            
	            EplugMibevelConfig config = ctxt.getMibevelConfig();
	            // The null check guards only the normalization; serialization still runs on
	            // whatever getMibevelConfig returned.
	            if (config != null) {
					com.mibevel.desktop.common.config.CompanyManager.normalizeCurrency(config.getCompanies());
				}
	            ps.setBlob(1, IOUtils.toInputStream(jmapper.writeValueAsString(config),"UTF-8"));
	            ps.setLong(2, id);
	            ps.execute();
	            ps.close();	            
	        } else {
	            PreparedStatement ps = conn.prepareStatement("INSERT INTO SYSTEM_CONFIG (ctype, cdata) VALUES (?,?)");	            
	            EplugMibevelConfig config = ctxt.getMibevelConfig();	            
	            ps.setString(1, "mibevel");
	            ps.setBlob(2, IOUtils.toInputStream(jmapper.writeValueAsString(config),"UTF-8"));
	            ps.execute();	           
	            ps.close();
	           
	        }
	        rs.close();	  
	        stmt.close();
	
		} catch(Exception e) {
			// This reuses load's message text, so a failure in update is logged under the same
			// wording.
			LOGGER.error("Error in config initialization [" + e.getMessage() + "]");    
		}        
	}

}
