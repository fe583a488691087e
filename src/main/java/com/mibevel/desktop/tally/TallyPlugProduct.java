/*
 * Plugs Tally support into the desktop agent as a ProductModule. It names the product, reports
 * whether configuration enables it, and starts the Tally server manager and then the keepalive. It
 * also registers the voucher upload and reconcile servlets under the given prefix, and supplies
 * the message handlers and a single shared ERP backend.
 */
package com.mibevel.desktop.tally;

import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.product.ErpBackend;
import com.mibevel.desktop.common.product.ProductModule;
import com.mibevel.desktop.handler.CoreMessageHandlers;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.init.servlets.context.TallyPlugServletContextListener;
import com.mibevel.desktop.init.servlets.data.VoucherImportXMLServlet;
import com.mibevel.desktop.init.servlets.data.VoucherReconcileServlet;
import com.mibevel.desktop.main.TallyPlugServerManager;

import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The TallyPlug agent product: descriptor, lifecycle bootstrap, the /api/tp
 * servlet group and the message handlers.
 */
public class TallyPlugProduct implements ProductModule {

	private static final Log LOGGER = LogFactory.getLog(TallyPlugProduct.class);

	/**
	 * Bytes in one mebibyte; 500 * MB is 524,288,000, which still fits in an int for the threshold
	 * cast below.
	 */
	private static final long MB = 1024 * 1024;

	/**
	 * One instance for the whole module, returned by every erpBackend call.
	 */
	private final TallyErpBackend backend = new TallyErpBackend();

	@Override
	public String code() { return "tallyplug"; }

	@Override
	public String agentName() { return "TallyPlug Desktop Agent"; }

	@Override
	public int order() { return 10; }

	@Override
	public boolean enabled() { return CommonConfigStore.tallyplugServerEnabled(); }

	@Override
	public String apiPrefix() { return "/api/tp"; }

	@Override
	public void start() throws Exception {
		// start the tally plug server; enabled() gates this by configuration
		LOGGER.info("TallyPlug server is enabled starting tally services...");
		// TallyPlugServerManager.start exits the JVM itself when it catches an Exception instead
		// of throwing, so a failed startup never reaches the keepalive call.
		new TallyPlugServerManager().start();
		LOGGER.info("Started tallyplug services...");
		//Start the tally keepalive only after the tally plug services come up.
		AppContext.INSTANCE.startTallyKeepalive();
	}

	@Override
	public ServletContextListener contextListener() {
		return new TallyPlugServletContextListener();
	}

	@Override
	public void registerServlets(ServletContextHandler context, String prefix) {
		// these servlets upload files; they will not be able to use standard json payloads
		MultipartConfigElement multipartConfig = new MultipartConfigElement(System.getProperty("java.io.tmpdir"),
				500 * MB, 500 * MB, (int) (500 * MB));

		ServletHolder voucherXmlPostServlet = context.addServlet(VoucherImportXMLServlet.class.getName(), prefix + "/voucher/import/xml");
		// Only the import servlet gets a multipart config; without it, the servlet container
		// refuses req.getPart for the ufile upload with an IllegalStateException.
		voucherXmlPostServlet.getRegistration().setMultipartConfig(multipartConfig);

		// The reconcile servlet reads only plain query parameters, so it needs no multipart setup.
		context.addServlet(VoucherReconcileServlet.class.getName(), prefix + "/load/voucher/reconcile");
	}

	@Override
	public Map<String, MessageHandler> messageHandlers() {
		// Passes twelve message type names to CoreMessageHandlers.create, and the map it returns
		// is this module's handler set.
		return CoreMessageHandlers.create(
				"transaction", "transaction_workflow",
				"stock", "stock_closing", "stock_group_closing",
				"ledger", "ledger_closing", "ledger_group_closing",
				"godown", "godown_closing", "godown_stock_closing",
				"command");
	}

	@Override
	public ErpBackend erpBackend() { return backend; }

}
