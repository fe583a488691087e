/*
 * Registers six scanners with a registry, each under a key, a display label, a user-facing
 * description and a trigger that runs that scanner's singleton straight away. The no-argument form
 * uses the shared registry; the other accepts any registry.
 */
package com.mibevel.desktop.worker;

import com.mibevel.desktop.common.scanner.ScannerRegistry;

/**
 * Registers every {@link ScannerRegistry} scanner: their names, labels and triggers.
 */
public final class TallyScanners {

	private TallyScanners() {
	}

	public static void register() {
		register(ScannerRegistry.INSTANCE);
	}

	/** Registers the scanners onto a given registry. */
	public static void register(ScannerRegistry r) {
		r.register("vouchers", "Vouchers",
				"Sends the vouchers you enter in Tally: sales, purchases, receipts, payments, journals and the rest.",
				() -> TallyDailyVoucherScanner.INSTANCE.execute());

		r.register("masters", "Masters",
				"Sends your masters: ledgers, ledger groups, stock items, stock groups, godowns and voucher types.",
				() -> TallyMasterDataScanner.INSTANCE.execute());

		r.register("ledger_balances", "Ledger closing balances",
				"Sends the closing balance of every ledger.",
				() -> TallyLedgerClosingBalanceScanner.INSTANCE.execute());

		r.register("godown_stock", "Godown stock",
				"Sends the stock on hand in each godown.",
				() -> TallyGodownClosingScanner.INSTANCE.execute());

		// Unlike the other triggers, this calls runNow, which forces an export for today's
		// schedule day and ignores the done-day record; it still does nothing when the switch is
		// off or a run is busy.
		r.register("reports", "Financial and GST reports",
				"Sends the balance sheet, trial balance, profit and loss, GSTR-1 and GSTR-3B once a day.",
				() -> TallyReportScanner.INSTANCE.runNow());

		r.register("eway_bills", "E-way bills and e-invoices",
				"Sends the e-way bill and e-invoice (IRN) details recorded on your vouchers.",
				() -> TallyEwayBillScanner.INSTANCE.execute());
	}
}
