package com.mibevel.desktop.tally.transact;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.desktop.util.TallyIdentity;
import com.mibevel.desktop.util.VoucherTypes;
import com.mibevel.desktop.worker.VoucherIdList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Decides whether a local voucher's recorded Tally identity is still the
 * voucher it claims to be, read live from Tally.
 */
public final class VoucherIdentityGuard {

    public static final int MISMATCH = -4;

    /**
     * The calls that read from Tally and the local mirror: production reads
     * them live, tests substitute their own.
     */
    public interface Gateway {
        /** Every voucher Tally holds on the given day, with the GUIDs and ids it shows. */
        List<VoucherIdList.Entry> day(String tenant, String ymd) throws Exception;

        /**
         * The full Tally guid last mirrored for a remote id, from
         * voucher_guid_map, or null when there is none.
         */
        String mappedGuid(String tenant, String remoteId) throws Exception;
    }

    /**
     * The outcome of verifying one voucher.
     *
     * <p>Three results, not two. {@code ok} means Tally's voucher at that id
     * is exactly this voucher and there is precisely one. {@code gone} means
     * no voucher matches the id and none of that type and number exists at
     * that date either. {@code !ok && !gone} means the voucher could not be
     * confirmed, for the given reason.</p>
     */
    public static final class Verdict {
        public final boolean ok;
        public final boolean gone;
        public final String reason;
        /** Tally's answering voucher when ok, else null. */
        public final VoucherIdList.Entry entry;

        Verdict(boolean ok, boolean gone, String reason, VoucherIdList.Entry entry) {
            this.ok = ok;
            this.gone = gone;
            this.reason = reason;
            this.entry = entry;
        }

        static Verdict ok(VoucherIdList.Entry e) {
            return new Verdict(true, false, "", e);
        }
        static Verdict refuse(String why) {
            return new Verdict(false, false, why, null);
        }
    }

    /** Production wiring; replaced in tests. */
    public static volatile Gateway gateway = tallyGateway();

    private VoucherIdentityGuard() {
    }

    /**
     * True when the local row carries a per-voucher Tally id.
     */
    public static boolean guardsAlter(Voucher v) {
        return TallyIdentity.isTallyId(TallyIdentity.nz(v.getRemoteId()));
    }

    /**
     * Reads one day from Tally and verifies the voucher against it.
     *
     * @throws Exception when Tally cannot be read
     */
    public static Verdict check(Voucher v) throws Exception {
        // An empty result means the date could not be parsed, so no day can be read from Tally.
        String ymd = ymdOf(v);
        String id = TallyIdentity.nz(v.getRemoteId());
        if (id.isEmpty())
            return Verdict.refuse("the voucher has no Tally id");
        if (ymd.isEmpty())
            return Verdict.refuse("the voucher date [" + v.getDateTxt() + "] is not a valid date");
        // The volatile field is read once, so both lookups use the same gateway even if a test
        // swaps it meanwhile.
        Gateway g = gateway;
        String mappedGuid = g.mappedGuid(v.getTenantName(), id);
        return verify(
                g.day(v.getTenantName(), ymd),
                id,
                mappedGuid,
                ymd,
                VoucherTypes.typeNameOf(v),
                v.getNumber());
    }

    /**
     * Pure judgement over already-read data -- the part that needs no Tally.
     *
     * @param day the day's Tally vouchers ({@link VoucherIdList})
     * @param localRemoteId the Tally id the local row is matched by
     * @param localGuid the mirrored Tally guid for that id, may be blank
     * @param ymd the local voucher's date as yyyyMMdd
     * @param localType the local voucher type name
     * @param localNumber the local voucher number
     */
    public static Verdict verify(List<VoucherIdList.Entry> day, String localRemoteId, String localGuid, String ymd, String localType,
            String localNumber) {
        // Both sides are lowercased here because same() expects its second argument already
        // lowercased.
        String rid = low(localRemoteId);
        String guid = low(localGuid);
        String ty = TallyIdentity.nz(localType);
        String num = TallyIdentity.nz(localNumber);
        String what = "[" + ty + " " + num + "] dated [" + ymd + "] with id [" + localRemoteId + "]";

        if (rid.isEmpty())
            return Verdict.refuse("voucher " + what + " has no Tally id");
        if (ty.isEmpty() || num.isEmpty())
            return Verdict.refuse("voucher " + what + " has no voucher type or number to verify against");

        // With no list, nothing matches and the voucher is reported gone.
        if (day == null)
            day = new ArrayList<>();

        // Collect every voucher matching the id or mapped guid, and count the
        // vouchers sharing this date, type and number.
        List<VoucherIdList.Entry> byId = new ArrayList<>();
        int sameNumber = 0;
        for (VoucherIdList.Entry e : day) {
            // An id or guid may appear in either Tally column, so each is tried against both. The
            // mapped guid counts only when one is known.
            if (same(e.guid, rid) || same(e.remoteId, rid)
                    || (!guid.isEmpty() && (same(e.guid, guid) || same(e.remoteId, guid))))
                byId.add(e);
            // Dates must match exactly; type and number match case-insensitively.
            if (ymd.equals(TallyIdentity.nz(e.date)) && ty.equalsIgnoreCase(TallyIdentity.nz(e.type))
                    && num.equalsIgnoreCase(TallyIdentity.nz(e.number)))
                sameNumber++;
        }

        // Gone only when nothing at that date carries this type and number. If something does, it
        // sits under another id, so the voucher is refused rather than treated as deleted.
        if (byId.isEmpty()) {
            if (sameNumber == 0)
                return new Verdict(false, true, "Tally has no voucher " + what, null);
            return Verdict.refuse("Tally's voucher [" + ty + " " + num + "] on [" + ymd
                    + "] has a different id than [" + localRemoteId
                    + "]: TallyPlug's id points to another voucher");
        }
        // Several vouchers answering one id are ambiguous, so none is trusted.
        if (byId.size() > 1)
            return Verdict.refuse("id [" + localRemoteId + "] matches " + byId.size()
                    + " vouchers in Tally");

        VoucherIdList.Entry e = byId.get(0);
        String found = "[" + TallyIdentity.nz(e.type) + " " + TallyIdentity.nz(e.number) + "] dated ["
                + TallyIdentity.nz(e.date) + "]";
        // The voucher found by id must also agree on date, type and number.
        if (ymd.equals(TallyIdentity.nz(e.date)) && ty.equalsIgnoreCase(TallyIdentity.nz(e.type))
                && num.equalsIgnoreCase(TallyIdentity.nz(e.number))) {
            // The match only counts when no other voucher shares its date,
            // type and number.
            if (sameNumber != 1)
                return Verdict.refuse(sameNumber + " vouchers in Tally share type"
                        + " and number " + what.substring(0, what.indexOf(" with id")));
            return Verdict.ok(e);
        }
        return Verdict.refuse("id [" + localRemoteId + "] is Tally voucher " + found
                + ", not the expected " + what);
    }

