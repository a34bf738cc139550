/*
 * Runs one parameterised SQL statement from an XML entry on a JDBC connection, either to
 * completion or as a cursor. Both paths read the entry's <sql> child, let the subclass turn it
 * into SQL text and choose the column elements, build one setter per column, check and sort them,
 * and then reset esp.totalCount before preparing the statement. The shared ExecutionMode does the
 * binding and running. In handle it is called once per <rowset> child, and the returned count is
 * whatever it leaves in esp.totalCount. In cursor it receives the open statement and returns the
 * result set wrapper.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.setter.Setter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public abstract class PreparedStatementBase implements Handler
{
    //--------------------------------------------------------------------------
    protected final ExecutionMode executionMode;

    //--------------------------------------------------------------------------
    public PreparedStatementBase( ExecutionMode executionMode )
    {
        this.executionMode = executionMode;
    }

    //--------------------------------------------------------------------------
    @Override
    public long handle( Connection connection, ExecuteStatementParameter esp ) throws SQLException
    {
        Element sqlElement = esp.entry.element( "sql" );
        // A missing <sql> child fails before any setter is built or any statement is prepared, and
        // the entry's tag is put in the message.
        if ( sqlElement == null ) {
            throw new SQLException( "Element for SQL statement does not exist. tag: " + esp.tag );
        }

        String sql = getSql( sqlElement );
        List<Element> columns = getColumns( esp.entry );
        List<Setter<?>> setter = DbTools.createColumnMappingsForSetter( columns, esp );
        DbTools.checkColumnMappingsForSetter( setter );
        // Sorted by Setter's own ordering, so the order in which the column elements appear in the
        // XML does not decide the setter order.
        Collections.sort( setter );

        // The method returns what executionMode leaves in totalCount after all rowsets, so the
        // count starts from zero here instead of carrying over a value from earlier use of esp.
        esp.totalCount = 0L;

        // The try-with-resources closes the statement after the last rowset, or as soon as any
        // rowset throws.
        try( PreparedStatement statement = connection.prepareStatement( sql ) ) {
            for( Element rowset : DOM4jUtils.elements( esp.entry, "rowset" ) ) {
                executionMode.execute( esp, rowset, statement, setter );
            }
            return esp.totalCount;
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public ResultElementSet cursor( Connection connection, ExecuteStatementParameter esp ) throws SQLException
    {
        Element sqlElement = esp.entry.element( "sql" );
        if ( sqlElement == null ) {
            throw new SQLException( "Element for SQL statement does not exist. tag: " + esp.tag );
        }

        String sql = getSql( sqlElement );
        List<Element> columns = getColumns( esp.entry );
        List<Setter<?>> setter = DbTools.createColumnMappingsForSetter( columns, esp );
        DbTools.checkColumnMappingsForSetter( setter );
        Collections.sort( setter );

        esp.totalCount = 0L;

        // This is not in a try-with-resources, because the cursor returned below still needs the
        // statement after this method returns.
        PreparedStatement statement = connection.prepareStatement( sql );
        return executionMode.cursor( esp, statement, setter );
    }

    //--------------------------------------------------------------------------
    abstract String getSql( Element sqlElement );

    //--------------------------------------------------------------------------
    abstract List<Element> getColumns( Element entry ) throws SQLException;
}
