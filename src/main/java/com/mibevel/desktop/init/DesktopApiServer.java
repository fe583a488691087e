/*
 * Builds, starts and publishes the desktop HTTP API on an embedded Jetty server. One servlet
 * context at "/" gets the built-in routes under the current product's API prefix, then the
 * product's own handlers and servlets, a cross-origin filter and a WebSocket endpoint. The context
 * is served by a TCP connector on the configured agent port and by an in-memory connector, and
 * that in-memory connector is handed to the bridge link once the server is running. Startup then
 * links licences and, for a qualifying active company, pulls default masters without blocking. Any
 * failure is logged and swallowed, so start() returns normally whether or not the server came up.
 */
package com.mibevel.desktop.init;

import com.mibevel.common.infra.server.impl.ApiServer;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.licence.LicenceManager;
import com.mibevel.desktop.common.licence.LicenceSession;
import com.mibevel.desktop.common.product.ProductModule;
import com.mibevel.desktop.common.product.ProductModules;
import com.mibevel.desktop.erp.updates.DefaultMastersPuller;
import com.mibevel.desktop.handler.MessageHandlers;
import com.mibevel.desktop.init.servlets.data.AccountSummaryDBServlet;
import com.mibevel.desktop.init.servlets.data.BuyerCreateServlet;
import com.mibevel.desktop.init.servlets.data.BuyerSalesRecordsServlet;
import com.mibevel.desktop.init.servlets.data.ForceLedgerLoadServlet;
import com.mibevel.desktop.init.servlets.data.ForceStockLoadServlet;
import com.mibevel.desktop.init.servlets.data.ForceVoucherTypeLoadServlet;
import com.mibevel.desktop.init.servlets.data.GodownCreateServlet;
import com.mibevel.desktop.init.servlets.data.GodownListingdServlet;
import com.mibevel.desktop.init.servlets.data.LedgerDetailsServlet;
import com.mibevel.desktop.init.servlets.data.LedgerGroupCachedServlet;
import com.mibevel.desktop.init.servlets.data.LedgerListingServlet;
import com.mibevel.desktop.init.servlets.data.LedgerTransactionsServlet;
import com.mibevel.desktop.init.servlets.data.ResetItemsServlet;
import com.mibevel.desktop.init.servlets.data.StockDeleteServlet;
import com.mibevel.desktop.init.servlets.data.StockDetailsServlet;
import com.mibevel.desktop.init.servlets.data.StockEANUpdateServlet;
import com.mibevel.desktop.init.servlets.data.StockGroupListingServlet;
import com.mibevel.desktop.init.servlets.data.StockImportServlet;
import com.mibevel.desktop.init.servlets.data.StockItemsServlet;
import com.mibevel.desktop.init.servlets.data.StockListingServlet;
import com.mibevel.desktop.init.servlets.data.TransactionDownstreamServlet;
import com.mibevel.desktop.init.servlets.data.TransactionLedgerGroupServlet;
import com.mibevel.desktop.init.servlets.data.TransactionRestoreServlet;
import com.mibevel.desktop.init.servlets.data.TransactionStockGroupServlet;
import com.mibevel.desktop.init.servlets.data.TransactionStockListServlet;
import com.mibevel.desktop.init.servlets.data.UnitListingServlet;
import com.mibevel.desktop.init.servlets.data.VoucherBulkDayLoadServlet;
import com.mibevel.desktop.init.servlets.data.VoucherDayLoadServlet;
import com.mibevel.desktop.init.servlets.data.VoucherDeleteServlet;
import com.mibevel.desktop.init.servlets.data.VoucherDetailsServlet;
import com.mibevel.desktop.init.servlets.data.VoucherEntryServlet;
import com.mibevel.desktop.init.servlets.data.VoucherListServlet;
import com.mibevel.desktop.init.servlets.data.VoucherWfStatusUpdateServlet;
import com.mibevel.desktop.init.servlets.mgmt.AgentMsgServlet;
import com.mibevel.desktop.init.servlets.mgmt.BridgeReadyServlet;
import com.mibevel.desktop.init.servlets.mgmt.CloudSyncStatusServlet;
import com.mibevel.desktop.init.servlets.mgmt.CloudTransactionSyncServlet;
import com.mibevel.desktop.init.servlets.mgmt.CompanyDataLoadStatusServlet;
import com.mibevel.desktop.init.servlets.mgmt.CompanyDetailsServlet;
import com.mibevel.desktop.init.servlets.mgmt.CompanyRefresherServlet;
import com.mibevel.desktop.init.servlets.mgmt.CompanySelectorServlet;
import com.mibevel.desktop.init.servlets.mgmt.CompanyUpdateServlet;
import com.mibevel.desktop.init.servlets.mgmt.ConfigMsgServlet;
import com.mibevel.desktop.init.servlets.mgmt.ConnectCloudBusinessServlet;
import com.mibevel.desktop.init.servlets.mgmt.DataLoadServlet;
import com.mibevel.desktop.init.servlets.mgmt.ERPSyncStatusServlet;
import com.mibevel.desktop.init.servlets.mgmt.FetchConfigServlet;
import com.mibevel.desktop.init.servlets.mgmt.LicenceActivateServlet;
import com.mibevel.desktop.init.servlets.mgmt.LicenceAddServlet;
import com.mibevel.desktop.init.servlets.mgmt.LicenceListServlet;
import com.mibevel.desktop.init.servlets.mgmt.LicenceLogoutServlet;
import com.mibevel.desktop.init.servlets.mgmt.LicenceSessionServlet;
import com.mibevel.desktop.init.servlets.mgmt.LicenceSupportServlet;
import com.mibevel.desktop.init.servlets.mgmt.LogDisplayServlet;
import com.mibevel.desktop.init.servlets.mgmt.MessageServlet;
import com.mibevel.desktop.init.servlets.mgmt.RescanNetworkServlet;
import com.mibevel.desktop.init.servlets.mgmt.ScannersServlet;
import com.mibevel.desktop.init.servlets.mgmt.SelectedCompanyServlet;
import com.mibevel.desktop.init.servlets.mgmt.StatusServlet;
import com.mibevel.desktop.init.servlets.mgmt.SyncLedgerDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.SyncLedgerGroupDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.SyncStockDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.SyncStockGroupDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.SyncVoucherDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.TallyXMLLogStatusServlet;
import com.mibevel.desktop.init.servlets.mgmt.TallyXMLLogToggleServlet;
import com.mibevel.desktop.init.servlets.mgmt.UpdateLocalConfigServlet;
import com.mibevel.desktop.init.servlets.mgmt.UpdatesContentServlet;
import com.mibevel.desktop.init.servlets.mgmt.UpdatesDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.UpdatesMessageServlet;
import com.mibevel.desktop.init.servlets.mgmt.UptimeDataServlet;
import com.mibevel.desktop.init.servlets.mgmt.VersionServlet;
import com.mibevel.desktop.init.servlets.mgmt.VoucherProcessingServlet;
import com.mibevel.desktop.main.communication.CommunicationWebSocket;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Keeps no instance state: the Jetty Server and its connectors exist only as locals of start(),
 * and the only field is the shared logger.
 */
