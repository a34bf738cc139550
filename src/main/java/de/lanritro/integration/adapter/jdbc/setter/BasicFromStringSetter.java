/*
 * Turns the text of a row's column element into a typed value: it reads the element text, logs it
 * at debug level, and hands it to the subclass's string conversion.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import de.lanritro.integration.adapter.jdbc.DB;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.QName;

abstract public class BasicFromStringSetter<T> extends Setter<T> {

    protected BasicFromStringSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected T convert(PreparedStatement statement, Element container) throws SQLException {
        String value = null;
        if (container != null) {
            value = container.getText();
        }
        if (DB.LOGGER.isDebugEnabled()) {
            int length;
            if (value != null) {
                length = value.length();
            } else {
                length = -1;
            }
            DB.LOGGER.debug(String.format(" - setting index %1$3d | length of string is %2$8d | string value is %3$s",
                    index, length, value));
        }
        return convert(value);
    }

    abstract protected T convert(String value) throws SQLException;
}
