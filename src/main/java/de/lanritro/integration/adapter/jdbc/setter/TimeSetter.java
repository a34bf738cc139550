/*
 * Parses column text into a java.sql.Time, using a configurable pattern and time zone through
 * SetterFactory.timeInMillis.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;

import org.dom4j.QName;

public class TimeSetter extends BasicFromStringSetter<Time> {

    protected final String format;
    protected final String timezone;

    protected TimeSetter(int index, QName qName, int sqlType, String format, String timezone) {
        super(index, qName, sqlType);
        this.format = format;
        this.timezone = timezone;
    }

    @Override
    protected Time convert(String value) throws SQLException {
        // Text is parsed even when empty, so empty text fails with a SQLException instead of
        // binding NULL. A blank pattern falls back to HH:mm:ss.SSS.
        try {
            String sdfformat = format;
            if ((sdfformat == null) || (sdfformat.trim().length() == 0)) {
                sdfformat = "HH:mm:ss.SSS";
            }
            long millis = SetterFactory.timeInMillis(value, sdfformat, timezone);
            return new Time(millis);
        } catch (ParseException e) {
            SQLException ex = new SQLException("Cannot parse Date: " + value);
            ex.initCause(e);
            throw ex;
        }
    }
}
