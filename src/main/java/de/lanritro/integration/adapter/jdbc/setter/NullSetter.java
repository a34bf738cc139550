/*
 * Binds SQL NULL whatever the element holds, because its conversion discards the text and returns
 * null.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.SQLException;

import org.dom4j.QName;

public class NullSetter extends BasicFromStringSetter<Object> {

    public NullSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected Object convert(String value) throws SQLException {
        return null;
    }

}
