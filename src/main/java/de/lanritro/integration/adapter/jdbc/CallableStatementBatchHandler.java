/*
 * Runs a stored-procedure call as JDBC batches for one input entry, with one parameter row per
 * batch entry. Both methods read the call text from the entry's sql child and build sorted setter
 * and getter lists from its columns child. DbTools checks those lists together before the
 * statement is prepared. handle runs one batch per rowset inside a statement closed on exit and
 * sums the counts DbTools reports. cursor queues every row into a single batch and leaves
 * execution to the returned result set.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.getter.Getter;
import de.lanritro.integration.adapter.jdbc.setter.Setter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class CallableStatementBatchHandler implements Handler {

  @Override
  public long handle(Connection connection, ExecuteStatementParameter esp) throws SQLException {

    // Retrieve SQL
    Element sqlElement = esp.entry.element("sql");
    if (sqlElement == null) {
      throw new SQLException("Element for SQL statement does not exist. tag: " + esp.tag);
    }

    String sql = sqlElement.getText();

    // Retrieve column mapping
    Element columnsElement = esp.entry.element("columns");
    if (columnsElement == null) {
      throw new SQLException("Element <columns> doesn't exist.");
    }

    // The same column list feeds both the setter and the getter creation below, so a single
    // columns element describes input and output mappings alike.
    List<Element> columns = DOM4jUtils.elements(columnsElement);

    List<Setter<?>> setter = DbTools.createColumnMappingsForSetter(columns, esp);
    Collections.sort(setter);

    List<Getter<?>> getter = DbTools.createColumnMappingsForGetter(columns, esp);
    Collections.sort(getter);

    DbTools.checkColumnMappingsForCallable(getter, setter);

    try (CallableStatement statement = connection.prepareCall(sql)) {

      long totalCount = 0;

      // Setup output parameters
      for (Getter<?> g : getter) {
        // Out parameters are registered once, before the first row, for the whole statement.
        statement.registerOutParameter(g.getIndex(), g.getSqlType());
      }

      // Execute calls
      for (Element rowset : DOM4jUtils.elements(esp.entry, "rowset")) {

        // Each child of a rowset becomes one batch entry. With two rowsets of 3 and 2 rows,
        // executeBatch runs twice, with 3 and then 2 entries, and both returned counts add into
        // totalCount.
        for (Element row : DOM4jUtils.elements(rowset)) {
          DbTools.setParameters(statement, setter, row);
          statement.addBatch();
        }

        totalCount += DbTools.executeBatch(statement, esp.tag, esp.results);
      }

      return totalCount;
    }
  }

  @Override
  public ResultElementSet cursor(Connection connection, ExecuteStatementParameter esp) throws SQLException {
    // Retrieve SQL
    Element sqlElement = esp.entry.element("sql");
    if (sqlElement == null) {
      throw new SQLException("Element for SQL statement does not exist. tag: " + esp.tag);
    }

    String sql = sqlElement.getText();

    // Retrieve column mapping
    Element columnsElement = esp.entry.element("columns");
    if (columnsElement == null) {
      throw new SQLException("Element <columns> doesn't exist.");
    }

    List<Element> columns = DOM4jUtils.elements(columnsElement);

    List<Setter<?>> setter = DbTools.createColumnMappingsForSetter(columns, esp);
    Collections.sort(setter);

    List<Getter<?>> getter = DbTools.createColumnMappingsForGetter(columns, esp);
    Collections.sort(getter);

    DbTools.checkColumnMappingsForCallable(getter, setter);

    // TODO: we need to somehow hook the closing of the connection when this method throws a SQLException. As long as we don't do this, we leak resources
    CallableStatement statement = connection.prepareCall(sql);

    // Only elements matching rowset/row are queued here, and rows from all rowsets go into one
    // batch. Parameters are bound now, while the batch itself runs later.
    DOM4jUtils.selectNodes(esp.entry, "rowset/row")
      .stream()
      .forEach(
        e -> {
          try {
            DbTools.setParameters(statement, setter, (Element)e);
            statement.addBatch();
          } catch (SQLException ex) {
            // A Consumer cannot throw SQLException, so the error is wrapped and leaves cursor as
            // an unchecked RuntimeException.
            throw new RuntimeException(ex);
          }
        });

      // The supplier executes the batch only when the result set invokes it, and it returns the
      // same statement so results can be read from it.
      return new StatementResultElementSet(esp, () -> {
        try {
          statement.executeBatch();
          return statement;
        } catch (SQLException ex) {
          throw new RuntimeException(ex);
        }
      });
  }
}
