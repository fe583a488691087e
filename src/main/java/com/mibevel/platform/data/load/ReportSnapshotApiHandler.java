package com.mibevel.platform.data.load;

import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.Map;

/**
 * HTTP wrapper for the report-snapshot push endpoint.
 */
public class ReportSnapshotApiHandler {

	/** Maximum snapshots per batch. */
	public static final int MAX_SNAPSHOTS = 10;

	/**
	 * POST one batch of snapshots as JSON and return the response.
	 */
	public JsonPost.Response push(Map<String, Object> request) throws Exception {
		// MAX_SNAPSHOTS is not checked here. The request is serialized as given, so callers keep
		// batches within the limit.
		return JsonPost.post(APIRegistry.REPORT_SNAPSHOT_PUSH,
				GlobalContext.jmapper.writeValueAsString(request));
	}
}
