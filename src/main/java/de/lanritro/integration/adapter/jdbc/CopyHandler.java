/*
 * Echoes an input entry into the output without touching the database: its child elements are
 * deep-copied under a new element named by the result tag. handle adds that element to esp.results
 * at once and counts nothing. cursor returns a one-shot iterator that builds the same element on
 * its first next call.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CopyHandler implements Handler {

  private static class CopyResultElementSet implements ResultElementSet {

    /**
     * Set by the first next call. Because the set is its own iterator, it yields exactly one
     * element and cannot be iterated a second time.
     */
    private boolean calledNext = false;
    private final ExecuteStatementParameter parameter;

    public CopyResultElementSet(ExecuteStatementParameter parameter) {
      this.parameter = parameter;
    }

    @Override
    public Iterator<Element> iterator() {
      return this;
    }

    @Override
    public void close() {
      // There's nothing left to do here.
    }

    @Override
    public boolean hasNext() {
      return !calledNext;
    }

    @Override
    public Element next() {
      if (calledNext) {
        throw new IllegalStateException("No more elements available");
      }

      calledNext = true;

      Element container = DocumentHelper.createElement(parameter.tag);
      DOM4jUtils.elements(parameter.entry).forEach(e -> container.add(e.createCopy()));
      return container;
    }
  }

  @Override
  public long handle(Connection connection, ExecuteStatementParameter esp) throws SQLException {

    Element container = DocumentHelper.createElement(esp.tag);
    esp.results.add(container);
    for(Element child : DOM4jUtils.elements(esp.entry)) {
      container.add(child.createCopy());
    }

    // Returning 0 means copy entries never add to DB's total count.
    return 0;
  }

  @Override
  public ResultElementSet cursor(Connection connection, ExecuteStatementParameter esp) throws SQLException {
    return new CopyResultElementSet(esp);
  }
}
