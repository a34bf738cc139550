/*
 * Parses column text into a java.sql.Date, using a configurable pattern and time zone through
 * SetterFactory.timeInMillis.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import com.google.common.base.Strings;

import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;

import org.dom4j.QName;

public class DateSetter extends BasicFromStringSetter<Date> {

    /**
     * Pattern and zone ID as passed by the factory; either may be null or blank.
     */
    protected final String format;
    protected final String timezone;

    protected DateSetter(int index, QName qName, int sqlType, String format, String timezone) {
        super(index, qName, sqlType);
        this.format = format;
        this.timezone = timezone;
    }

    @Override
    protected Date convert(String value) throws SQLException {
        // Null or empty text binds SQL NULL, and a blank pattern falls back to yyyy-MM-dd. A parse
        // failure is rethrown as SQLException, with the ParseException as its cause.
        if (!Strings.isNullOrEmpty(value)) {
            try {
                String sdfformat = format;
                if ((sdfformat == null) || (sdfformat.trim().length() == 0)) {
                    sdfformat = "yyyy-MM-dd";
                }
                long millis = SetterFactory.timeInMillis(value, sdfformat, timezone);
                return new Date(millis);
            } catch (ParseException e) {
                SQLException ex = new SQLException("Cannot parse Date: " + value);
                ex.initCause(e);
                throw ex;
            }
        }
        return null;
    }

}
