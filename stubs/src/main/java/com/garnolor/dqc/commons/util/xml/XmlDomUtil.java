// Stands in for the maker's commons library, which cannot be had: DOM helpers.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML into a DOM and walks it.
 */
public class XmlDomUtil {

    /**
     * Parses the stream, which is left open, and returns the document's root element. An external
     * DTD named by a DOCTYPE is not loaded.
     */
    public static Element createRootElementFromStream(InputStream is) throws SAXException, IOException {
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setIgnoringComments(true);
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No usable XML parser", e);
        }
        return builder.parse(is).getDocumentElement();
    }

    /**
     * The direct child elements with the given tag name, in document order.
     */
    public static List<Element> getChildElementsByTagName(Element parent, String tagName) {
        List<Element> kids = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tagName)) {
                kids.add((Element) n);
            }
        }
        return kids;
    }

    /**
     * The attribute's value, or null when the element lacks the attribute.
     */
    public static String getAttributeValue(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
