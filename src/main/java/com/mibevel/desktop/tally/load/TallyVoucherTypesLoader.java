package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyVoucherTypeXMLParser;
import com.mibevel.desktop.util.VoucherTypes;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Voucher type scan: reads the company's voucher types from Tally and stores them
 * in the local database, then realigns and restamps the stored vouchers.
 */
public class TallyVoucherTypesLoader {

	private static Log LOGGER = LogFactory.getLog(TallyVoucherTypesLoader.class);

	/** Replaceable source of voucher types; when set, it is used instead of Tally. */
	public interface Source {
		List<VoucherTypes.Row> fetch(Company c) throws Exception;
	}

	private static volatile Source source = null;

	public static void useSource(Source s) {
		source = s;
	}

	public List<VoucherTypes.Row> load(Company c) throws Exception {
		// Read once into a local, so a concurrent useSource call cannot swap the source between
		// the check and the use. A set source bypasses the tallyReady check.
		Source s = source;
		if (s != null) {
			return s.fetch(c);
		}

		List<VoucherTypes.Row> rows = new ArrayList<VoucherTypes.Row>();

		// When Tally is not ready the result is an empty list, not an error.
		if(AppContext.INSTANCE.tallyReady) {
			InputStream is = this.getClass().getClassLoader()
					.getResourceAsStream("data/interchange/tally/request/export/voucher_types.xml");
			String inputXML = IOUtils.toString(is, "UTF-8");
			is.close();

			// The company name is XML-escaped before it goes into the request template.
			inputXML = inputXML.replace("__company__", TallyVoucherChangeLoader.escape(c.getName()));

			String response = TallyHttpHandler.send(inputXML, "voucher-types");

			TallyVoucherTypeXMLParser parser = new TallyVoucherTypeXMLParser();
			rows = parser.parseFromXMLString(response);
		}

		return rows;
	}

	/** Load the voucher types and store them under the company name. */
	public static int run(Company c) throws Exception {
		List<VoucherTypes.Row> rows = new TallyVoucherTypesLoader().load(c);

		int saved = store(c, rows);

		LOGGER.info("Voucher type load of [" + c.getName() + "] finished, [" + saved + "] types loaded");
		return saved;
	}

	/**
	 * Persist a loaded type snapshot; when anything was saved, apply the type parents
	 * to the stored vouchers and stamp their nature.
	 */
	public static int store(Company c, List<VoucherTypes.Row> rows) throws Exception {
		Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
		int saved = VoucherTypes.save(conn, c.getName(), rows);
		// Realign and then restamp run only when the save reported stored rows.
		if (saved > 0) {
			int realigned = VoucherTypes.realign(conn, c.getName());
			if (realigned > 0) {
				LOGGER.info("Voucher type parents applied to [" + realigned + "] stored vouchers of [" + c.getName()
						+ "]");
			}
			int stamped = VoucherTypes.restamp(conn, c.getName());
			if (stamped > 0) {
				LOGGER.info("Voucher nature stamped on [" + stamped + "] stored vouchers of [" + c.getName() + "]");
			}
		}
		return saved;
	}
}
