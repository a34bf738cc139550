/*
 * Copies the column's text into a new Clob created from the statement's connection.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.QName;

public class ClobSetter extends Setter<Clob> {

    protected ClobSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected Clob convert(PreparedStatement statement, Element container) throws SQLException {
        Clob clob = statement.getConnection().createClob();
        if (container != null) {
            // Position 1 is the first character, since JDBC LOB positions start at 1, so the text
            // fills the Clob from its start.
            clob.setString(1, container.getText());
            return clob;
        }
        return null;
    }
}
