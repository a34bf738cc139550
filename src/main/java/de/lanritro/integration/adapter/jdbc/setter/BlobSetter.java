/*
 * Decodes the column's Base64 text into a new Blob created from the statement's own connection.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;
import org.dom4j.QName;

public class BlobSetter extends Setter<Blob> {

    protected BlobSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected Blob convert(PreparedStatement statement, Element container) throws SQLException {
        Blob blob = statement.getConnection().createBlob();
        if (container != null) {
            // JDBC LOB positions start at 1, so the decoded bytes fill the Blob from its start.
            blob.setBytes(1, Base64.decodeBase64(container.getText()));
            return blob;
        }
        return null;
    }
}
