package com.mibevel.desktop.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps currency names, symbols and <b>ISO 4217 codes</b> to ISO codes.
 *
 * <p>Precedence:</p>
 * <ol>
 *   <li>the cached <b>currency master</b> ({@link CurrencyMaster});</li>
 *   <li>a name or symbol built into this class;</li>
 *   <li>an explicit 3-letter <b>ISO code</b>, honoured as-is;</li>
 *   <li>anything else resolves to an <b>empty string</b>.</li>
 * </ol>
 */
public final class CurrencyCodes {

    /** Default currency (Indian Rupee). */
    public static final String DEFAULT = "INR";

    /** lower-cased code / name / symbol → ISO code. */
    private static final Map<String, String> BY_NAME = new HashMap<>();
    /** ISO code → built-in display name, in insertion order. */
    private static final Map<String, String> BUILT_IN_NAMES = new LinkedHashMap<>();

    /**
     * The first name becomes the display name. The code and every name are keyed lower-cased, and
     * a later add reusing a key overwrites the earlier mapping.
     */
    private static void add(String iso, String... names) {
        if (names.length > 0) {
            BUILT_IN_NAMES.put(iso, names[0]);
        }
        BY_NAME.put(iso.toLowerCase(Locale.ROOT), iso);
        for (String n : names) {
            BY_NAME.put(n.toLowerCase(Locale.ROOT), iso);
        }
    }

    static {
        // ── Default ──────────────────────────────────────────────────────────
        add("INR", "Indian Rupee", "Rupee", "Rupees", "Rs", "Rs.", "₹");
        // ── GCC ──────────────────────────────────────────────────────────────
        add("SAR", "Saudi Arabian Riyal", "Saudi Riyal", "Saudi Riyals", "Riyal", "SR", "﷼");
        // Generic words and symbols map to a single code here. "Riyal" and "SR" give SAR, "Dollar"
        // and "$" give USD, and "Pound" gives GBP.
        add("AED", "UAE Dirham", "United Arab Emirates Dirham", "Dirham", "Emirati Dirham");
        add("QAR", "Qatari Riyal", "Qatar Riyal");
        add("OMR", "Omani Rial", "Omani Riyal", "Rial Omani");
        add("KWD", "Kuwaiti Dinar", "Kuwait Dinar");
        add("BHD", "Bahraini Dinar", "Bahrain Dinar");
        // ── Major world currencies ───────────────────────────────────────────
        add("USD", "US Dollar", "United States Dollar", "US Dollars", "Dollar", "$");
        add("EUR", "Euro", "Euros", "€");
        add("GBP", "British Pound", "Pound Sterling", "British Pound Sterling", "Pound", "£");
        add("JPY", "Japanese Yen", "Yen", "¥");
        add("CNY", "Chinese Yuan", "Yuan", "Renminbi");
        add("AUD", "Australian Dollar");
        add("CAD", "Canadian Dollar");
        add("SGD", "Singapore Dollar");
        add("HKD", "Hong Kong Dollar");
        add("NZD", "New Zealand Dollar");
        add("CHF", "Swiss Franc");
        add("ZAR", "South African Rand", "Rand");
        // ── Other common currencies ──────────────────────────────────────────
        add("EGP", "Egyptian Pound");
        add("JOD", "Jordanian Dinar");
        add("PKR", "Pakistani Rupee", "Pakistan Rupee");
        add("LKR", "Sri Lankan Rupee", "Sri Lanka Rupee");
        add("NPR", "Nepalese Rupee", "Nepali Rupee");
        add("BDT", "Bangladeshi Taka", "Taka");
        add("MYR", "Malaysian Ringgit", "Ringgit");
        add("IDR", "Indonesian Rupiah", "Rupiah");
        add("THB", "Thai Baht", "Baht");
        add("PHP", "Philippine Peso");
        add("KES", "Kenyan Shilling");
        add("NGN", "Nigerian Naira", "Naira");
        add("TRY", "Turkish Lira");
        add("RUB", "Russian Ruble");
        add("BRL", "Brazilian Real");
        add("MXN", "Mexican Peso");
        add("KRW", "South Korean Won", "Won");
    }

    private CurrencyCodes() { }

    /** True when the value is a 3-letter code (A–Z, case-insensitive). */
    public static boolean isIso(String s) {
        // The value is trimmed before matching, so " usd " counts. This checks shape only: "XYZ"
        // passes although no table knows it.
        return s != null && s.trim().matches("[A-Za-z]{3}");
    }

    /**
     * Resolves a value (a known name, symbol or ISO code — any case) to its
     * ISO 4217 code, or an empty string when it is unknown.
     *
     * <p>The cached currency master is consulted first, then the built-in table,
     * then any explicitly typed 3-letter code is passed through.</p>
     */
    public static String toIso(String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return "";
        }

        // 1. Cached currency master
        String cached = CurrencyMaster.lookup(t);
        // The master wins over the built-in table. A master row named "Dollar" would change what
        // that word resolves to.
        if (cached != null) {
            return cached;
        }

        // 2. Built-in names/symbols
        String hit = BY_NAME.get(t.toLowerCase(Locale.ROOT));
        if (hit != null) {
            return hit;
        }

        // 3. Explicit 3-letter code — honoured as-is
        if (isIso(t)) {
            // Well-formed but unknown codes pass through upper-cased, so "xyz" gives "XYZ".
            return t.toUpperCase(Locale.ROOT);
        }

        // 4. Unknown
        return "";
    }

    /** Alias of {@link #toIso(String)}: an empty result means the value is unknown. */
    public static String resolve(String raw) {
        return toIso(raw);
    }

    /**
     * Display name for an ISO code: the cached master first, then the built-in
     * table; {@code null} when the code is unknown to both.
     */
    public static String nameOf(String iso) {
        CurrencyMaster.Row r = CurrencyMaster.get(iso);
        // A master row with an empty name falls through to the built-in name. A null iso looks up
        // the key "" and yields null.
        if (r != null && !r.name.isEmpty()) {
            return r.name;
        }
        return BUILT_IN_NAMES.get(iso == null ? "" : iso.trim().toUpperCase(Locale.ROOT));
    }

    /** Built-in codes, in insertion order (default first). */
    public static Set<String> builtInCodes() {
        // A read-only view of the built-in table, which is filled only during class
        // initialisation.
        return Collections.unmodifiableSet(BUILT_IN_NAMES.keySet());
    }

    /**
     * Like {@link #toIso(String)}, but a blank or unknown value falls back to
     * {@link #DEFAULT}.
     */
    public static String orDefault(String raw) {
        String iso = toIso(raw);
        // For example, null, "" and "abcd" give "INR", while "$" gives "USD".
        return iso.isEmpty() ? DEFAULT : iso;
    }
}