    /** yyyyMMdd whatever the local date is stored as; "" when it cannot be parsed. */
    public static String ymdOf(Voucher v) {
        String d = TallyIdentity.nz(v.getDateTxt());
        // Eight digits are taken as yyyyMMdd without further checking.
        if (d.matches("\\d{8}"))
            return d;
        // Characters 6-9 are the year, 3-4 the month and 0-1 the day.
        if (d.matches("\\d{2}-\\d{2}-\\d{4}")) // dd-MM-yyyy
            return d.substring(6, 10) + d.substring(3, 5) + d.substring(0, 2);
        // Anything after the first ten characters, such as a time part, is ignored.
        if (d.matches("\\d{4}-\\d{2}-\\d{2}.*")) // yyyy-MM-dd
            return d.substring(0, 4) + d.substring(5, 7) + d.substring(8, 10);
        // Epoch millis are turned into a day in Joda's default time zone, so the result depends on
        // the JVM's zone.
        Long ts = v.getDateStamp();
        if (ts != null && ts > 0)
            return new DateTime(ts.longValue()).toString("yyyyMMdd");
        return "";
    }

    private static boolean same(String a, String b) {
        // An empty value never matches, so blank Tally fields cannot match a blank local id.
        return !b.isEmpty() && low(a).equals(b);
    }

    /** Ids and guids are compared case-insensitively. */
    private static String low(String s) {
        // Locale.ROOT keeps the lowercasing the same whatever the machine's locale.
        return TallyIdentity.nz(s).toLowerCase(Locale.ROOT);
    }

    /** Production: read the day's export from Tally over the shared pipeline. */
    public static Gateway tallyGateway() {
        return new Gateway() {
            @Override
            public List<VoucherIdList.Entry> day(String tenant, String ymd) throws Exception {
                // The same day is both start and end, so the export covers exactly one day.
                String xml = TallyHttpHandler.send(
                        VettedTallyTemplates.render("voucher_id_list", tenant, ymd, ymd),
                        "voucheridentity");
                // send answers "" when blocked or failing. Raising here keeps an unreadable Tally
                // from looking like an empty day, which verify would report as gone.
                if (xml == null || xml.trim().isEmpty())
                    throw new Exception("Tally did not answer the voucher identity export");
                return VoucherIdList.parse(xml, ymd, ymd);
            }

            @Override
            public String mappedGuid(String tenant, String remoteId) throws Exception {
                return VoucherIdentityGuard.mappedGuid(
                        ActiveConnectionFactory.getLongRunningLocalConnection(), tenant, remoteId);
            }
        };
    }

    /**
     * The full Tally guid last mirrored for a remote id, or null.
     */
    public static String mappedGuid(Connection conn, String tenant, String remoteId) throws Exception {
        String cg = CompanyGuids.find(conn, tenant);
        // At most one row comes back; if several match, the highest company_guid wins.
        String sql = "SELECT guid FROM voucher_guid_map WHERE " + CompanyGuids.where(cg, "company_guid", "tenant_name")
                + " AND remote_id=? ORDER BY company_guid DESC LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // bind returns the next free parameter index after the company parameters.
            int i = CompanyGuids.bind(ps, 1, cg, tenant);
            // The key is lowercased, the same way verify compares ids.
            ps.setString(i, low(remoteId));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
