/*
 * Turns JDBC results into a stream of dom4j elements, one per row, update count or metadata block,
 * behind an Iterator that is also a closeable context parameter. A handler either runs an
 * operation at once through handle or returns such a set from cursor. SimpleResultElementSet wraps
 * one open ResultSet. StatementResultElementSet works through a queue of lazily created statements
 * and every result each of them produces. In both, hasNext moves the cursor and caches its answer,
 * and next builds the element from the current position and clears the cache, so calling hasNext
 * twice never skips a row.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.getter.Getter;
import de.lanritro.integration.engine.context.api.CloseableContextParameter;
import de.lanritro.integration.util.XML10Support;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.function.Supplier;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Handler {

    /**
     * Used to provide resultsets.
     */
    public static interface ResultElementSet extends Iterator<Element>, Iterable<Element>, CloseableContextParameter, Closeable {
        /**
         * Used by the nested implementations to log fetch, column and close failures.
         */
        static final Logger LOGGER = LoggerFactory.getLogger(ResultElementSet.class);

        /**
         * Sets without metadata report none; StatementResultElementSet overrides this to expose
         * the metadata element that is still pending.
         */
        public default Optional<Element> metadata() {
            return Optional.empty();
        }

        /**
         * With the default false, a pager never treats the next element as metadata.
         */
        public default boolean isNextMetadata() {
            return false;
        }
    }

    /**
     * Produces one element per row of an already open ResultSet, named by parameter.tag. Only
     * hasNext advances the ResultSet, so next must follow a hasNext that returned true.
     */
    public static class SimpleResultElementSet implements ResultElementSet {
        private final ResultSet resultSet;
        private final ExecuteStatementParameter parameter;
        /**
         * Empty means the cursor has not moved since the last next; otherwise it holds what the
         * last ResultSet.next() returned.
         */
        private Optional<Boolean> hasNext = Optional.empty();

        public SimpleResultElementSet(ExecuteStatementParameter parameter, ResultSet resultSet) {
            this.resultSet = resultSet;
            this.parameter = parameter;
        }

        @Override
        public boolean hasNext() {
            // The cursor only moves when the cache is empty, so repeated hasNext calls stay on the
            // same row.
            if (!hasNext.isPresent()) {
                try {
                    hasNext = Optional.of(resultSet.next());
                } catch (SQLException e) {
                    LOGGER.warn("Could not fetch next result.", e);
                    // Wrapped unchecked because Iterator.hasNext cannot declare SQLException.
                    throw new RuntimeException(e);
                }
            }
            return hasNext.get();
        }

        @Override
        public Element next() {
            Element result = DocumentHelper.createElement(parameter.tag);
            try {
                // Getters are rebuilt from the metadata for every row, and each one writes one
                // column into result.
                List<Getter<?>> getter = parameter.getterFactory.createGetter(parameter, resultSet.getMetaData());
                for (Getter<?> g : getter) {
                    try {
                        g.get(resultSet, result);
                    } catch (SQLException | RuntimeException e) {
                        LOGGER.error(
                                "Could not get column " + g.getName() + " index " + g.getIndex() + " type " + g.getSqlType());
                        // A rethrown SQLException lands in the outer catch and becomes the element
                        // text, while a RuntimeException leaves next entirely.
                        throw e;
                    }
                }
            } catch (SQLException e) {
                // An SQLException from the metadata or a getter still yields an element, holding
                // the message filtered to valid XML 1.0 plus any columns already written, so
                // iteration can go on.
                result.setText(XML10Support.filterToValidXmlString(e.getMessage()));
            }
            // Clearing the cache makes the next hasNext advance the ResultSet.
            hasNext = Optional.empty();
            return result;
        }

        @Override
        public Iterator<Element> iterator() {
            // The set returns itself, so it can be walked only once, and a second for-each
            // continues where the first stopped.
            return this;
        }

        @Override
        public void close() {
            try {
                // Skips the close when the ResultSet is already closed, and close failures are
                // only logged.
                if (!resultSet.isClosed()) {
                    resultSet.close();
                }
            } catch (SQLException e) {
                LOGGER.warn("Could not close result set.", e);
            }
        }
    }

    /**
     * Runs statements one by one from a queue of suppliers. For each statement it emits its result
     * set rows, its update counts and an optional metadata element, and every element gets a
     * statementCount attribute holding the running total.
     */
    public static class StatementResultElementSet implements ResultElementSet {
        private final ExecuteStatementParameter parameter;
        /**
         * Called once for each statement as it starts; a null return means that statement gets no
         * metadata element.
         */
        private final Function<Statement, Element> metadataProducer;
        /**
         * Running total over all statements: one for each row returned plus every update count.
         */
        private long affected;
        /**
         * A supplier is only invoked once the previous statement has no results left.
         */
        private ConcurrentLinkedQueue<Supplier<Statement>> statements = new ConcurrentLinkedQueue<>();
        /**
         * Statements replaced by a later one stay open here until close().
         */
        private Set<Statement> closeFinally = new HashSet<>();
        /**
         * Together with the next three fields this is the cursor position; next serves a pending
         * row first, then an update count, then metadata.
         */
        private Optional<Statement> statement = Optional.empty();
        private Optional<ResultSet> resultSet = Optional.empty();
        private Optional<Integer> updateCount = Optional.empty();
        private Optional<Boolean> hasNext = Optional.empty();
        private Optional<Element> metadata = Optional.empty();

        public StatementResultElementSet(ExecuteStatementParameter parameter, Supplier<Statement> statement) {
            this(parameter, Arrays.asList(statement));
        }

        public StatementResultElementSet(ExecuteStatementParameter parameter, Supplier<Statement> statement,
                Function<Statement, Element> metadataProducer) {
            this(parameter, Arrays.asList(statement), metadataProducer);
        }

        public StatementResultElementSet(ExecuteStatementParameter parameter, List<Supplier<Statement>> statements) {
            // The default producer returns null, so no metadata element is created.
            this(parameter, statements, s -> {return null;});
        }

        public StatementResultElementSet(ExecuteStatementParameter parameter, List<Supplier<Statement>> statements,
                Function<Statement, Element> metadataProducer) {
            this.statements.addAll(statements);
            this.parameter = parameter;
            this.metadataProducer = metadataProducer;
        }

        @Override
        public Element next() {
            Element result = DocumentHelper.createElement(parameter.tag);
            try {
                // Because hasNext is called here, next may be used without a prior hasNext; past
                // the end the IllegalStateException is not caught below and reaches the caller.
                if (!hasNext()) {
                    throw new IllegalStateException("No more elements available.");
                }
                // A row wins over a pending update count and metadata, so a statement's metadata
                // comes after its first result is used up.
                if (resultSet.isPresent()) {
                    // handle result
                    affected++;
                    // The row is counted before its columns are read, so a row that fails still
                    // raises the total.
                    List<Getter<?>> getter =
                            parameter.getterFactory.createGetter(parameter, resultSet.get().getMetaData());
                    for (Getter<?> g : getter) {
                        try {
                            g.get(resultSet.get(), result);
                        } catch (SQLException | RuntimeException e) {
                            LOGGER.error("Could not get column " + g.getName() + " index " + g.getIndex() + " type "
                                    + g.getSqlType());
                            throw e;
                        }
                    }
                } else if (updateCount.isPresent()) {
                    // handle update count
                    int currentAffected = statement.get().getUpdateCount();
                    // The count is read again from the statement; JDBC's negative SUCCESS_NO_INFO
                    // and EXECUTE_FAILED replace the text, while the count attribute keeps the raw
                    // number.
                    affected += currentAffected;
                    String text = currentAffected + " rows affected.";
                    if (currentAffected == Statement.SUCCESS_NO_INFO)
                        text = "SUCCESS_NO_INFO";
                    if (currentAffected == Statement.EXECUTE_FAILED)
                        text = "EXECUTE_FAILED";
                    result.addAttribute("count", Integer.toString(currentAffected));
                    result.setText(XML10Support.filterToValidXmlString(text));
                    // Clearing the pending count lets moveCursor go on to the statement's next
                    // result.
                    updateCount = Optional.empty();
                } else if (metadata.isPresent()) {
                    // handle metadata (result set was consumed before)
                    result.add(metadata.get());
                    // The metadata is wrapped in the tag element and emitted once per statement.
                    metadata = Optional.empty();
                } else {
                    // this case should never happen...
                    throw new IllegalStateException("hasNext() returned true but no more elements available.");
                }
            } catch (SQLException e) {
                result.setText(XML10Support.filterToValidXmlString(e.getMessage()));
            }
            // Example without metadata: a statement returning 3 rows and then an update count of 5
            // yields statementCount 1, 2, 3 and then 8.
            result.addAttribute("statementCount", String.valueOf(affected));
            hasNext = Optional.empty();
            return result;
        }

        @Override
        public void close() {
            // The current statement is closed first, then every earlier one; moveCursor calls this
            // by itself once the end is reached or a fetch fails.
            statement.ifPresent(this::close);
            closeFinally.forEach(this::close);
        }

        private void close(Statement s) {
            try {
                s.close();
            } catch (SQLException e) {
                LOGGER.warn("Could not close statement.", e);
            }
        }

        @Override
        public Optional<Element> metadata() {
            // Present from the start of a statement until next has emitted its metadata element,
            // so a pager can copy it while rows are still pending.
            return metadata;
        }

        @Override
        public boolean isNextMetadata() {
            // True only when metadata is the only thing pending; it calls hasNext, so it may
            // advance the cursor.
            return hasNext() && metadata.isPresent() && !updateCount.isPresent() && !resultSet.isPresent();
        }

        @Override
        public boolean hasNext() {
            // After the end, false stays cached, because only next clears the cache.
            if (!hasNext.isPresent()) {
                hasNext = Optional.of(moveCursor());
            }
            return hasNext.get();
        }

        @Override
        public Iterator<Element> iterator() {
            return this;
        }

        public long getAffected() {
            return affected;
        }

        protected void switchMetadata(Statement s) {
            // ofNullable turns a null from the producer into no metadata.
            metadata = Optional.ofNullable(this.metadataProducer.apply(s));
        }

        /**
         * Loops until something is pending or nothing is left. Empty result sets and statements
         * without any result are skipped without producing an element. A statement whose only
         * output is metadata still yields one element.
         */
        private boolean moveCursor() {
            boolean hasRowToFetch = false;
            try {
                // an empty result moves on to the next result, row or statement
                do {
                    // Steps the current result set forward first; if it runs out it becomes empty,
                    // and the branches below move on.
                    moveResultSetCursor();
                    if (metadata.isPresent() || updateCount.isPresent() || resultSet.isPresent()) {
                        // still in a statement
                        hasRowToFetch = true;
                    } else if (statement.isPresent()
                            && (statement.get().getMoreResults() || statement.get().getUpdateCount() > -1)) {
                        // next resultset or update count of current statement
                        hasRowToFetch = updateResults();
                    } else if (!statements.isEmpty()) {
                        // The previous statement is not closed here but parked in closeFinally
                        // until close().
                        if (statement.isPresent()) {
                            closeFinally.add(statement.get());
                        }
                        // next statement
                        statement = Optional.of(statements.poll().get());
                        // create metadata for result set
                        switchMetadata(statement.get());
                        // is next result set available or metadata contains content
                        hasRowToFetch = updateResults() || metadata.isPresent();
                    } else {
                        // No results and no queued statements are left, so the iteration ends.
                        break;
                    }
                } while (!hasRowToFetch);
            } catch (SQLException e) {
                LOGGER.error("Could not fetch next result. Execution will be terminated and statements will be closed.",
                        e);
                // Every statement is closed before the failure is rethrown unchecked from hasNext.
                close();
                throw new RuntimeException(e);
            }
            if (!hasRowToFetch) {
                // Draining the set to the end closes all of its statements, so a consumer that
                // reads every element needs no explicit close.
                close();
            }
            return hasRowToFetch;
        }


        private void moveResultSetCursor() throws SQLException {
            // Leaves resultSet on its next row, or clears it when there are no rows left.
            if (resultSet.isPresent() && !resultSet.get().next()) {
                resultSet = Optional.empty();
            }
        }

        private boolean updateResults() throws SQLException {
            if (statement.isPresent()) {
                // get result set of current statement
                resultSet = Optional.ofNullable(statement.get().getResultSet());
                int updateCount = statement.get().getUpdateCount();
                // Per JDBC, -1 means the current result is not an update count, so only values of
                // 0 or more become pending.
                this.updateCount = updateCount > -1 ? Optional.of(updateCount) : Optional.empty();
                // check whether resultset has content
                moveResultSetCursor();
                // Because the cursor was already moved to the first row, an empty result set
                // counts as nothing pending here.
                return this.updateCount.isPresent() || resultSet.isPresent();
            }
            return false;
        }
    }

    /**
     * Executes a jdbc query or operation depending on the given parameters.
     *
     * Any {@link SQLException} thrown will be propagated up to the client.
     *
     * @param connection
     *            connection to execute
     * @param parameter
     *            parameter for execution
     * @return Number of updated affected by query.
     * @throws SQLException
     *             If a {@link SQLException} was thrown during operation
     */
    public long handle(Connection connection, ExecuteStatementParameter parameter) throws SQLException;

    /**
     * Creates a cursor based result element set used for iteration.
     *
     * @param connection
     *            connection to execute
     * @param esp
     *            parameter for execution
     * @return a closable result element set.
     * @throws SQLException
     *             If a {@link SQLException} was thrown during operation
     */
    public default ResultElementSet cursor(Connection connection, ExecuteStatementParameter esp) throws SQLException {
        // Handlers without cursor support throw this Error rather than an SQLException;
        // JdbcIterator.State catches it as a Throwable and records it as the iteration error.
        throw new IllegalAccessError("Not supported");
    }
}
