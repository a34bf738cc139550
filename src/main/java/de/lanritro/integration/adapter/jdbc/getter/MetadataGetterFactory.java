package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;

import java.sql.Types;

/**
 * Getter factory for metadata results; small integer types are read as
 * strings, all other types are handled as in {@link GetterFactory}.
 */
public class MetadataGetterFactory implements GetterFactory
{
    //--------------------------------------------------------------------------
    public static GetterFactory getInstance()
    {
        return new MetadataGetterFactory();
    }

    //--------------------------------------------------------------------------
    @Override
    public Getter<?> createGetterFromType(  int column, String name, int sqlType, ColumnCase columnCase, String format, String timezone )
    {
        // The small integer types use StringGetter, so the driver's text is kept as returned
        // instead of being read via getLong.
        switch( sqlType ) {
        case  Types.TINYINT:                // -6
        case  Types.INTEGER:                //  4
        case  Types.SMALLINT:               //  5
            return new StringGetter( column, name, sqlType, columnCase );
        }

        // Every other type, including BIT and BIGINT, is mapped exactly as in GetterFactory.
        return GetterFactory.super.createGetterFromType( column, name, sqlType, columnCase, format, timezone );
    }
}
