// Stands in for the maker's commons library, which cannot be had: an indenting XML writer.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An XmlWriter that puts every tag on its own line, indented once per nesting level.
 */
public class IndentingXmlWriter extends XmlWriter {

    private final String indent;

    public IndentingXmlWriter(OutputStream os, String encoding, String indent) throws IOException {
        super(os, encoding);
        this.indent = indent == null ? "" : indent;
    }

    @Override
    protected String lineBreak(int depth) {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < depth; i++) {
            sb.append(indent);
        }
        return sb.toString();
    }
}
