/*
 * Renders masters and vouchers through the XML builders and reads each result back with DOM and
 * XPath. The checks cover the import envelope, escaping of &, < and > in names and addresses, GST
 * fields, and voucher actions. at evaluates an XPath to its string value, so a missing node reads
 * as "", and concat builds one piped string per assertion.
 */
package com.mibevel.desktop.tally.xml.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.common.model.erp.BankTransaction;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.desktop.worker.VoucherIdList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The import requests the builders render from the FreeMarker templates, read back as XML. */
class TallyImportXMLTest {

    /** Tally's "&#4;" prefix is no XML 1.0 character, so it is checked as text and dropped before parsing. */
    static Document parse(String xml) throws Exception {
        // replace removes the prefix together with its following space, so "&#4; Primary" parses
        // as "Primary".
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.replace("&#4; ", "").getBytes(StandardCharsets.UTF_8)));
    }

    static String at(Document d, String path) throws Exception {
        // The string evaluation returns the first matching node in document order.
        return XPathFactory.newInstance().newXPath().evaluate(path, d);
    }

    @Test
    void mastersRenderAsImports() throws Exception {
        Ledger l = new Ledger();
        l.setName("CGST Output 9%");
        l.setParentName("Duties & Taxes");
        // The angle brackets here and the & in names below must come back intact, which needs the
        // builders to escape them.
        l.setAddress("1 <Main> Road");
        l.setTenantName("Acme");
        Document d = parse(TallyLedgerXMLBuilder.build(l));
        assertEquals("Import Data", at(d, "/ENVELOPE/HEADER/TALLYREQUEST"));
        assertEquals("Acme", at(d, "//STATICVARIABLES/SVCURRENTCOMPANY"));
        assertEquals("CGST Output 9%", at(d, "//TALLYMESSAGE/LEDGER/@NAME"));
        assertEquals("Duties & Taxes", at(d, "//LEDGER/PARENT"));
        assertEquals("1 <Main> Road", at(d, "//LEDGER/ADDRESS.LIST/ADDRESS"));
        // Only name, parent, address and tenant are set, yet the output must carry a duty head and
        // a rate of 9, drawn by the builder from these fields.
        assertEquals("Central Tax", at(d, "//LEDGER/GSTDUTYHEAD"));
        assertEquals("9", at(d, "//LEDGER/RATEOFTAXCALCULATION"));

        LedgerGroup g = new LedgerGroup();
        g.setName("North & South");
        g.setTenantName("Acme");
        String gx = TallyLedgerGroupXMLBuilder.build(g);
        // Checked on the raw text, because parse drops the prefix; a group with no parent set gets
        // Primary.
        assertTrue(gx.contains("<PARENT>&#4; Primary</PARENT>"), gx);
        assertEquals("North & South", at(parse(gx), "//TALLYMESSAGE/GROUP/@NAME"));

        StockGroup sg = new StockGroup();
        sg.setName("Dry & Wet");
        sg.setParentName("Grains");
        sg.setTenantName("Acme");
        d = parse(TallyStockGroupXMLBuilder.build(sg));
        assertEquals("Dry & Wet", at(d, "//TALLYMESSAGE/STOCKGROUP/NAME.LIST/NAME"));
        assertEquals("Grains", at(d, "//STOCKGROUP/PARENT"));

        StockUnit u = new StockUnit();
        u.setName("Box & Lid");
        u.setTenantName("Acme");
        assertEquals("Box & Lid", at(parse(TallyUnitXMLBuilder.build(u)), "//TALLYMESSAGE/UNIT/NAME"));

        Godown gd = new Godown();
        gd.setName("Back Store");
        gd.setAddress("Lane 4");
        gd.setState("Kerala");
        gd.setTenantName("Acme");
        d = parse(TallyGodownXMLBuilder.build(gd));
        assertEquals("Back Store", at(d, "//TALLYMESSAGE/GODOWN/@NAME"));
        assertEquals("Lane 4", at(d, "//GODOWN/ADDRESS.LIST/ADDRESS"));
        assertEquals("Kerala", at(d, "//GODOWN/STATENAME"));

        StockItem si = new StockItem();
        si.setName("Rice 5kg");
        si.setParentName("Primary");
        si.setDescription("Rice");
        si.setUnit("Nos");
        si.setSaleRate(50);
        si.setGstPercent(5);
        si.setGstHsn("1006");
        si.setGstApplicableDate("20170701");
        si.setSource("cloud");
        si.setTenantName("Acme");
        String sx = TallyStockXMLBuilder.build(si);
        assertTrue(sx.contains("<PARENT>&#4; Primary</PARENT>") && sx.contains("<STATENAME>&#4; Any</STATENAME>"), sx);
        d = parse(sx);
        assertEquals("Rice 5kg", at(d, "//TALLYMESSAGE/STOCKITEM/@NAME"));
        // The description joins the plain text, a //PN// marker and a JSON object holding the
        // source.
        assertEquals("Rice//PN//{\"src\":\"cloud\"}", at(d, "//STOCKITEM/DESCRIPTION"));
        assertEquals("Nos", at(d, "//STOCKITEM/BASEUNITS"));
        // The price list rate joins the sale rate and the unit, giving "50/Nos".
        assertEquals("50/Nos", at(d, "//STOCKITEM/STANDARDPRICELIST.LIST/RATE"));
        assertEquals("1006", at(d, "//GSTDETAILS.LIST/HSNCODE"));
        // The integrated rate is the full 5, and the central rate is half of it, 2.5.
        assertEquals("5", at(d, "//RATEDETAILS.LIST[GSTRATEDUTYHEAD='Integrated Tax']/GSTRATE"));
        assertEquals("2.5", at(d, "//RATEDETAILS.LIST[GSTRATEDUTYHEAD='Central Tax']/GSTRATE"));

        d = parse(TallyStockXMLBuilder.buildDelete(si));
        // The delete request names the item by its NAME attribute, with ACTION Delete.
        assertEquals("Delete", at(d, "//TALLYMESSAGE/STOCKITEM[@NAME='Rice 5kg']/@ACTION"));
    }

    /**
     * Shared fields for every voucher below, including the remote id used for creates and an
     * allocation ledger.
     */
    static Voucher voucher(String type) {
        Voucher v = new Voucher();
        v.setType(type);
        v.setTenantName("Acme");
        v.setRemoteId("3f1c-77");
        v.setDateTxt("20240105");
        v.setNumber("7");
        v.setNarration("Counter sale");
        Ledger alloc = new Ledger();
        alloc.setName("Sales Account");
        v.setAllocationLedger(alloc);
        return v;
    }

    static VoucherLedgerEntry entry(String name, double amt, BankTransaction bt) {
        VoucherLedgerEntry le = new VoucherLedgerEntry();
        le.setName(name);
        le.setAmt(amt);
        le.setBtrans(bt);
        return le;
    }

    /**
     * The quantity is fixed at 2 and the rate is half the absolute amount, so -80 gives 40; an
     * empty godown name is set on purpose.
     */
    static VoucherStockEntry item(String name, double amt, String flow) {
        VoucherStockEntry vse = new VoucherStockEntry();
        vse.setName(name);
        vse.setUnit("Nos");
        vse.setQty(2);
        vse.setRate(Math.abs(amt) / 2);
        vse.setAmt(amt);
        vse.setNamt(amt);
        vse.setBaseAmt(amt);
        vse.setGname("");
        vse.setGflow(flow);
        return vse;
    }

    @Test
    void vouchersRenderAsImports() throws Exception {
        // a sales invoice altered by its Tally date, type and number
        Voucher v = voucher("Sales");
        v.setLedgerName("Buyer & Sons");
        v.getLentries().add(entry("Buyer & Sons", -100, new BankTransaction()));
        v.getStentries().add(item("Rice 5kg", 100, "out"));
        // The target identifies the existing voucher; its number and master id feed the alter and
        // delete requests.
        VoucherIdList.Entry target = new VoucherIdList.Entry("guid-1", 12, "20240104", "Sales");
        target.number = "7";
        target.masterId = 42;
        // Passing a target makes the request an Alter; the voucher attributes take the target's
        // date and number, while the DATE element keeps the voucher's own date.
        Document d = parse(TallyVoucherXMLBuilder.buildXML(v, target, null, false));
        assertEquals("Vouchers", at(d, "//REQUESTDESC/REPORTNAME"));
        assertEquals("Acme", at(d, "//SVCURRENTCOMPANY"));
        assertEquals("Alter", at(d, "//TALLYMESSAGE/VOUCHER/@ACTION"));
        assertEquals("20240104|Voucher Number|7|Sales|Invoice Voucher View", at(d, "concat(//VOUCHER/@DATE,'|',//VOUCHER/@TAGNAME,'|',"
                + "//VOUCHER/@TAGVALUE,'|',//VOUCHER/@VCHTYPE,'|',//VOUCHER/@OBJVIEW)"));
        assertEquals("20240105", at(d, "//VOUCHER/DATE"));
        assertEquals("42", at(d, "//VOUCHER/MASTERID"));
        assertEquals("Buyer & Sons", at(d, "//VOUCHER/PARTYLEDGERNAME"));
        assertEquals("Counter sale", at(d, "//VOUCHER/NARRATION"));
        // A negative ledger amount of -100 renders as deemed positive Yes.
        assertEquals("Yes|-100", at(d, "concat(//ALLLEDGERENTRIES.LIST/ISDEEMEDPOSITIVE,'|',//ALLLEDGERENTRIES.LIST/AMOUNT)"));
        // An empty BankTransaction produces no bank allocation children.
        assertEquals("0", at(d, "count(//ALLLEDGERENTRIES.LIST/BANKALLOCATIONS.LIST/*)"));
        // The empty godown name renders as Main Location, and the rate 50/Nos comes from 100 over
        // a quantity of 2.
        assertEquals("Rice 5kg|No|50/Nos|100|2 Nos|Main Location", at(d, "concat(//ALLINVENTORYENTRIES.LIST/STOCKITEMNAME,'|',"
                + "//ALLINVENTORYENTRIES.LIST/ISDEEMEDPOSITIVE,'|',//ALLINVENTORYENTRIES.LIST/RATE,'|',//ALLINVENTORYENTRIES.LIST/AMOUNT,'|',"
                + "//ALLINVENTORYENTRIES.LIST/ACTUALQTY,'|',//BATCHALLOCATIONS.LIST/GODOWNNAME)"));
        assertEquals("Sales Account|No|100", at(d, "concat(//ACCOUNTINGALLOCATIONS.LIST/LEDGERNAME,'|',"
                + "//ACCOUNTINGALLOCATIONS.LIST/ISDEEMEDPOSITIVE,'|',//ACCOUNTINGALLOCATIONS.LIST/AMOUNT)"));

        // a cloud-born payment created by its remote id, with a bank allocation
        v = voucher("Payment");
        BankTransaction bt = new BankTransaction();
        bt.setRefNum("CHQ-9");
        bt.setType("Cheque");
        v.getLentries().add(entry("Rent", -250.5, new BankTransaction()));
        v.getLentries().add(entry("HDFC Bank", 250.5, bt));
        // With no target and true, the voucher is created by its remote id and carries no TAGNAME.
        d = parse(TallyVoucherXMLBuilder.buildXML(v, null, null, true));
        assertEquals("Create|3f1c-77|Accounting Voucher View", at(d, "concat(//VOUCHER/@ACTION,'|',//VOUCHER/@REMOTEID,'|',//VOUCHER/@OBJVIEW)"));
        assertEquals("", at(d, "//VOUCHER/@TAGNAME"));
        // The bank allocation carries the cheque reference, type and 250.5 amount, with the
        // voucher's date.
        assertEquals("CHQ-9|Cheque|250.5|20240105", at(d, "concat(//BANKALLOCATIONS.LIST/INSTRUMENTNUMBER,'|',"
                + "//BANKALLOCATIONS.LIST/TRANSACTIONTYPE,'|',//BANKALLOCATIONS.LIST/AMOUNT,'|',//BANKALLOCATIONS.LIST/DATE)"));

        // a stock journal moves items out of one list and into the other
        v = voucher("Stock Journal");
        // The entry with flow in lands under INVENTORYENTRIESOUT as No and 80, while the entry
        // with flow out lands under INVENTORYENTRIESIN as Yes and -80.
        v.getStentries().add(item("Paddy", -80, "in"));
        v.getStentries().add(item("Rice 5kg", -80, "out"));
        d = parse(TallyVoucherXMLBuilder.buildXML(v, null, null, true));
        assertEquals("Consumption Voucher View|No", at(d, "concat(//VOUCHER/@OBJVIEW,'|',//VOUCHER/ISINVOICE)"));
        assertEquals("Paddy|No|80", at(d, "concat(//INVENTORYENTRIESOUT.LIST/STOCKITEMNAME,'|',"
                + "//INVENTORYENTRIESOUT.LIST/ISDEEMEDPOSITIVE,'|',//INVENTORYENTRIESOUT.LIST/AMOUNT)"));
        assertEquals("Rice 5kg|Yes|-80", at(d, "concat(//INVENTORYENTRIESIN.LIST/STOCKITEMNAME,'|',"
                + "//INVENTORYENTRIESIN.LIST/ISDEEMEDPOSITIVE,'|',//INVENTORYENTRIESIN.LIST/AMOUNT)"));

        // Delete takes date, number, type and master id from the target, so it reads Sales
        // although the voucher passed in is a Stock Journal.
        d = parse(TallyVoucherXMLBuilder.buildDeleteXML(v, target));
        assertEquals("Delete|20240104|7|Sales|42", at(d, "concat(//TALLYMESSAGE/VOUCHER/@ACTION,'|',//VOUCHER/@DATE,'|',"
                + "//VOUCHER/@TAGVALUE,'|',//VOUCHER/@VCHTYPE,'|',//VOUCHER/MASTERID)"));
    }
}
