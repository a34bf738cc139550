/*
 * Reads binary and BLOB columns as raw bytes and writes them as Base64 text, so arbitrary bytes
 * can become element text. A SQL NULL stays null, and Getter then marks it with isNull.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;

public class BinaryGetter extends BasicStringGetter
{
    //--------------------------------------------------------------------------
    public BinaryGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( ResultSet source ) throws SQLException
    {
        // getBytes returns null for SQL NULL, and formatValue passes that null through unchanged.
        byte[] value = source.getBytes( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    @Override
    protected String readValue( CallableStatement source ) throws SQLException
    {
        byte[] value = source.getBytes( index );
        return formatValue( value );
    }

    //--------------------------------------------------------------------------
    protected String formatValue( byte[] value )
    {
        if( value != null ) {
            // Commons Codec Base64 encoding; for example, the bytes 0x01 0x02 0x03 become "AQID".
            return Base64.encodeBase64String( value );
        }
        return null;
    }
}
