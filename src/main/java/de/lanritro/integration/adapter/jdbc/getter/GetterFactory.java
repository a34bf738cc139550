/*
 * Builds the list of getters for a result set from its metadata and maps each JDBC SQL type to a
 * getter class. createGetter walks the columns from 1 to n in order, keeps those allowed by the
 * entry's result set restrictions, and asks createGetterFromType for each one. Implementations may
 * override that method for some types and delegate the rest to this default. millisToString is the
 * shared formatter that the date, time and timestamp getters use.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;
import de.lanritro.integration.adapter.jdbc.DB;
import de.lanritro.integration.adapter.jdbc.ExecuteStatementParameter;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public interface GetterFactory
{
    //--------------------------------------------------------------------------
    default List<Getter<?>> createGetter( ExecuteStatementParameter esp, ResultSetMetaData metaData ) throws SQLException {
        int count = metaData.getColumnCount();
        // Sized to the column count, which is the most getters the list can hold.
        List<Getter<?>> result = new ArrayList<>( count );
        for( int column = 1; column <= count; ++column ) {
            // Uses the column label rather than the column name, so an alias given with AS becomes
            // the element name.
            String name = metaData.getColumnLabel( column );
            int sqlType = metaData.getColumnType( column );

            // An empty restriction set keeps every column. Otherwise, the label after the same
            // case change the getter applies must be in the set. For example, if columnCase turns
            // "id" into "ID" and the set is {"ID"}, only that column is kept.
            if( esp.getResultSetRestrictions().isEmpty() || esp.getResultSetRestrictions().contains( esp.columnCase.changeCase( name ) ) ) {
                // Passes the raw label on, because the Getter constructor applies the case change
                // itself.
                result.add( createGetterFromType( column, name, sqlType, esp.columnCase, esp.format, esp.timezone ) );
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------
    default Getter<?> createGetterFromType( int column, String name, int sqlType, ColumnCase columnCase, String format, String timezone ) {
        // The chosen class decides the text form: integral types as long digits, other numerics
        // through BigDecimal, temporal types by pattern, binary types as Base64, SQLXML as
        // embedded nodes, and character types as strings.
        switch( sqlType ) {
        case  Types.BIT:                    // -7
            return new BitGetter( column, name, sqlType, columnCase );

        case  Types.BOOLEAN:                // 16
            // BOOLEAN keeps the driver's string form and is not normalised the way BIT is.
            return new StringGetter( column, name, sqlType, columnCase );

        case  Types.TINYINT:                // -6
        case  Types.INTEGER:                //  4
        case  Types.SMALLINT:               //  5
            // BIGINT is not in this group; it goes to NumberGetter below.
            return new LongGetter( column, name, sqlType, columnCase );

        case  Types.BIGINT:                 // -5
        case  Types.FLOAT:                  //  6
        case  Types.REAL:                   //  7
        case  Types.DOUBLE:                 //  8
        case  Types.NUMERIC:                //  2
        case  Types.DECIMAL:                //  3
            return new NumberGetter( column, name, sqlType, columnCase );

        case  Types.CHAR:                   //  1
        case  Types.VARCHAR:                // 12
            return new StringGetter( column, name, sqlType, columnCase );

        case Types.DATE:                    // 91
            return new DateGetter( column, name, sqlType, columnCase, format, timezone );

        case Types.TIMESTAMP:               // 93
            return new TimestampGetter( column, name, sqlType, columnCase, format, timezone );

        case Types.TIME:                    // 92
            return new TimeGetter( column, name, sqlType, columnCase, format, timezone );

        case Types.SQLXML:                  // 2009
            return new XmlGetter( column, name, sqlType, columnCase );

        case Types.BINARY:                  // -2
        case Types.VARBINARY:               // -3
        case Types.LONGVARBINARY:           // -4
        case Types.BLOB:                    // 2004
            return new BinaryGetter( column, name, sqlType, columnCase );

        case Types.NCLOB:                   //  2011
        case Types.NCHAR:                   // -15
        case Types.NVARCHAR:                // -9
        case Types.LONGNVARCHAR:            // -16
        case Types.LONGVARCHAR:             // -1
        case Types.CLOB:                    //  2005
            return new StringGetter( column, name, sqlType, columnCase );

        /* Arrays are not supported so far! */

        case Types.DISTINCT:
        case Types.STRUCT:
        case Types.REF:
        case Types.ARRAY:
        default:
            // The listed structured types and every unlisted code log a warning and then fall
            // through to a StringGetter.
            DB.LOGGER.warn( "Reading unsupported type. column: " + name + "  type: " + sqlType );
        }

        // Reached only from the default branch, because every other case returns.
        return new StringGetter( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    static String millisToString( long millis, String format, String timezone )
    {
        // A null or blank pattern selects the default, which prints date, time and milliseconds.
        if( format == null || format.trim().length() == 0 ) {
            format = "yyyy-MM-dd HH:mm:ss.SSS";
        }
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads. An invalid pattern throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat( format );
        if( timezone != null && timezone.trim().length() != 0 ) {
            // TimeZone.getTimeZone returns GMT for an id it does not recognise instead of failing.
            TimeZone tz = TimeZone.getTimeZone( timezone );
            sdf.setTimeZone( tz );
        }
        // When no zone is set, the JVM default time zone applies.
        return sdf.format( new Date( millis ) );
    }
}
