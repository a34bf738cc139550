/*
 * Passes column text through unchanged, so empty text binds an empty string, not NULL.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.SQLException;

import org.dom4j.QName;

public class StringSetter extends BasicFromStringSetter<String> {

    public StringSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected String convert(String value) throws SQLException {
        return value;
    }
}
