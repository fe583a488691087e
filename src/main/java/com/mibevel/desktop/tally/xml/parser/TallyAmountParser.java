package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.common.util.NumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a Tally amount/balance string. Handles both plain numerics
 * (<code>300.00</code>, <code>-12.5</code>) and the multi-currency
 * tagged form, e.g.:
 * <pre>
 *   RM6.00 =14.28/GBP
 * </pre>
 *
 * For a tagged amount, the voucher-currency figure is on the LEFT of '='
 * and the ledger's base-currency figure on the RIGHT. The base figure is
 * used as the balance; the foreign figure and symbol are kept alongside.
 *
 * Only when a '=' is present is the string treated as a currency-tagged
 * amount.
 */
public final class TallyAmountParser
{
    /** Result of parsing one Tally amount string. */
    public static final class Result
    {
        /** Amount in the ledger's base currency. */
        public double base;
        /** Amount in the foreign (voucher) currency. */
        public double foreignAmount;
        /** True when the string carried a currency tag (multi-currency). */
        public boolean foreign;
        /** Raw voucher-currency symbol as Tally wrote it (e.g. "RM", "SGD"). */
        public String symbol = "";
        /** Base currency symbol Tally wrote; may be empty. */
        public String baseSymbol = "";
        /** Exchange rate (base units per 1 foreign unit), if known. */
        public double rate;
        /** Unit after the '/' on the right, e.g. "GBP". */
        public String unit = "";
        /** True if parsing succeeded (plain or tagged). */
        public boolean ok;

        /** The figure to send: the base-currency amount. */
        public double sendAmount() { return base; }

        /** True when this amount is genuinely foreign-currency. */
        public boolean useForeign()
        {
            // A tagged amount whose symbol maps to an empty ISO code is not treated as foreign,
            // even though it parsed.
            return ok && foreign && !isoCode().isEmpty();
        }

        /** ISO code for the foreign currency, inferred from the symbol. */
        public String isoCode()
        {
            return foreign ? CurrencyCodes.toIso(symbol) : "";
        }
    }

    // Plain numeric: optional sign, then a number, nothing else.
    private static final Pattern PLAIN =
            Pattern.compile("^\\s*([-+])?\\s*(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*$");

    // Left of '=': optional leading '-', a symbol that does not start with
    // a digit, whitespace, '.' or '-', then the foreign amount. An optional
    // "@ <sym> <rate> / <unit>" tail carries the rate.
    private static final Pattern LEFT = Pattern.compile(
            "^\\s*(-)?\\s*([^\\d\\s.\\-][^\\d]*?)\\s*"
          + "(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*"
          + "(?:@\\s*([^\\d]*?)\\s*(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*/\\s*(\\S+))?\\s*$");

    // Right of '=': optional leading '-', base symbol, optional inner '-',
    // amount, optional "/ UNIT".
    private static final Pattern RIGHT = Pattern.compile(
            "^\\s*(-)?\\s*([^\\d\\-]*?)\\s*(-)?\\s*"
          + "(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*(?:/\\s*(.+?))?\\s*$");

    private TallyAmountParser() {}

    /** Convenience: parse and return the base-currency balance. */
    public static double balanceOf(String raw)
    {
        Result r = parse(raw);
        // Only an unparsable string reaches this fallback. Blank input parses as ok with base 0.
        if (r.ok) return r.base;
        // Fall back to extracting a number from the raw text.
        return NumberUtils.getNumericFromStr(raw);
    }

    public static Result parse(String raw)
    {
        Result r = new Result();
        if (raw == null || raw.trim().isEmpty())
        {
            // Null or blank input counts as a successful parse of zero, so callers get 0 rather
            // than a failure.
            r.ok = true;
            return r;
        }

        // Thousands separators are dropped so "1,234.50" matches. The non-breaking space becomes a
        // plain space because the patterns' \s does not match it.
        String s = raw.replace(",", "").replace('\u00a0', ' ');

        // Plain numeric amounts.
        Matcher pm = PLAIN.matcher(s);
        if (pm.matches())
        {
            double v = Double.parseDouble(pm.group(2));
            // Only a leading "-" negates. "+" or no sign leaves the value positive.
            r.base = "-".equals(pm.group(1)) ? -v : v;
            r.ok = true;
            return r;
        }

        int eq = s.lastIndexOf('=');
        // Returns with ok still false.
        if (eq < 0) return r; // not a tagged form and not a plain number

        // The left side ends at the first '=' and the right side starts after the last '=', so any
        // text between repeated '=' signs is ignored.
        int firstEq = s.indexOf('=');
        Matcher lm = LEFT.matcher(s.substring(0, firstEq));
        Matcher rm = RIGHT.matcher(s.substring(eq + 1));
        if (!lm.matches() || !rm.matches()) return r;

        try
        {
            // A '-' before either side, or just before the right-hand figure, makes both figures
            // negative. For example, "RM6.00 =-14.28/GBP" gives foreignAmount -6.0 and base
            // -14.28.
            boolean neg = lm.group(1) != null
                    || rm.group(1) != null
                    || rm.group(3) != null;

            double f = Double.parseDouble(lm.group(3));
            double b = Double.parseDouble(rm.group(4));

            r.symbol = lm.group(2).trim();
            r.baseSymbol = rm.group(2).trim();
            r.unit = rm.group(5) == null ? "" : rm.group(5).trim();

            // Rate: prefer the explicit "@ CCY rate / UNIT" on the left;
            // otherwise derive from the two sides (base per foreign unit).
            if (lm.group(5) != null)
            {
                r.rate = Double.parseDouble(lm.group(5));
                // The symbol from the '@' tail fills the base symbol only when the right side
                // wrote none.
                if (r.baseSymbol.isEmpty()) r.baseSymbol = lm.group(4).trim();
            }
            else if (f != 0)
            {
                // The rate is taken from unsigned figures, so it stays positive. "RM6.00
                // =14.28/GBP" gives 14.28 / 6 = 2.38. A zero foreign figure leaves the rate at 0.
                r.rate = b / f;
            }

            r.foreignAmount = neg ? -f : f;
            r.base = neg ? -b : b;
            r.foreign = true;
            r.ok = true;
        }
        catch (Exception e)
        {
            // Any failure discards the partly filled fields and returns a fresh result with ok
            // false.
            return new Result();
        }
        return r;
    }
}
