/*
 * Copies the column's text into a new NClob created from the statement's connection, for
 * national-character large-object columns.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.QName;

public class NClobSetter extends Setter<NClob> {


    protected NClobSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected NClob convert(PreparedStatement statement, Element container) throws SQLException {
        NClob nclob = statement.getConnection().createNClob();
        if (container != null) {
            // JDBC LOB positions start at 1, so the text is written from the first character.
            nclob.setString(1, container.getText());
            return nclob;
        }
        return null;
    }
}
