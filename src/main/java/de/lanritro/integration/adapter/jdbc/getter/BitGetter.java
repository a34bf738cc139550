/*
 * Normalises BIT columns to "1" or "0". The value is read as a string and looked up in a fixed
 * table of the spellings "1", "0", "t", "f", "T" and "F". Any other non-null string is logged as a
 * warning and written unchanged, and SQL NULL stays null.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;
import de.lanritro.integration.adapter.jdbc.DB;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BitGetter extends BasicStringGetter
{
    //--------------------------------------------------------------------------
    private static Map<String, String> converter = new HashMap<>();
    static {
        converter.put( "1", "1" );
        converter.put( "0", "0" );
        converter.put( "t", "1" );
        converter.put( "f", "0" );
        converter.put( "T", "1" );
        converter.put( "F", "0" );
    }

    //--------------------------------------------------------------------------
    public BitGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( ResultSet source ) throws SQLException
    {
        String value = source.getString( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( java.sql.CallableStatement source ) throws SQLException
    {
        String value = source.getString( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    protected String formatValue( String value )
    {
        if( value == null ) {
            return null;
        }
        // An exact, case-sensitive lookup. For example, "t" yields "1", while "true" is not in the
        // table and falls through to the warning.
        String ret = converter.get( value );
        if( ret != null ) {
            return ret;
        }
        DB.LOGGER.warn( "Unrecognized value for BIT Getter : [" + value + "]" );
        return value;
    }
}
