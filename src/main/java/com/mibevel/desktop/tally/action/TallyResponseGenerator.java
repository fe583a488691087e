package com.mibevel.desktop.tally.action;

import com.mibevel.common.model.erp.response.TallyResponse;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps Tally outcomes to TallyResponse codes: 1 created or deleted, 2 altered or combined, 3
 * already present or unchanged; negative codes are failures (-1 unreadable, empty or errors, -2
 * XML build, -3 connect, -4 line errors, -5 exceptions, -6 nothing changed).
 */
public class TallyResponseGenerator {

    private static Log LOGGER = LogFactory.getLog(TallyResponseGenerator.class);

    public static TallyResponse whileBuildingXML(Exception e) {
        TallyResponse tallyResponse = new TallyResponse();
        tallyResponse.setCode(-2);
        tallyResponse.setMsg("Error building XML [" + e.getMessage() + "]");
        return tallyResponse;
    }

    public static TallyResponse tallyConnect(Exception e) {
        TallyResponse tallyResponse = new TallyResponse();
        tallyResponse.setCode(-3);
        tallyResponse.setMsg("Error tally connect [" + e.getMessage() + "]");
        return tallyResponse;
    }

    // ---------------------------------------------------------------------
    // Status counters of a Tally import reply, e.g.
    //
    //   <IMPORTRESULT>
    //     <CREATED>1</CREATED>  <ALTERED>0</ALTERED>  <DELETED>0</DELETED>
    //     <COMBINED>0</COMBINED>   <IGNORED>0</IGNORED>
    //     <ERRORS>0</ERRORS>       <EXCEPTIONS>0</EXCEPTIONS>
    //   </IMPORTRESULT>
    //
    // Each counter is looked up under the envelope prefix, then nested under
    // IMPORTRESULT, and then as a bare descendant anywhere in the document.
    // ---------------------------------------------------------------------

    /**
     * Read an integer counter out of the STATUS response. Returns 0 when the
     * counter is missing or not a number.
     */
    private static int count(XPath xpath, Document doc, String tag) {
        try {
            // The first path that finds a node wins. The bare "//" lookup takes the first element
            // of that name anywhere in the reply.
            Node n = (Node) xpath.compile("/ENVELOPE/BODY/DATA/" + tag)
                    .evaluate(doc, XPathConstants.NODE);
            if (n == null) {
                n = (Node) xpath.compile("/ENVELOPE/BODY/DATA/IMPORTRESULT/" + tag)
                        .evaluate(doc, XPathConstants.NODE);
            }
            if (n == null) {
                n = (Node) xpath.compile("//" + tag)
                        .evaluate(doc, XPathConstants.NODE);
            }
            if (n == null) {
                return 0;
            }
            // A value that is not a plain integer, such as "1.0", throws here and is read as 0 by
            // the catch.
            return Integer.parseInt(n.getTextContent().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Collect the non-blank text of all <LINEERROR> elements in the response,
     * joined with "; ".
     */
    private static String lineErrors(XPath xpath, Document doc) {
        StringBuilder sb = new StringBuilder();
        try {
            NodeList nodes = (NodeList) xpath.compile("//LINEERROR")
                    .evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                final String t = nodes.item(i).getTextContent().trim();
                // Blank entries are skipped, so the "; " separator never appears doubled or at the
                // ends.
                if (!t.equals("")) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(t);
                }
            }
        } catch (Exception e) {
            // diagnostics are best effort - never let them disturb the result
        }
        return sb.toString();
    }

    /**
     * Classify a Tally import response from its IMPORTRESULT counters,
     * distinguishing created / altered / deleted / combined (objects Tally
     * actually changed) from ignored (left untouched) and from line-level
     * errors. An import in which Tally created nothing is not reported as a
     * fresh create.
     *
     * @param entity       caption of the object being pushed, for messages
     * @param responseXML  raw status response from Tally
     * @return the interpreted result
     */
    public static TallyResponse fromStatus(String entity, String responseXML) {
        TallyResponse response = new TallyResponse();
        // A null or whitespace-only reply is never parsed and becomes code -1.
        if (responseXML != null && !responseXML.trim().equals("")) {
            Document doc = null;
            try {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Any DOCTYPE makes the parse fail. Such a reply lands in the catch below as code
                // -1.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(IOUtils.toInputStream(responseXML, "UTF-8"));
            } catch (Exception e) {
                String text = responseXML.trim();
                // Caps the echoed reply at 300 characters so the message stays bounded.
                if (text.length() > 300) {
                    text = text.substring(0, 300);
                }
                response.setCode(-1);
                response.setMsg("Tally reply could not be read: " + text);
                LOGGER.error("Tally response interpretation error", e);
                return response;
            }

            final XPath xpath = XPathFactory.newInstance().newXPath();
            final int created = count(xpath, doc, "CREATED");
            final int altered = count(xpath, doc, "ALTERED");
            final int deleted = count(xpath, doc, "DELETED");
            final int ignored = count(xpath, doc, "IGNORED");
            final int combined = count(xpath, doc, "COMBINED");
            final int errors = count(xpath, doc, "ERRORS");
            final int exceptions = count(xpath, doc, "EXCEPTIONS");
            final String lineErrors = lineErrors(xpath, doc);

            // Order matters. Any change counter wins over line errors, so a partial import with
            // created 1 and one line error still reports success. "already exists" is tested
            // before other line errors so it becomes 3, not -4.
            if (created > 0) {
                response.setCode(1);
                response.setMsg("[" + entity + "] update - Success");
            } else if (altered > 0 || combined > 0) {
                response.setCode(2);
                response.setMsg("[" + entity + "] update - Success");
            } else if (deleted > 0) {
                response.setCode(1);
                response.setMsg("[" + entity + "] delete - Success");
            } else if (lineErrors.contains("already exists")) {
                response.setCode(3);
                response.setMsg("[" + entity + "] already exists. Alteration is not allowed");
            } else if (!lineErrors.equals("")) {
                response.setCode(-4);
                response.setMsg(lineErrors);
            } else if (exceptions > 0) {
                response.setCode(-5);
                response.setMsg("Tally raised " + exceptions + " exception(s) while importing the " + entity);
            } else if (errors > 0) {
                response.setCode(-1);
                response.setMsg("Tally reported " + errors + " error(s) while importing the " + entity);
            } else if (ignored > 0) {
                response.setCode(3);
                response.setMsg("[" + entity + "] unchanged in Tally");
            } else {
                // Reached when every counter is 0, missing or unparseable, since count() returns 0
                // for all three.
                response.setCode(-6);
                response.setMsg("Tally did not create or alter the " + entity
                        + " (created " + created + ", altered " + altered + ")");
            }
        } else {
            response.setCode(-1);
            response.setMsg("No response from Tally");
        }
        return response;
    }

}
