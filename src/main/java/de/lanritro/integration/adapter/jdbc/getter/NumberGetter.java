/*
 * Reads numeric columns as BigDecimal and writes them with toPlainString, so the value keeps the
 * precision the driver returns and never uses exponent notation. SQL NULL stays null.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NumberGetter extends BasicStringGetter
{
    //--------------------------------------------------------------------------
    public NumberGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( ResultSet source ) throws SQLException
    {
        // getBigDecimal returns null for SQL NULL, which formatValue passes through.
        BigDecimal value = source.getBigDecimal( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( CallableStatement source ) throws SQLException
    {
        BigDecimal value = source.getBigDecimal( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    private String formatValue( BigDecimal value )
    {
        if( value == null ) {
            return null;
        }
        // For example, 1E+3 prints as "1000" where toString would print "1E+3". The scale is kept,
        // so 1.50 stays "1.50".
        return value.toPlainString();
    }
}