public class DesktopApiServer extends ApiServer {
  private static Log LOGGER = LogFactory.getLog(DesktopApiServer.class);

  @Override
  public void start() {
    // Everything up to the success log sits in one try, so an exception at any step, such as a
    // port already in use, skips every later step and reaches the error log at the end.
    try {
      LOGGER.info("==> Starting the Desktop API Server");

      Server server = new Server();
      ServerConnector http = new ServerConnector(server);
      // The idle timeout of 30000 ms closes a connection that has carried no traffic for 30
      // seconds.
      http.setPort(CommonConfigStore.agentPort());
      http.setIdleTimeout(30000L);

      // Allows any origin but only the GET and POST methods; it takes effect only once it is
      // mapped onto the context further down.
      FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
      filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
      filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET, POST");

      // Stays empty when no product is current, so a route such as "/company/select" is served at
      // exactly that path; with a prefix P it becomes P + "/company/select".
      String apiRoot = "";
      ProductModule product = ProductModules.current();
      if (product != null) {
        apiRoot = product.apiPrefix();
      }

      // The context path is "/", so every servlet path below is absolute and carries the full
      // apiRoot. The product's listener is added before any servlet, so its callbacks run when the
      // context starts.
      ServletContextHandler handler = new ServletContextHandler(server, "/");
      if (product != null) {
        handler.addEventListener(product.contextListener());
      }

      // Each servlet is registered by class name, so Jetty builds the instance itself when the
      // context starts. Paths without a trailing wildcard match only that exact path.
      handler.addServlet(StatusServlet.class.getName(), apiRoot + "/mgmt/erp/status");
      handler.addServlet(CompanyDataLoadStatusServlet.class.getName(), apiRoot + "/mgmt/erp/load/status");
      handler.addServlet(AgentMsgServlet.class.getName(), apiRoot + "/mgmt/agent/msg");
      handler.addServlet(ConfigMsgServlet.class.getName(), apiRoot + "/mgmt/cfg/msg");
      handler.addServlet(FetchConfigServlet.class.getName(), apiRoot + "/mgmt/erp/config");
      handler.addServlet(CloudSyncStatusServlet.class.getName(), apiRoot + "/mgmt/sync/cloud");
      handler.addServlet(ERPSyncStatusServlet.class.getName(), apiRoot + "/mgmt/sync/erp");
      handler.addServlet(TallyXMLLogStatusServlet.class.getName(), apiRoot + "/mgmt/log/tally/status");
      handler.addServlet(TallyXMLLogToggleServlet.class.getName(), apiRoot + "/mgmt/log/tally/toggle");
      handler.addServlet(CompanySelectorServlet.class.getName(), apiRoot + "/company/select");
      handler.addServlet(CompanyRefresherServlet.class.getName(), apiRoot + "/company/refresh");
      handler.addServlet(CompanyDetailsServlet.class.getName(), apiRoot + "/company/details");
      handler.addServlet(CompanyUpdateServlet.class.getName(), apiRoot + "/company/update");
      handler.addServlet(SelectedCompanyServlet.class.getName(), apiRoot + "/company/selected");
      handler.addServlet(VoucherDetailsServlet.class.getName(), apiRoot + "/d/v");
      handler.addServlet(VoucherListServlet.class.getName(), apiRoot + "/l/v");
      handler.addServlet(VoucherProcessingServlet.class.getName(), apiRoot + "/mgmt/vp/summary");
      handler.addServlet(VoucherDayLoadServlet.class.getName(), apiRoot + "/load/voucher/day");
      handler.addServlet(VoucherBulkDayLoadServlet.class.getName(), apiRoot + "/load/voucher/day/bulk");
      handler.addServlet(VoucherDeleteServlet.class.getName(), apiRoot + "/v/delete");
      handler.addServlet(VoucherEntryServlet.class.getName(), apiRoot + "/v/entry");
      handler.addServlet(VoucherWfStatusUpdateServlet.class.getName(), apiRoot + "/v/wf/update");
      handler.addServlet(TransactionDownstreamServlet.class.getName(), apiRoot + "/down/trs");
      handler.addServlet(TransactionRestoreServlet.class.getName(), apiRoot + "/restore/tr");
      handler.addServlet(StockListingServlet.class.getName(), apiRoot + "/l/stc");
      handler.addServlet(StockItemsServlet.class.getName(), apiRoot + "/l/items");
      handler.addServlet(StockDetailsServlet.class.getName(), apiRoot + "/d/s");
      handler.addServlet(StockImportServlet.class.getName(), apiRoot + "/i/sc");
      handler.addServlet(StockDeleteServlet.class.getName(), apiRoot + "/s/delete");
      handler.addServlet(ForceStockLoadServlet.class.getName(), apiRoot + "/load/stock/force");
      handler.addServlet(StockGroupListingServlet.class.getName(), apiRoot + "/l/sgc");
      handler.addServlet(StockEANUpdateServlet.class.getName(), apiRoot + "/s/update/ean");
      handler.addServlet(ResetItemsServlet.class.getName(), apiRoot + "/items/reset");
      handler.addServlet(UnitListingServlet.class.getName(), apiRoot + "/u/cached");
      handler.addServlet(GodownCreateServlet.class.getName(), apiRoot + "/gd/create");
      handler.addServlet(GodownListingdServlet.class.getName(), apiRoot + "/gd/cached");
      handler.addServlet(LedgerListingServlet.class.getName(), apiRoot + "/l/cached");
      handler.addServlet(LedgerDetailsServlet.class.getName(), apiRoot + "/d/l");
      handler.addServlet(TransactionStockGroupServlet.class.getName(), apiRoot + "/lsg");
      handler.addServlet(TransactionStockListServlet.class.getName(), apiRoot + "/lsi");
      handler.addServlet(LedgerTransactionsServlet.class.getName(), apiRoot + "/s/lt");
      handler.addServlet(TransactionLedgerGroupServlet.class.getName(), apiRoot + "/lgt");
      handler.addServlet(BuyerCreateServlet.class.getName(), apiRoot + "/bl/create");
      handler.addServlet(ForceLedgerLoadServlet.class.getName(), apiRoot + "/load/ledger/force");
      handler.addServlet(ForceVoucherTypeLoadServlet.class.getName(), apiRoot + "/load/vouchertype/reload");
      handler.addServlet(LedgerGroupCachedServlet.class.getName(), apiRoot + "/lg/cached");
      handler.addServlet(BuyerSalesRecordsServlet.class.getName(), apiRoot + "/l/buyer/sales");
      handler.addServlet(AccountSummaryDBServlet.class.getName(), apiRoot + "/acc/summary/db");
      handler.addServlet(ConnectCloudBusinessServlet.class.getName(), apiRoot + "/cfg/mibevel/connect");
      handler.addServlet(UpdateLocalConfigServlet.class.getName(), apiRoot + "/cfg/update/local");

      handler.addServlet(UptimeDataServlet.class.getName(), apiRoot + "/mgmt/uptime");
      handler.addServlet(DataLoadServlet.class.getName(), apiRoot + "/mgmt/dataload");
      handler.addServlet(UpdatesDataServlet.class.getName(), apiRoot + "/mgmt/updates");
      handler.addServlet(UpdatesContentServlet.class.getName(), apiRoot + "/updates/content");
      handler.addServlet(UpdatesMessageServlet.class.getName(), apiRoot + "/updates/message");
      handler.addServlet(SyncLedgerDataServlet.class.getName(), apiRoot + "/mgmt/sync/l");
      handler.addServlet(SyncLedgerGroupDataServlet.class.getName(), apiRoot + "/mgmt/sync/lg");
      handler.addServlet(SyncStockDataServlet.class.getName(), apiRoot + "/mgmt/sync/s");
      handler.addServlet(SyncStockGroupDataServlet.class.getName(), apiRoot + "/mgmt/sync/sg");
      handler.addServlet(SyncVoucherDataServlet.class.getName(), apiRoot + "/mgmt/sync/v");
      handler.addServlet(RescanNetworkServlet.class.getName(), apiRoot + "/network/rescan");
      handler.addServlet(LogDisplayServlet.class.getName(), apiRoot + "/logs");
      handler.addServlet(CloudTransactionSyncServlet.class.getName(), apiRoot + "/cloud/sync/tr");

      // Licence management.
      handler.addServlet(LicenceAddServlet.class.getName(), apiRoot + "/licence/add");
      handler.addServlet(LicenceListServlet.class.getName(), apiRoot + "/licence/list");
      handler.addServlet(LicenceLogoutServlet.class.getName(), apiRoot + "/licence/logout");
      handler.addServlet(LicenceActivateServlet.class.getName(), apiRoot + "/licence/activate");
      handler.addServlet(LicenceSessionServlet.class.getName(), apiRoot + "/licence/session");
      handler.addServlet(LicenceSupportServlet.class.getName(), apiRoot + "/licence/support");
      // Bridge readiness.
      handler.addServlet(BridgeReadyServlet.class.getName(), apiRoot + "/bridge/ready");
      handler.addServlet(VersionServlet.class.getName(), apiRoot + "/version");
      handler.addServlet(ScannersServlet.class.getName(), apiRoot + "/mgmt/scanners/*");
      handler.addServlet(MessageServlet.class.getName(), apiRoot + "/m/*");
      // Register the product's message handlers.
      if (product != null) {
        // Must run before registerWithBridge, because that reads MessageHandlers.ids() and would
        // otherwise send the bridge an id list without the product's handlers.
        MessageHandlers.registerAll(product.messageHandlers());
      }
      if (product != null) {
        // The product's servlets share the same context and apiRoot, and they are added after the
        // built-in ones.
        product.registerServlets(handler, apiRoot); // product's own HTTP surface
      }

      handler.addFilter(filterHolder, apiRoot + "/*", null);
      // Sets up the JSR-356 container on this same context and adds the communication endpoint
      // class to it; it serves requests once the server has started.
      WebSocketServerContainerInitializer.configure(handler, (ctx, container) -> container.addEndpoint(CommunicationWebSocket.class));

      // In-memory connector handed to the bridge alongside the HTTP connector (see registerWithBridge).
      LocalConnector local = new LocalConnector(server);
      // Both connectors serve the same context. The local one takes requests passed in memory
      // instead of over a socket, which is what the bridge receives.
      server.setConnectors(new Connector[] { http, local });

      // Set up the JVM-wide HTTPS socket factory before the server starts.
      disableSslVerification();

      // Binds the agent port and starts the context, its listeners and its servlets. The HTTPS
      // default set in the call just before applies only to connections opened after it.
      server.start();

      // Runs only after a successful start, so the bridge is given a connector whose server is
      // already running.
      registerWithBridge(apiRoot, local);

      LicenceManager.linkIssuedInBackground();

      // A nested try, so a failure while choosing or pulling default masters logs a warning but
      // still lets the success message print.
      try {
        Company activeCo = AppContext.INSTANCE.getActiveCompany();
        // The checks run left to right and each one guards the dereference that follows it. Only a
        // company whose source is "default" and whose first mapping has an org with details
        // qualifies, and later mappings are never looked at.
        if (activeCo != null && "default".equals(activeCo.getSource()) && activeCo.getMappings() != null && !activeCo.getMappings().isEmpty() && activeCo.getMappings().get(0).getOrg() != null && activeCo.getMappings().get(0).getOrg().getDetails() != null) {
          long orgId = activeCo.getMappings().get(0).getOrg().getDetails().getId();
          // Uses the company name and the id from the first mapping's org details.
          DefaultMastersPuller.pullAsync(activeCo.getName(), orgId);
        }
      } catch (Exception e) {
        LOGGER.warn("Default masters not loaded on start: " + e.getMessage());
      }

      LOGGER.info("====> Successfully started the Desktop API server");

    } catch (Exception ex) {
      // Catches checked and runtime exceptions from every step above, but not Errors, and logs
      // them with their stack trace.
      LOGGER.error("EPLUG API server failed to start", ex);
    }
  }

