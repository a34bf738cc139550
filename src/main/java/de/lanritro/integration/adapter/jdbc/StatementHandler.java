/*
 * Runs each <sql> child of an entry as a separate statement, in document order, on one shared
 * Statement. handle executes them straight away and adds a count for each from
 * DbTools.handleMultiReturn. cursor instead wraps each statement in a supplier and passes the list
 * to StatementResultElementSet, so nothing executes until the wrapper calls the suppliers.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class StatementHandler implements Handler
{
    //--------------------------------------------------------------------------
    @SuppressWarnings("resource")
    @Override
    public long handle( Connection connection, ExecuteStatementParameter esp ) throws SQLException
    {
        try( Statement statement = connection.createStatement() ) {
            for( Element sqlElement : DOM4jUtils.elements( esp.entry, "sql" ) ) {

                String sql = sqlElement.getText();
                // JDBC returns true when the first result is a ResultSet, and false when it is an
                // update count or there is no result. The flag is passed on together with the
                // statement.
                boolean resultType = statement.execute( sql );
                // Adds to whatever totalCount held on entry, because handle does not reset it
                // first.
                esp.totalCount += DbTools.handleMultiReturn( statement, resultType, esp );
            }
        }
        return esp.totalCount;
    }

    //--------------------------------------------------------------------------
    @Override
    public ResultElementSet cursor( Connection connection, ExecuteStatementParameter esp ) throws SQLException
    {
        // The statement stays open after return, since every supplier in the list executes on it.
        Statement statement = connection.createStatement();
        // All suppliers share one Statement, and any JDBC execute closes the statement's current
        // ResultSet. So the results of one supplier must be consumed before the next supplier is
        // called.
        List<Supplier<Statement>> list = DOM4jUtils.selectNodes( esp.entry, "sql" ).stream().map( e -> {
            return (Supplier<Statement>)( () -> {
                try {
                    String sql = e.getText();
                    statement.execute( sql );
                } catch( SQLException ex ) {
                    // Supplier cannot throw checked exceptions, so the SQLException is wrapped in
                    // a RuntimeException when the wrapper invokes the supplier.
                    throw new RuntimeException( ex );
                }
                return statement;
            } );
        } ).collect( Collectors.toList() );
        return new StatementResultElementSet( esp, list );
    }
}
