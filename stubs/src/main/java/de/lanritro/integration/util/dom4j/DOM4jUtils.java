// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.util.dom4j;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public final class DOM4jUtils {

    private DOM4jUtils() {
    }

    /** The child elements of the element. */
    public static List<Element> elements(Element element) {
        return element.elements();
    }

    /** The child elements of the element with that name. */
    public static List<Element> elements(Element element, String name) {
        return element.elements(name);
    }

    /** The nodes the XPath expression selects, relative to the element. */
    public static List<Node> selectNodes(Element element, String xpath) {
        return element.selectNodes(xpath);
    }

    public static Document readDocument(InputStream in) throws DocumentException {
        return SAXReader.createDefault().read(in);
    }

    public static void writeDocument(OutputStream out, Document document) throws IOException {
        XMLWriter writer = new XMLWriter(out);
        writer.write(document);
        writer.flush();
    }
}
