/*
 * Two strategies for running one prepared statement against the row elements of a rowset. NORMAL
 * executes once per row and gathers all results immediately; BATCH queues each row and runs the
 * batch once. Each mode also offers cursor, which defers execution into Supplier objects handed to
 * Handler.StatementResultElementSet, wrapping any SQLException in a RuntimeException. Both modes
 * bind rows with DbTools.setParameters using the same setter list.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.setter.Setter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dom4j.Element;

public enum ExecutionMode {
    NORMAL{
        @Override
        public void execute(ExecuteStatementParameter esp, Element rowset, PreparedStatement statement, List<Setter<?>> setter) throws SQLException {
            // handleMultiReturn consumes all results of one row before the next row's parameters
            // are bound, since the same statement object is reused; totalCount accumulates across
            // rows.
            for (Element row : DOM4jUtils.elements(rowset)) {
                DbTools.setParameters(statement, setter, row);
                boolean resultType = statement.execute();
                esp.totalCount += DbTools.handleMultiReturn(statement, resultType, esp);
            }
        }

        @Override
        public Handler.ResultElementSet cursor(ExecuteStatementParameter esp, PreparedStatement statement, List<Setter<?>> setter){
            // Rows come from "rowset/row" under esp.entry. Each supplier binds and executes the
            // shared statement only when called and returns it. Calling the next supplier
            // re-executes that statement, which closes its current ResultSet, so each statement's
            // results must be read before the next supplier runs.
            List<Supplier<Statement>> list =
                DOM4jUtils.selectNodes(esp.entry,"rowset/row").stream()
                .map(e -> (Supplier<Statement>)
                    ()->{
                        try {
                            DbTools.setParameters(statement, setter, (Element) e);
                            statement.execute();
                            return statement;
                        } catch (SQLException ex){
                            // Supplier cannot throw checked exceptions, so SQLException is carried
                            // out inside a RuntimeException.
                            throw new RuntimeException(ex);
                        }
                })
               .collect(Collectors.toList());

            return new Handler.StatementResultElementSet(esp, list);
        }
    },

    BATCH{
        @Override
        public void execute(ExecuteStatementParameter esp, Element rowset, PreparedStatement statement, List<Setter<?>> setter) throws SQLException {
            for (Element row : DOM4jUtils.elements(rowset)) {
                DbTools.setParameters(statement, setter, row);
                statement.addBatch();
            }
            // The batch total is assigned, replacing any earlier totalCount rather than adding to
            // it.
            esp.totalCount = DbTools.executeBatch(statement, esp.tag, esp.results);
        }

        @Override
        public Handler.ResultElementSet cursor(ExecuteStatementParameter esp, PreparedStatement statement, List<Setter<?>> setter){

            // Binding and addBatch run eagerly while cursor is called; only executeBatch is
            // deferred, into a single supplier.
            DOM4jUtils.selectNodes(esp.entry, "rowset/row").stream()
                    .forEach(e ->{
                        try {
                            DbTools.setParameters(statement, setter, (Element) e);
                            statement.addBatch();
                        } catch (SQLException ex){
                            throw new RuntimeException(ex);
                        }
                    });

            Supplier<Statement> supplier = () -> {
                try {
                    statement.executeBatch();
                    return statement;
                } catch (SQLException ex){
                    throw new RuntimeException(ex);
                }
            };

            return new Handler.StatementResultElementSet(esp, supplier);
        }
    },
    ;

    /**
     * Package-private abstract methods that each constant implements with its own execution
     * strategy.
     */
    abstract void execute(ExecuteStatementParameter esp, Element rowset, PreparedStatement statement, List<Setter<?>> setter) throws SQLException;

    abstract Handler.ResultElementSet cursor(ExecuteStatementParameter esp, PreparedStatement statement, List<Setter<?>> setter);
}
