/*
 * Parses column text as an exact decimal.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.dom4j.QName;

public class BigDecimalSetter extends BasicFromStringSetter<BigDecimal> {

    public BigDecimalSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected BigDecimal convert(String value) throws SQLException {
        // Null or empty text binds SQL NULL. "12.50" keeps scale 2, while " 12" or "1,5" throws
        // NumberFormatException, because BigDecimal neither trims nor accepts commas.
        if (!Strings.isNullOrEmpty(value)) {
            return new BigDecimal(value);
        }
        return null;
    }

}
