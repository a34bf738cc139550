/*
 * Parses column text into a java.sql.Timestamp, using a configurable pattern and time zone through
 * SetterFactory.timeInMillis.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;

import org.dom4j.QName;

public class TimestampSetter extends BasicFromStringSetter<Timestamp> {

    protected final String format;
    protected final String timezone;

    protected TimestampSetter(int index, QName qName, int sqlType, String format, String timezone) {
        super(index, qName, sqlType);
        this.format = format;
        this.timezone = timezone;
    }

    @Override
    protected Timestamp convert(String value) throws SQLException {
        try {
            // A blank pattern falls back to yyyy-MM-dd HH:mm:ss.SSS. Precision finer than
            // milliseconds is lost, because parsing yields milliseconds. Empty text is not mapped
            // to NULL and fails parsing.
            String sdfformat = format;
            if ((sdfformat == null) || (sdfformat.trim().length() == 0)) {
                sdfformat = "yyyy-MM-dd HH:mm:ss.SSS";
            }
            long millis = SetterFactory.timeInMillis(value, sdfformat, timezone);
            return new Timestamp(millis);
        } catch (ParseException e) {
            SQLException ex = new SQLException("Cannot parse Date: " + value);
            ex.initCause(e);
            throw ex;
        }
    }

}
