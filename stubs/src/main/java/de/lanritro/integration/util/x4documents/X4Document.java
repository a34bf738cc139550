// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.util.x4documents;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/** A document handed between the server and an adapter: an XML document, or a text of some MIME type. */
public class X4Document {
    private final Document document;
    private final byte[] content;
    private final String encoding;

    X4Document(Document document, byte[] content, String encoding) {
        this.document = document;
        this.content = content;
        this.encoding = encoding;
    }

    /** The XML document, parsed from the text where it was made from one. */
    public Document getAsDocument() throws DocumentException {
        return document != null ? document : DOM4jUtils.readDocument(new ByteArrayInputStream(content));
    }

    /** The XML document or the text, as the server shows it. */
    @Override
    public String toString() {
        return document != null ? document.asXML() : new String(content, Charset.forName(encoding));
    }
}
