/*
 * Moves the single child element of a column's element into a new document and serializes it into
 * an SQLXML created from the statement's connection, for SQLXML columns.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSetter extends Setter<SQLXML> {

    private static Logger LOGGER = LoggerFactory.getLogger(XmlSetter.class);

    protected XmlSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected SQLXML convert(PreparedStatement statement, Element container) throws SQLException {
        // Exactly one child element is required because it becomes the document root; zero or two
        // children raise SQLException.
        int count = container.elements().size();
        if (count != 1) {
            throw new SQLException("The value for column " + getName() + " does not contain exactly one child element (found " + count + ").");
        }
        Document doc = DocumentHelper.createDocument();
        // detach removes each node from the row, so the loop walks a snapshot instead of the list
        // it is shrinking. As a side effect, the input row is changed.
        ArrayList<Node> nodes = new ArrayList<>(container.elements());
        LOGGER.debug("Found " + nodes.size() + " nodes to copy.");
        for (Node node : nodes) {
            node.detach();
            doc.add(node);
        }

        SQLXML xml = statement.getConnection().createSQLXML();
        OutputStream os = null;
        try {
            // The document is written through the binary stream, which is closed in finally; a
            // failure to close is also wrapped in SQLException.
            os = xml.setBinaryStream();
            DOM4jUtils.writeDocument(os, doc);
        } catch (UnsupportedEncodingException e) {
            throw new SQLException("Problems while copying the xml into SQLXML.", e);
        } catch (IOException e) {
            throw new SQLException("Problems while copying the xml into SQLXML.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    throw new SQLException("Problems while closing stream to write SQLXML.", e);
                }
            }
        }

        return xml;
    }
}
