/*
 * Exposes a JDBC adapter whose Iterate operation runs the statements described by the child
 * elements of the input document and returns their results as a Data document. Progress is kept in
 * a State stored in the process context under the class name plus the configured id. The first
 * Iterate call for that key opens the connection, applies the commit mode and queues one deferred
 * result set per child; later calls continue from the stored State and ignore their input. In
 * fetch-all mode one call drains everything. Otherwise each call returns up to fetchSize elements
 * of the current set, and the call that finds nothing left runs the commit hooks, closes the
 * connection, removes the State and sets status 0. Clean closes and removes the State early.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.jdbc.Handler.ResultElementSet;
import de.lanritro.integration.adapter.jdbc.Handler.StatementResultElementSet;
import de.lanritro.integration.engine.context.api.CloseableContextParameter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter to execute different database queries and iterate over all result elements. Note: the process context is not
 * cleared if the iteration is not completed, so please ensure that the clean operation is called.
 * <p>
 * Each child element of the input root names an operation (e.g. statement, preparedstatement, namedpreparedstatement)
 * and may define the attributes format, timezone and resulttag.
 */
@AdapterDescription(category = "Databases", configurationBeanClass = JdbcIterator.Configuration.class, description = "Connects to a JDBC database using a JNDI name and executes one or multiple database statements handed over as input XML document with an adapter-specific structure.", displayName = "JDBC Iterator", version = "1.0.0")
@ConnectorIcon
@RequiresLicense(violationReaction = Reaction.Log)
public class JdbcIterator implements Adapter {

    /**
    * State container used to store adapter context specific parameters.
    */
    public static class State implements CloseableContextParameter {
        /**
         * Owned by this State and closed by close(), which the final Iterate call or Clean
         * triggers.
         */
        private Connection connection;
        /**
         * One supplier per input child element in document order; evaluating one runs that
         * handler's cursor.
         */
        private final ConcurrentLinkedQueue<Supplier<ResultElementSet>> resultSets = new ConcurrentLinkedQueue<>();
        /**
         * Once it has been returned as present, this set had an element pending at that moment.
         */
        private Optional<ResultElementSet> currentResultSet = Optional.empty();
        /**
         * Holds the first failure; once it is set, currentResultSet always returns empty.
         */
        private Optional<Throwable> error = Optional.empty();
        /**
         * Numbers the default result tags in the order statements start.
         */
        private AtomicInteger statementCount = new AtomicInteger();
        /**
         * Taken from the input root; null when the root lacks the attribute, which then passes
         * through to each entry's default.
         */
        private String defaultFormat;
        private String defaultTimezone;
        private Configuration config;

        public State(Connection connection, Configuration config, String defaultFormat, String defaultTimezone) {
            this.connection = connection;
            this.defaultFormat = defaultFormat;
            this.defaultTimezone = defaultTimezone;
            this.config = config;
        }

        /**
         * Returns a set with an element pending, creating the next queued set once the current one
         * is drained and closing queued sets that turn out empty. Example: with three queued
         * entries where the second returns nothing, draining the first creates the second, closes
         * it and returns the third.
         */
        public Optional<ResultElementSet> currentResultSet() {
            if (!error.isPresent()) {
                try {
                    if (!currentResultSet.isPresent() && resultSets.isEmpty()) {
                        // Being asked with nothing current and nothing queued, for example when
                        // the input root has no child elements, is caught below and recorded as an
                        // error.
                        throw new IllegalStateException("No result available.");
                    }
                    if (!currentResultSet.isPresent() || !currentResultSet.get().hasNext()) {
                        if (resultSets.isEmpty()) {
                            // The last set has been drained; returning empty here records no
                            // error.
                            currentResultSet = Optional.empty();
                        } else {
                            ResultElementSet rs = resultSets.poll().get();
                            while (!rs.hasNext() && !resultSets.isEmpty()) {
                                rs.close();
                                rs = resultSets.poll().get();
                            }
                            if (rs.hasNext()) {
                                currentResultSet = Optional.of(rs);
                            } else {
                                rs.close();
                                currentResultSet = Optional.empty();
                            }
                        }
                    }
                    return currentResultSet;
                } catch (Throwable e) {
                    // Any failure, including the wrapped SQLException from a supplier or a
                    // RuntimeException from hasNext, is stored rather than thrown and closes the
                    // connection; callers check error() afterwards.
                    error = Optional.of(e);
                    close();
                }
            }
            return Optional.empty();
        }

