package com.mibevel.desktop.tally.reports;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Tally report runs for a run day. Every window is anchored on yesterday or on calendar
 * month boundaries.
 */
public final class ReportPlan {

	public static final class Item {
		public final String report;
		public final String tallyReport;
		public final LocalDate from;
		public final LocalDate to;
		public final LocalDate periodFrom;
		public final LocalDate periodTo;
		public final boolean gst;

		Item(String report, String tallyReport, LocalDate from, LocalDate to,
				LocalDate periodFrom, LocalDate periodTo, boolean gst) {
			this.report = report;
			this.tallyReport = tallyReport;
			this.from = from;
			this.to = to;
			this.periodFrom = periodFrom;
			this.periodTo = periodTo;
			this.gst = gst;
		}

		/** @return key built from the report and its period. */
		public String id() {
			// Items with the same report and period share an id. build keeps the two balance
			// sheets apart by skipping a month end equal to yesterday.
			return report + "|" + periodFrom + "|" + periodTo;
		}

		@Override
		public String toString() {
			return id();
		}
	}

	private ReportPlan() {
	}

	/** Start of the financial year containing d, given the FY start month. */
	public static LocalDate fyStart(LocalDate d, int fyStartMonth,
			LocalDate booksFrom) {
		// A month outside 1..12 falls back to April. For example, with d = 2024-02-10 and month 4,
		// 2024-04-01 is after d, so the start becomes 2023-04-01.
		int m = (fyStartMonth >= 1 && fyStartMonth <= 12) ? fyStartMonth : 4;
		LocalDate s = LocalDate.of(d.getYear(), m, 1);
		if (s.isAfter(d)) {
			s = s.minusYears(1);
		}
		// booksFrom replaces the start only if it falls after the start and on or before d. With
		// books from 2023-09-15, the example above starts on 2023-09-15.
		if (booksFrom != null && booksFrom.isAfter(s) && !booksFrom.isAfter(d)) {
			s = booksFrom;
		}
		return s;
	}

	/**
	 * Three report families:
	 *
	 * 1. Balance Sheet - a point-in-time snapshot, dated at the period end:
	 *    one for yesterday and one for the last month end.
	 * 2. Trial Balance and Profit and Loss - a single year-to-date window,
	 *    from the start of the financial year through yesterday.
	 * 3. GSTR-1 and GSTR-3B - per tax period: the last closed month and the
	 *    month containing the run day.
	 */
	public static List<Item> build(LocalDate runDay, int fyStartMonth,
			LocalDate booksFrom) {
		List<Item> out = new ArrayList<Item>();

		LocalDate y = runDay.minusDays(1);
		LocalDate fy = fyStart(y, fyStartMonth, booksFrom);

		// 1. Balance Sheet - point-in-time: snapshot yesterday (acting
		//    "current"), then a snapshot at the last month end.
		//    Yesterday is a month end only on the 1st, so avoid a duplicate.
		out.add(new Item("balance_sheet", "Balance Sheet", fy, y, y, y, false));
		// Last day of the previous month: a run day of 2024-03-15 gives 2024-02-29.
		LocalDate monthEnd = runDay.withDayOfMonth(1).minusDays(1);
		if (!monthEnd.equals(y)) {
			out.add(new Item("balance_sheet", "Balance Sheet",
					fyStart(monthEnd, fyStartMonth, booksFrom), monthEnd,
					monthEnd, monthEnd, false));
		}

		// 2. Trial Balance and Profit and Loss - one year-to-date window.
		out.add(new Item("trial_balance", "Trial Balance", fy, y, fy, y, false));
		out.add(new Item("profit_loss", "Profit and Loss", fy, y, fy, y, false));

		// 3. GSTR-1 and GSTR-3B - per period: the last closed month, plus the
		//    current (in-progress) month.
		LocalDate lastFrom = runDay.withDayOfMonth(1).minusMonths(1);
		LocalDate lastTo = runDay.withDayOfMonth(1).minusDays(1);
		LocalDate curFrom = runDay.withDayOfMonth(1);
		// The current period runs to the end of the month, past the run day: run day 2024-03-15
		// gives 2024-03-01 to 2024-03-31.
		LocalDate curTo = curFrom.plusMonths(1).minusDays(1);

		out.add(new Item("gstr1", "GSTR-1", lastFrom, lastTo, lastFrom, lastTo,
				true));
		out.add(new Item("gstr3b", "GSTR-3B", lastFrom, lastTo, lastFrom, lastTo,
				true));
		out.add(new Item("gstr1", "GSTR-1", curFrom, curTo, curFrom, curTo,
				true));
		out.add(new Item("gstr3b", "GSTR-3B", curFrom, curTo, curFrom, curTo,
				true));
		return out;
	}
}
