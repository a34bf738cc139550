/*
 * Reads DATE columns and formats them with the entry's pattern and time zone through
 * GetterFactory.millisToString, which falls back to a default pattern when none is given. SQL NULL
 * stays null.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DateGetter extends BasicStringGetter
{
    //--------------------------------------------------------------------------
    private final String format;
    /**
     * Optional; when it is null or blank, the JVM default time zone applies.
     */
    private final String timezone;

    //--------------------------------------------------------------------------
    public DateGetter( int column, String name, int sqlType, ColumnCase columnCase, String format, String timezone )
    {
        super( column, name, sqlType, columnCase );
        this.format = format;
        this.timezone = timezone;
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( ResultSet source ) throws SQLException
    {
        Date value = source.getDate( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( CallableStatement source ) throws SQLException
    {
        Date value = source.getDate( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    protected String formatValue( Date value )
    {
        if( value == null ) {
            return null;
        }
        // With the default pattern, the hour, minute, second and millisecond fields of this value
        // are printed as well, not just the date part.
        long millis = value.getTime();
        return GetterFactory.millisToString( millis, format, timezone );
    }
}
