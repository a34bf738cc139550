/*
 * Sends each <sql> child of an entry as part of one JDBC batch on a plain Statement, with no bind
 * parameters. handle runs the batch at once and stores the count that DbTools.executeBatch derives
 * from it. cursor only queues the statements and leaves executeBatch to a supplier that
 * StatementResultElementSet invokes later.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dom4j.Element;

public class StatementBatchHandler implements Handler
{
    //--------------------------------------------------------------------------
    @SuppressWarnings("resource")
    @Override
    public long handle( Connection connection, ExecuteStatementParameter esp ) throws SQLException
    {
        try( Statement statement = connection.createStatement() ) {
            for( Element sqlElement : DOM4jUtils.elements( esp.entry, "sql" ) ) {

                String sql = sqlElement.getText();
                statement.addBatch( sql );
            }
            // The count is assigned, not added, so any value left in esp.totalCount before this
            // call is replaced.
            esp.totalCount = DbTools.executeBatch( statement, esp.tag, esp.results );
        }
        return esp.totalCount;
    }

    //--------------------------------------------------------------------------
    @Override
    public ResultElementSet cursor( Connection connection, ExecuteStatementParameter esp ) throws SQLException
    {
        // The statement is not closed here, since the supplier below runs the batch on it after
        // cursor returns.
        Statement statement = connection.createStatement();
        // A checked SQLException cannot leave the lambda, so it is rethrown wrapped in a
        // RuntimeException, and the first failing addBatch ends the loop.
        DOM4jUtils.selectNodes( esp.entry, "sql" ).stream().forEach( e -> {
            try {
                String sql = e.getText();
                statement.addBatch( sql );
            } catch( SQLException ex ) {
                throw new RuntimeException( ex );
            }
        } );
        // The batch runs only when this supplier is invoked. Its update counts are discarded, and
        // the statement itself is handed back for reading results.
        return new StatementResultElementSet( esp, () -> {
            try {
                statement.executeBatch();
                return statement;
            } catch( SQLException ex ) {
                throw new RuntimeException( ex );
            }
        } );
    }
}
