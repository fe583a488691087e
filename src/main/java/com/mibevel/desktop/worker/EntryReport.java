package com.mibevel.desktop.worker;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tells the cloud what Tally answered for a voucher that carries a cloud
 * entry-request id.
 *
 * <p>Vouchers from source "tally", and vouchers whose remote id does not look
 * like a UUID, are not reported. The call is best-effort: it runs on one
 * background daemon thread (so order is kept), and a failure is one log line,
 * never retried.
 */
public final class EntryReport {
	private static Log LOGGER = LogFactory.getLog(EntryReport.class);

	// one daemon thread: fire-and-forget, and preserves order between callers
	private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
		// The thread is named so its log lines can be traced. As a daemon it does not keep the JVM
		// alive, so reports still queued at exit are dropped.
		Thread t = new Thread(r, "TallyPlug entry report");
		t.setDaemon(true);
		return t;
	});

	/**
	 * True when this voucher carries a cloud entry-request id and may be reported.
	 */
	public static boolean reportable(Voucher v) {
		String src = v.getSource() == null ? "" : v.getSource().trim();
		String rid = v.getRemoteId() == null ? "" : v.getRemoteId().trim();
		// Only hex digits and dashes, 20 to 100 characters, pass; a 36-character UUID does, and a
		// missing or blank id never does.
		return !src.equalsIgnoreCase("tally") && rid.matches("[0-9a-fA-F-]{20,100}");
	}

	/** The cloud org id ("oid") for a tenant, read off its eplug mapping; -1 when absent. */
	static long oid(String tenant) {
		Company c = CompanyManager.resolveByName(tenant);
		if (c == null)
			return -1;
		List<EplugCompanyMapping> ms = c.getMappings();
		// Only the first mapping is read. A missing company, mapping list, org or details gives -1
		// rather than an exception.
		if (ms == null || ms.isEmpty() || ms.get(0).getOrg() == null || ms.get(0).getOrg().getDetails() == null)
			return -1;
		return ms.get(0).getOrg().getDetails().getId();
	}

	/** Tally rejected the import. */
	public static void failed(Voucher v, String msg) {
		send(v, false, msg);
	}

	/** Tally accepted the import. */
	public static void saved(Voucher v) {
		send(v, true, "");
	}

	/** shared sender: cheap guards first, then the call off the request thread */
	static void send(Voucher v, boolean ok, String msg) {
		if (!reportable(v))
			return; // pull-synced from Tally or no usable request id
		long oid = oid(v.getTenantName());
		if (oid <= 0)
			return; // no cloud identity to report against
		// Everything the task needs is copied on the calling thread, so the background task never
		// reads the voucher.
		final long o = oid;
		final String rid = v.getRemoteId().trim();
		final String what = v.getType() + " " + v.getNumber();
		POOL.execute(() -> {
			try {
				Map<String, Object> body = new LinkedHashMap<>();
				body.put("oid", o);
				body.put("remote_id", rid);
				body.put("ok", ok);
				// The message is capped at 900 characters: a 1200-character error sends its first
				// 900. A null message is sent as "".
				body.put("msg", msg == null ? "" : (msg.length() > 900 ? msg.substring(0, 900) : msg));
				sender.post(CommonConfigStore.apiUrl() + "/tallyplug/entry/report.php",
						GlobalContext.jmapper.writeValueAsString(body));
				LOGGER.info("[ERP_VOUCHER_REPORT] voucher [" + what + "] id [" + rid + "]: Tally's answer sent to the cloud ("
						+ (ok ? "saved" : "failed") + ")");
			} catch (Exception e) {
				// best-effort: a lost report is only logged, never retried
				LOGGER.info("[ERP_VOUCHER_REPORT] voucher [" + what + "] id [" + rid + "]: could not send Tally's answer to the cloud ["
						+ e.getMessage() + "]");
			}
		});
	}

	private EntryReport() {
	}

	/** replaceable sender; the default posts the JSON over a short-lived connection */
	public interface Sender {
		void post(String url, String json) throws Exception;
	}

	/**
	 * Volatile, so a sender replaced from another thread is seen by the pool thread on its next
	 * task.
	 */
	public static volatile Sender sender = (url, json) -> {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream os = conn.getOutputStream()) {
			os.write(json.getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode(); // forces the request to complete
		conn.disconnect();
		// Any status other than 200, including other 2xx codes, is thrown here and ends as one log
		// line in send.
		if (code != 200)
			throw new Exception("HTTP " + code);
	};
}
