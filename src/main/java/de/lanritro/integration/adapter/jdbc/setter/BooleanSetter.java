/*
 * Maps column text to a Boolean.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.SQLException;

import org.dom4j.QName;

public class BooleanSetter extends BasicFromStringSetter<Boolean> {

    public BooleanSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected Boolean convert(String value) throws SQLException {
        // Only "true" in any letter case gives true; "1", "yes", empty or null text give false, so
        // a present element never yields NULL.
        return Boolean.valueOf(value);
    }
}