  /**
   * Registers the running API with the bridge link. When the link reports the embedded fallback, the API is additionally handed to the in-process
   * {@code ApiGateway}, looked up by reflection.
   */
  private void registerWithBridge(String apiRoot, LocalConnector local) {
    // Passes the API root, the in-memory connector and the registered handler ids. The flag read
    // next decides whether more in-process registration is needed.
    BridgeLink.INSTANCE.registerApi(apiRoot, local, MessageHandlers.ids());
    boolean embedded = BridgeLink.INSTANCE.embeddedFallback();

    // With no embedded fallback, the bridge link handles serving on its own. Whether the link is
    // connected at this moment changes only the wording of the log line.
    if (!embedded) {
      LicenceSession.watch();
      LOGGER.info("====> Desktop API is served through the shared bridge at " + apiRoot + " (link " + (BridgeLink.INSTANCE.connected() ? "connected" : "waiting for the bridge") + ")");
      return;
    }
    try {
      // The gateway class is looked up by name at runtime and its register(String, LocalConnector)
      // method is invoked with a null target, so it has to be static.
      Class<?> gatewayClass = Class.forName("com.closebee.bridge.api.ApiGateway");
      gatewayClass.getMethod("register", String.class, LocalConnector.class).invoke(null, apiRoot, local);
      // Runs only after the gateway call returns, so a failed registration in the embedded case
      // never starts the licence-session watch.
      LicenceSession.watch();
      LOGGER.info("====> Desktop API is served through the in-process bridge at " + apiRoot);
    } catch (Throwable t) {
      // Catches every Throwable, including a missing class, a missing method or an exception
      // thrown inside register. The server keeps running but has no bridge registration.
      LOGGER.error("Desktop API could not be registered with the in-process bridge", t);
    }
  }

  /**
   * Install an SSL context backed by the platform's default trust managers as the JVM default; host names are checked by the platform's default verifier.
   */
  private void disableSslVerification() {
    // Passing null key and trust managers to init makes JSSE fall back to the default factories of
    // the installed providers. setDefaultSSLSocketFactory then changes the factory for every
    // HttpsURLConnection the JVM creates afterwards, while the hostname verifier stays as it was.
    try {
      // Use the platform's default trust managers for certificate chain validation
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    } catch (NoSuchAlgorithmException e) {
      // Failures go to standard error, not to LOGGER. The existing default socket factory stays in
      // place and startup goes on.
      e.printStackTrace();
    } catch (KeyManagementException e) {
      e.printStackTrace();
    }
  }
}