        public Optional<Throwable> error() {
            return error;
        }

        @Override
        public void close() {
            // Only the current set and the connection are closed; queued suppliers that were never
            // evaluated are dropped without running.
            try {
                if (currentResultSet.isPresent()) {
                    currentResultSet.get().close();
                    currentResultSet = Optional.empty();
                }
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
                LOGGER.warn("Could not close database connection.");
            }
        }

        /**
         * Nothing runs until get() is called, so a statement executes only when iteration reaches
         * its entry.
         */
        private Supplier<ResultElementSet> createResultElementSet(final Element e) {
            return () -> {
                ExecuteStatementParameter esp = new ExecuteStatementParameter();
                esp.columnCase = config.getColumnCase();
                esp.addmeta = config.getAddMetaDataForQueries();
                esp.entry = e;

                String op = esp.entry.getName();
                // The counter advances for every started entry, even when resulttag is given; for
                // example, a third entry without resulttag is tagged statement3.
                String defaultTag = "statement" + statementCount.incrementAndGet();
                String attribValue = esp.entry.attributeValue("resulttag", defaultTag);
                // An explicit but empty resulttag falls back to the numbered default.
                esp.tag = attribValue.isEmpty() ? defaultTag : attribValue;
                // Format and timezone on the entry override the root-level defaults.
                esp.format = esp.entry.attributeValue("format", defaultFormat);
                esp.timezone = esp.entry.attributeValue("timezone", defaultTimezone);
                LOGGER.info("Starting with statement: " + esp.tag);
                Handler handler = HANDLER_MAP.get(op);

                try {
                    try {
                        if (handler != null) {
                            // The commit mode's afterStatement hook in the finally block runs even
                            // when cursor throws.
                            return handler.cursor(connection, esp);
                        }
                        LOGGER.warn("No such operation: " + op);
                        // An unknown operation gets a set with no statements, which reports no
                        // elements and is skipped.
                        return new StatementResultElementSet(esp, new ArrayList<>());
                    } finally {
                        config.getCommitMode().afterStatement(connection);
                    }
                } catch (SQLException ex) {
                    // Wrapped because Supplier cannot throw checked exceptions; the exception
                    // surfaces in currentResultSet's catch.
                    throw new RuntimeException(ex);
                }
            };
        }
    }

    public static class Configuration extends DB.Configuration {
        /**
         * Integer.MAX_VALUE is the fetch-all marker that fetchAll checks.
         */
        @AdapterParameter(defaultValue = "1",
                description = "Defines how many entries should be fetched and returns with status 1 if data is avaiable or 0 if the result is empty. If fetch size is less than 1 the complete data will be fetched.",
                optional = true, dataType = AdapterParameterDataType.INTEGER)
        private int fetchSize = Integer.MAX_VALUE;

        /**
         * A value of 0 is replaced by the action id in init. The id is part of the process context
         * key, so instances with the same id share one State.
         */
        @AdapterParameter(defaultValue = "0", description = "The Id for the adapter (default is action id).", optional = true,
                dataType = AdapterParameterDataType.INTEGER)
        private long id = 0;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getFetchSize() {
            return fetchSize;
        }

        public void setFetchSize(int fetchSize) {
            // Values of 0 or below are stored as Integer.MAX_VALUE, so setFetchSize(0) makes
            // fetchAll() true.
            this.fetchSize = fetchSize > 0 ? fetchSize : Integer.MAX_VALUE;
        }

