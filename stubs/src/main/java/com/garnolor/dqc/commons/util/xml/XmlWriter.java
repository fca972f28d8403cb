// Stands in for the maker's commons library, which cannot be had: a streaming XML writer.
package com.garnolor.dqc.commons.util.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Writes an XML document tag by tag, starting with an XML declaration naming the encoding.
 * Attribute values are escaped, line breaks and tabs included, so they read back unchanged.
 */
public class XmlWriter {

    private final Writer out;
    private final Deque<String> openTags = new ArrayDeque<String>();
    private boolean afterStartTag;

    public XmlWriter(OutputStream os, String encoding) throws IOException {
        out = new BufferedWriter(new OutputStreamWriter(os, encoding));
        out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
    }

    /**
     * Opens an element; attrs may be null. Attributes are written in the map's order.
     */
    public void startTag(String name, Map<String, String> attrs) throws IOException {
        out.write(lineBreak(openTags.size()));
        writeTag(name, attrs, ">");
        openTags.push(name);
        afterStartTag = true;
    }

    /**
     * Writes an element without content; attrs may be null.
     */
    public void emptyTag(String name, Map<String, String> attrs) throws IOException {
        out.write(lineBreak(openTags.size()));
        writeTag(name, attrs, "/>");
        afterStartTag = false;
    }

    /**
     * Closes the innermost open element, which must have the given name.
     */
    public void endTag(String name) throws IOException {
        if (!name.equals(openTags.peek())) {
            throw new IllegalStateException("Closing <" + name + ">, but the open element is <" + openTags.peek() + ">");
        }
        openTags.pop();
        if (!afterStartTag) {
            out.write(lineBreak(openTags.size()));
        }
        out.write("</" + name + ">");
        afterStartTag = false;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flushes and closes the underlying stream.
     */
    public void close() throws IOException {
        out.close();
    }

    /**
     * What goes before a tag at the given nesting depth (0 for the root), except before an end
     * tag that directly follows its start tag. Nothing here.
     */
    protected String lineBreak(int depth) {
        return "";
    }

    private void writeTag(String name, Map<String, String> attrs, String end) throws IOException {
        out.write("<");
        out.write(name);
        if (attrs != null) {
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                out.write(" " + a.getKey() + "=\"" + escape(a.getValue()) + "\"");
            }
        }
        out.write(end);
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\t':
                case '\n':
                case '\r':
                    sb.append("&#").append((int) c).append(';');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
