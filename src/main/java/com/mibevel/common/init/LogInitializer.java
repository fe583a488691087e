/*
 * Prepares the home directory, then configures log4j from two classpath property files and sets
 * Jetty to log to standard error.
 */
package com.mibevel.common.init;

import com.mibevel.desktop.common.config.CommonConfigStore;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;

public class LogInitializer {

    public static void initialize() {
        CommonConfigStore.prepareHome();       
        
        PropertyConfigurator.configure(Thread.currentThread().getContextClassLoader().getResourceAsStream("config/log4j.properties"));
        // Both files go through log4j's configurator, the Jetty file after the general one.
        PropertyConfigurator.configure(Thread.currentThread().getContextClassLoader().getResourceAsStream("jetty/jetty-logging.properties"));
        
        StdErrLog stdErrLog = new StdErrLog();
        // Jetty's logging is replaced by a StdErrLog instance.
        Log.setLog(stdErrLog);

    }
}
