// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;

import org.dom4j.Document;

public final class X4DocumentFactory {

    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(Document document) {
        return new X4Document(document, null, null);
    }

    /** A document of the given MIME type holding the text in the given encoding. */
    public static X4Document createX4Document(String text, String encoding, String mimeType) {
        return new X4Document(null, text.getBytes(Charset.forName(encoding)), encoding);
    }
}
