/*
 * Executes a stored-procedure call once per input row and collects both its returned results and
 * its out parameters. Both methods take the call text from the entry's sql child and build sorted
 * setter and getter lists from its columns child. These are checked together before the statement
 * is prepared and its out parameters registered. handle runs every row immediately, adding
 * DbTools' count to the total and, when getters exist, one element of out values per row to
 * esp.results. cursor instead wraps each row's execution in a supplier and passes those, plus a
 * builder for the out-parameter element, to a result set consumed later.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.getter.Getter;
import de.lanritro.integration.adapter.jdbc.setter.Setter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CallableStatementHandler implements Handler {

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
        // Registration happens once, before the first row, and serves every execution on this
        // statement.
        statement.registerOutParameter(g.getIndex(), g.getSqlType());
      }

      // Execute calls
      for (Element rowset : DOM4jUtils.elements(esp.entry, "rowset")) {

        for (Element row : DOM4jUtils.elements(rowset)) {
          DbTools.setParameters(statement, setter, row);
          // execute reports whether the first result is a result set. handleMultiReturn receives
          // that flag with the statement and returns the count added to totalCount.
          boolean resultType = statement.execute();
          totalCount += DbTools.handleMultiReturn(statement, resultType, esp);

          // Without getters no out-parameter element is written for the row.
          if (!getter.isEmpty()) {
            Element outrow = DocumentHelper.createElement(esp.tag);
            // The outparameters attribute set to true marks this element as holding out values,
            // and each getter then adds its own value to it.
            outrow.addAttribute("outparameters", "true");

            for (Getter<?> g : getter) {
              g.get(statement, outrow);
            }

            // With 3 input rows and at least one getter, esp.results gains 3 such elements, each
            // appended right after its row's call.
            esp.results.add(outrow);
          }
        }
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

    // Setup output parameters
    for (Getter<?> g : getter) {
      statement.registerOutParameter(g.getIndex(), g.getSqlType());
    }

    // Function generating metadata element with out parameters
    Function<Statement, Element> metadataProducer = s -> {
      if (getter.isEmpty()) {
        return null;
      }
      Element metadata = DocumentHelper.createElement(esp.tag);
      metadata.addAttribute("outparameters", "true");

      for (Getter<?> g : getter) {
        try {
          g.get(statement, metadata);
        } catch (SQLException e) {
          // A Function cannot throw checked exceptions, so a failed read surfaces as a
          // RuntimeException.
          throw new RuntimeException(e);
        }
      }

      return metadata;
    };

    // Each supplier binds its row's parameters and executes on the one shared statement when it is
    // called. A row's results therefore stay readable only until the next supplier runs.
    List<Supplier<Statement>> statements = DOM4jUtils.selectNodes(esp.entry, "rowset/row")
      .stream()
      .map(
        e -> (Supplier<Statement>)() -> {
          try {
            DbTools.setParameters(statement, setter, (Element)e);
            statement.execute();
            return statement;
          } catch (SQLException ex) {
            throw new RuntimeException(ex);
          }
        })
      .collect(Collectors.toList());

      return new StatementResultElementSet(esp, statements, metadataProducer);
  }
}
