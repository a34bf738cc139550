/*
 * Base of every column reader. A getter is bound to one column index and one output element name,
 * reads its typed value from either a ResultSet row or a CallableStatement parameter, and appends
 * it to a row element. get calls the subclass's readValue and then adds one child element per
 * call. Non-null values are written by the subclass's createOutput, while nulls only receive
 * isNull="true". Getters sort by column index.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;
import de.lanritro.integration.adapter.jdbc.DbTools;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public abstract class Getter<T> implements Comparable<Getter<?>>
{
    //--------------------------------------------------------------------------
    protected final int    index;
    /**
     * Name of the child element this getter adds to each row.
     */
    protected final String name;
    protected final int    sqlType;

    //--------------------------------------------------------------------------
    public Getter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        index = column;
        // The label goes through DbTools.checkName together with the column number and then
        // through columnCase, and the result stays fixed for this getter's lifetime.
        this.name = columnCase.changeCase( DbTools.checkName( name, column ) );
        this.sqlType = sqlType;
    }

    //--------------------------------------------------------------------------
    public int getIndex()
    {
        return index;
    }

    //--------------------------------------------------------------------------
    public int getSqlType()
    {
        return sqlType;
    }

    //--------------------------------------------------------------------------
    public String getName()
    {
        return name;
    }

    //--------------------------------------------------------------------------
    @Override
    public int compareTo( Getter<?> other )
    {
        // This getter sorts before a null.
        if( other == null ) {
            return -1;
        }
        // Difference of the indexes; for example, column 2 against column 5 gives -3, so column 2
        // comes first.
        return index - other.index;
    }

    //--------------------------------------------------------------------------
    public void get( ResultSet rs, Element row ) throws SQLException
    {
        T value = readValue( rs );
        createNullOrOutput( row, value );
    }

    //--------------------------------------------------------------------------
    public void get( CallableStatement cs, Element row ) throws SQLException
    {
        T value = readValue( cs );
        createNullOrOutput( row, value );
    }

    //--------------------------------------------------------------------------
    private void createNullOrOutput( Element row, T value ) throws SQLException
    {
        // The element is added before the value is checked, so every column appears in the row
        // even when its value is NULL.
        Element container = row.addElement( name );
        if( value != null ) {
            createOutput( container, value );
        } else {
            container.addAttribute( "isNull", "true" );
        }
    }

    //--------------------------------------------------------------------------
    protected abstract void createOutput( Element container, T value ) throws SQLException ;

    //--------------------------------------------------------------------------
    protected abstract T readValue( ResultSet source ) throws SQLException ;

    //--------------------------------------------------------------------------
    protected abstract T readValue( CallableStatement source ) throws SQLException ;
}
