/*
 * Reads a column with getString and writes the driver's string form, changed only by the XML
 * filtering in BasicStringGetter. The factory also uses it as the fallback for types it does not
 * handle specially.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StringGetter extends BasicStringGetter
{
    //--------------------------------------------------------------------------
    public StringGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( ResultSet source ) throws SQLException
    {
        // A SQL NULL comes back as null and is written as an isNull marker.
        return source.getString( index );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( java.sql.CallableStatement source ) throws SQLException
    {
        return source.getString( index );
    }
}
