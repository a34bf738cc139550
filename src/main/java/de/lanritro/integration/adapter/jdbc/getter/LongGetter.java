/*
 * Reads integer columns as a primitive long and writes the value's decimal text. getLong returns 0
 * for SQL NULL, so wasNull is checked to tell a real zero from NULL.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LongGetter extends BasicStringGetter
{
    //--------------------------------------------------------------------------
    public LongGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( ResultSet source ) throws SQLException
    {
        // getLong is evaluated before wasNull because of argument order, which matters since
        // wasNull reports on the last value read.
        return getValue( source.getLong( index ), source.wasNull() );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( CallableStatement source ) throws SQLException
    {
        return getValue( source.getLong( index ), source.wasNull() );
    }

    //--------------------------------------------------------------------------
    private String getValue( long value, boolean wasNull )
    {
        if( wasNull ) {
            return null;
        }
        // For example, -42 becomes "-42", and a stored 0 becomes "0" rather than null.
        return String.valueOf( value );
    }
}