        /**
         * Also true when Integer.MAX_VALUE is set explicitly.
         */
        public boolean fetchAll() {
            return fetchSize == Integer.MAX_VALUE;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcIterator.class);

    /**
     * Maps input element names to handlers and is shared by all instances; names not listed get an
     * empty result set.
     */
    private static final Map<String, Handler> HANDLER_MAP = new ConcurrentHashMap<>();

    private Configuration config = new Configuration();
    private Status status;

    static {
        HANDLER_MAP.put("statement", new StatementHandler());
        HANDLER_MAP.put("statementbatch", new StatementBatchHandler());
        HANDLER_MAP.put("preparedstatement", new PreparedStatementHandler(ExecutionMode.NORMAL));
        HANDLER_MAP.put("preparedstatementbatch", new PreparedStatementHandler(ExecutionMode.BATCH));
        HANDLER_MAP.put("namedpreparedstatement", new NamedPreparedStatementHandler(ExecutionMode.NORMAL));
        HANDLER_MAP.put("namedpreparedstatementbatch", new NamedPreparedStatementHandler(ExecutionMode.BATCH));
        HANDLER_MAP.put("callablestatement", new CallableStatementHandler());
        HANDLER_MAP.put("callablestatementbatch", new CallableStatementBatchHandler());
    }

    /**
     * Must run before any operation, since it sets the status used for every result and fixes the
     * id that keys the State.
     */
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
        if (getConfigurationBean().getId() == 0) {
            getConfigurationBean().setId(actionId);
        }
    }

    @Override
    public Configuration getConfigurationBean() {
        return config;
    }

    /**
     * Nothing to do here; resources are released by the final Iterate call or by Clean.
     */
    public void cleanup() throws AdapterException {
        // is done in adapter operation
    }

    @AdapterOperation(name = "Clean")
    public X4Document doClean(X4Document input) {
        // The input is returned unchanged; without a stored State this has no effect.
        Optional<State> state = readStateFromProcessContext();
        if (state.isPresent()) {
            state.get().close();
            cleanProcessContext();
        }
        return input;
    }

    @AdapterOperation(name = "Iterate")
    public X4Document doIterate(X4Document input) {
        try {
            // Failures while creating the State, whether JNDI, input parsing or SQL, become
            // text/plain documents with status error.
            return fetchResultElements(getOrCreateState(input));
        } catch (SQLException sqlex) {
            return handleException(sqlex, "Problems in database operation.", "Database operation failed: ");
        } catch (NamingException namex) {
            return handleException(namex, "JNDI Problems while creating connection to Database.",
                    "Cound not connect to database. ");
        } catch (Exception e) {
            return handleException(e, "Problems in database operation.", "Database operation failed: ");
        }
    }

    /**
     * Marks the status as error and returns the prefixed exception message as a plain-text UTF-8
     * document.
     */
    private X4Document handleException(Throwable ex, String logMessage, String documentMessage) {
        status.setError();
        LOGGER.error(logMessage, ex);
        return X4DocumentFactory.createX4Document(documentMessage + ex.getMessage(), "UTF-8", "text/plain");

    }

    private State getOrCreateState(X4Document input) throws SQLException, NamingException, DocumentException {
        Optional<State> state = readStateFromProcessContext();
        // Only the call that creates the State reads the input; later calls reuse the stored
        // State.
        if (!state.isPresent()) {
            State newState = createAndInitializeState(input);
            ProcessContext.set(JdbcIterator.class.getName() + "." + getConfigurationBean().getId(), newState);
            state = Optional.of(newState);
        }
        return state.get();
    }

    private Optional<State> readStateFromProcessContext() {
        try {
            return Optional.ofNullable(
                    (State) ProcessContext.get(JdbcIterator.class.getName() + "." + getConfigurationBean().getId()));
        } catch (ClassCastException e) {
            // A value of another type under this key counts as absent, and getOrCreateState then
            // overwrites it.
            return Optional.empty();
        }
    }

    private void cleanProcessContext() {
        ProcessContext.remove(JdbcIterator.class.getName() + "." + getConfigurationBean().getId());
    }

