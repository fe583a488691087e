package com.mibevel.desktop.sync.worker;

/**
 * Company-name scoping for the sync worker's pending-row collectors. A row matches a company
 * when its company_name is that company, or when its company_name is empty and its
 * tenant_name is that company.
 */
public final class CompanyScope {

    private CompanyScope() {
    }

    // null becomes empty; SQL single-quote doubled
    static String esc(String s) {
        // A null name becomes empty, so the clause still parses; "O'Brien" becomes 'O''Brien'
        // inside the quotes.
        return s == null ? "" : s.replace("'", "''");
    }

    // rows of the company, by company_name or, when that is empty, by tenant_name
    public static String clause(String cname) {
        String q = esc(cname);
        // The OR lets a row with an empty company_name still belong to the company through its
        // tenant_name.
        return "(company_name='" + q + "' OR (company_name='' AND tenant_name='" + q + "'))";
    }

    // push-eligible = scheduled or error, scoped to the company's rows
    public static String pending(String cname) {
        return "(sync_status='scheduled' OR sync_status='error') AND " + clause(cname);
    }

    /**
     * Matches on tenant_name alone, without the company_name rule that clause() applies.
     */
    public static String voucherTypes(String cname) {
        return "SELECT * FROM voucher_type WHERE (sync_status='scheduled' OR sync_status='error')"
                + " AND tenant_name='" + esc(cname) + "'";
    }

    /**
     * Returns only the ids of pending transaction_def rows.
     */
    public static String vouchers(String cname) {
        return "SELECT id FROM transaction_def WHERE " + pending(cname);
    }
}
