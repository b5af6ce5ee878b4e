/*
 * Converts between XML text and flat lists of strings with the kXML DOM, using windows-1250 for
 * both writing and reading. xmlToString builds one root whose children pair names with text values
 * and serializes it. The two stringToXmlToVector methods parse a string and collect text found
 * under elements with a given name. The recursive finders share the lastName and currentName
 * counters.
 */
package com.ericsson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class XmlProcess {

    private Document document;

    /**
     * Number of matches findNextName has already returned; the next call returns match lastName +
     * 1.
     */
    private int lastName = 0;

    /**
     * Counts matches seen in the current scan and goes back to 0 once a new match is returned.
     */
    private int currentName = 0;

    /**
     * Preorder search that returns the next element named searchString on each call from the same
     * root, rescanning from the start every time. With two matches: call 1 counts match 1, 1 > 0,
     * sets lastName to 1 and returns it; call 2 counts match 1 as 1, not above 1, reaches match 2,
     * 2 > 1, returns it; call 3 finds no count above 2 and returns null.
     */
    private Element findNextName(Element thisElement, String searchString) {

        Element nextElement = null;

        if (thisElement != null) {
            if (thisElement.getName().equals(searchString)) {
                currentName++;
                if (currentName > lastName) {
                    lastName = currentName;
                    currentName = 0;
                    return thisElement;
                }
            }

            // Children of a match already returned are still searched, so nested elements with the
            // same name are counted too.
            for (int name = 0; name < thisElement.getChildCount(); name++) {
                if (thisElement.getType(name) == Node.ELEMENT) {
                    nextElement = findNextName((Element) thisElement.getChild(name),
                            searchString);
                    if (nextElement != null) {
                        return nextElement;
                    }
                }
            }
            return null;
        } else {
            return null;
        }

    }

    /**
     * Returns the first text child of an element named searchString, checking thisElement itself
     * and then its descendants in child order; an element child is searched before any text that
     * follows it.
     */
    private String findNextValue(Element thisElement, String searchString) {

        String nextString = null;

        if (thisElement != null) {
            for (int name = 0; name < thisElement.getChildCount(); name++) {
                if (thisElement.getType(name) == Node.ELEMENT) {

                    nextString = findNextValue((Element) thisElement.getChild(name),
                            searchString);
                    if (nextString != null) {
                        return nextString;
                    }

                } else if (thisElement.getType(name) == Node.TEXT) {

                    if (thisElement.getName().equals(searchString)) {
                        return thisElement.getText(name);
                    }

                }
            }
            return null;
        } else {
            return null;
        }

    }

    /**
     * Names and values pair by position: names [a, b] and values [1, 2] under root r give
     * <r><a>1</a><b>2</b></r>. Fewer values than names makes nextElement throw, and extra values
     * are ignored.
     */
    public String xmlToString(String rootElS, Vector namesElSV, Vector valuesElSV) {

        document = new Document();
        document.setEncoding("windows-1250");

        Element rootEl = document.createElement("", rootElS);

        Enumeration vEnumEl = namesElSV.elements();
        Enumeration vEnumText = valuesElSV.elements();

        while (vEnumEl.hasMoreElements()) {

            Element childElement = document.createElement("", vEnumEl.nextElement().toString());
            childElement.addChild(Node.TEXT, vEnumText.nextElement().toString());
            rootEl.addChild(Node.ELEMENT, childElement);

        }

        document.addChild(Node.ELEMENT, rootEl);

        ByteArrayOutputStream os = null;
        KXmlSerializer xs = null;

        os = new ByteArrayOutputStream();
        xs = new KXmlSerializer();
        String result = null;
        // Serializing and decoding use the same encoding; any failure is rethrown unchecked,
        // carrying only the exception's text.
        try {
            xs.setOutput(os, "windows-1250");
            document.write(xs);
            xs.flush();
            result = new String(os.toByteArray(), "windows-1250");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }

        // Decodes the bytes with windows-1250, the encoding they were written in.
        return result;

    }

    public Vector stringToXmlToVector(String xmlS, String elS, String itemS) {

        Element findEl = null;
        String foundS = null;
        XmlProcess helper = null;
        Vector returnSv = new Vector();

        document = new Document();
        document.setEncoding("windows-1250");

        // The string is encoded as windows-1250, the same encoding the parser reads.
        ByteArrayInputStream is = null;
        KXmlParser xs = new KXmlParser();

        try {
            is = new ByteArrayInputStream(xmlS.getBytes("windows-1250"));
            xs.setInput(is, "windows-1250");
            document.parse(xs);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }

        findEl = null;
        foundS = null;
        // A fresh helper starts with both counters at 0, so the loop begins at the first match
        // whatever earlier calls left behind.
        helper = new XmlProcess();
        findEl = helper.findNextName(document.getRootElement(), elS);
        while (findEl != null) {

            foundS = helper.findNextValue(findEl, itemS);
            // The value is null when a match has no itemS text, so the vector holds exactly one
            // entry per matching element.
            returnSv.addElement(foundS);

            findEl = null;
            findEl = helper.findNextName(document.getRootElement(), elS);
        }

        lastName = 0;
        currentName = 0;

        return returnSv;
    }

    /**
     * Looks only two levels down: direct root children named elS, then their direct children whose
     * names start with itemS. For <r><e><p1>x</p1><p2/><q>y</q></e></r> with elS e and itemS p,
     * the result is [x, null].
     */
    public Vector stringToXmlToVectorByPrefix(String xmlS, String elS, String itemS) {

        Vector returnSv = new Vector();

        document = new Document();
        document.setEncoding("windows-1250");

        ByteArrayInputStream is = null;
        KXmlParser xs = new KXmlParser();

        try {
            is = new ByteArrayInputStream(xmlS.getBytes("windows-1250"));
            xs.setInput(is, "windows-1250");
            document.parse(xs);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }

        Element rootEl = document.getRootElement();

        Element lev2El = null;
        Element lev3El = null;

        for (int i = 0; i < rootEl.getChildCount(); i++) {
            if (rootEl.getType(i) == Node.ELEMENT) {
                lev2El = (Element) rootEl.getChild(i);
                if (lev2El.getName().equals(elS)) {
                    for (int j = 0; j < lev2El.getChildCount(); j++) {
                        if (lev2El.getType(j) == Node.ELEMENT) {
                            lev3El = (Element) lev2El.getChild(j);
                            if (lev3El.getName().startsWith(itemS)) {
                                // An element without children adds null instead of reading child
                                // 0.
                                returnSv.addElement(lev3El.getChildCount() > 0 ? lev3El.getText(0) : null);
                            }

                        }
                    }
                }
            }
        }
        return returnSv;
    }

}
