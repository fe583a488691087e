/*
 * Starts a Jetty server on the configured print port with an empty root servlet context, and
 * publishes the server in the global context once it is running.
 */
package com.mibevel.desktop.init;

import com.mibevel.common.infra.server.impl.ApiServer;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The printing API server on the print port, kept in {@link GlobalContext#PRINT_API_SERVER}.
 */
public class PrintingApiServer extends ApiServer {
  private static Log LOGGER = LogFactory.getLog(PrintingApiServer.class);

  @Override
  public void start() {
    try {
      LOGGER.info("==> Starting the Printing API Server");
      Server server = new Server(CommonConfigStore.printPort());
      // The context attaches itself to the server through its constructor; no servlets are added
      // here.
      new ServletContextHandler(server, "/");
      server.start();
      // Set only after start succeeds, so a failed start leaves the stored server as it was; the
      // error is logged, not thrown.
      GlobalContext.PRINT_API_SERVER = server;
      LOGGER.info("====> Successfully started the Printing API server on port " + CommonConfigStore.printPort());
    } catch (Exception ex) {
      LOGGER.error("Printing API server failed to start", ex);
    }
  }
}