    private State createAndInitializeState(X4Document input) throws SQLException, NamingException, DocumentException {
        Element inputRoot = input.getAsDocument().getRootElement();
        // The root's format and timezone attributes become the defaults for every entry.
        State newState = new State(ConnectionProvider.INSTANCE.getConnection(config), config,
                inputRoot.attributeValue("format"), inputRoot.attributeValue("timezone"));
        // The commit mode is applied to the connection before any statement runs.
        config.getCommitMode().setCommitMode(newState.connection);
        // Only suppliers are queued here; no statement has been executed yet.
        newState.resultSets.addAll(
                DOM4jUtils.elements(inputRoot).stream().map(newState::createResultElementSet).collect(Collectors.toList()));
        return newState;
    }

    private X4Document fetchResultElements(State currentState) {
        try {
            Document doc = DocumentFactory.getInstance().createDocument();
            Element outputRoot = doc.addElement("Data");
            // Present only with an element pending, so the first next in either loop has something
            // to read.
            Optional<ResultElementSet> resultSet = currentState.currentResultSet();
            if (resultSet.isPresent()) {
                // Fetch-all mode drains every queued set in one call.
                if (config.fetchAll()) {
                    do {
                        outputRoot.add(resultSet.get().next());
                        if (!resultSet.get().hasNext()) {
                            // Moves on to the next non-empty set once the current one is drained;
                            // empty ends the loop.
                            resultSet = currentState.currentResultSet();
                        }
                    } while (resultSet.isPresent() && resultSet.get().hasNext());
                    // The commit hooks run only when no error was recorded while switching sets.
                    if (!currentState.error().isPresent()) {
                        config.getCommitMode().afterStatement(currentState.connection);
                        config.getCommitMode().afterDocument(currentState.connection);
                    }
                } else {
                    // Page mode reads only from the current set, so a page ends early when that
                    // set runs out, and the next call moves on.
                    int fetched = 0;
                    while (fetched < config.getFetchSize() && resultSet.get().hasNext()) {
                        fetched++;
                        // On the last slot of a page larger than 1, while the statement's metadata
                        // is still pending behind more elements, a bare copy of the metadata fills
                        // the slot instead of consuming one. Example with fetchSize 3 and five
                        // rows: the pages are row1, row2, copy; row3, row4, copy; row5 and then
                        // the metadata wrapped in the result tag.
                        if (resultSet.get().metadata().isPresent() && fetched == config.getFetchSize() && fetched > 1
                                && !resultSet.get().isNextMetadata()) {
                            outputRoot.add(resultSet.get().metadata().get().createCopy());
                        } else {
                            outputRoot.add(resultSet.get().next());
                        }
                    }
                }
                // Catches errors that currentResultSet recorded instead of throwing.
                if (currentState.error().isPresent()) {
                    status.setError();
                    return handleException(currentState.error().get(), "Problems in database operation.",
                            "Database operation failed: ");
                }
                // Status OK means a result document was returned and iteration may continue.
                status.setOk();
            } else {
                // Nothing is left: the hooks run, then the State is finished.
                if (!currentState.error().isPresent()) {
                    config.getCommitMode().afterStatement(currentState.connection);
                    config.getCommitMode().afterDocument(currentState.connection);
                }
                // The key is removed before closing, so the next Iterate call builds a new State
                // from its input.
                cleanProcessContext();
                currentState.close();
                if (currentState.error().isPresent()) {
                    status.setError();
                    return handleException(currentState.error().get(), "Problems in database operation.",
                            "Database operation failed: ");
                }
                // Status 0 tells the caller the iteration has ended.
                status.setStatus(0);
            }
            return X4DocumentFactory.createX4Document(doc);
        } catch (SQLException sqlex) {
            return handleException(sqlex, "Problems in database operation.", "Database operation failed: ");
        } catch (Exception e) {
            return handleException(e, "Problems in database operation.", "Database operation failed: ");
        }
    }
}
