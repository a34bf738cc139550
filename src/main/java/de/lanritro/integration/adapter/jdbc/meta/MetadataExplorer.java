/*
 * Runs the adapter's execute operation: each child of the input root names a metadata operation,
 * which is looked up in a shared handler table and run over one JDBC connection. A single
 * parameter object is reused across children, with entry, tag, results and restrictions reset per
 * child. Every produced element is appended under a Data root. Connection failure or any exception
 * yields a plain-text error document and an error status instead.
 */
package de.lanritro.integration.adapter.jdbc.meta;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.jdbc.ConfigurationBase;
import de.lanritro.integration.adapter.jdbc.ConnectionProvider;
import de.lanritro.integration.adapter.jdbc.CopyHandler;
import de.lanritro.integration.adapter.jdbc.ExecuteStatementParameter;
import de.lanritro.integration.adapter.jdbc.Handler;
import de.lanritro.integration.adapter.jdbc.getter.MetadataGetterFactory;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class of the X4Adapter
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        configurationBeanClass = ConfigurationBase.class,
        category = "Databases",
        description = "Connects to a JDBC database using a JNDI name and retrieves database metadata, as well as metadata for tables, columns and primary and foreign keys."
                + " As input, the adapter expects an XML document with adapter-specific structures to retrieve the respective metadata.",
        version = "1.0.0",
        displayName = "JDBC Metadata Explorer"
)
@ConnectorIcon
public class MetadataExplorer implements Adapter {

    public static final Logger LOGGER = LoggerFactory.getLogger(MetadataExplorer.class);

    /**
     * Static, so all adapter instances share these handler objects; the base metadata handler's
     * handle and cursor synchronize because their query fields live on these shared objects.
     */
    private final static Map<String, Handler> HANDLER_MAP = new ConcurrentHashMap<>();

    static {
        HANDLER_MAP.put("tablecolumns", new ColumnMetaDataHandler());
        HANDLER_MAP.put("tablemetadata", new TableMetaDataHandler());
        HANDLER_MAP.put("databasemeta", new DBMetaDataHandler());
        HANDLER_MAP.put("primarykeys", new PrimaryKeysMetaDataHandler());
        HANDLER_MAP.put("foreignkeys", new ForeignKeysMetaDataHandler());
        HANDLER_MAP.put("exportedkeys", new ExportedKeysMetaDataHandler());
        HANDLER_MAP.put("copy", new CopyHandler());
    }

    /**
     * Per-instance settings returned by getConfigurationBean; doexecute reads the column case and
     * the connection parameters from it.
     */
    private final ConfigurationBase conf = new ConfigurationBase();

    private Status status;
    @SuppressWarnings("unused")
    private long actionId;

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
        this.actionId = actionId;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    @AdapterOperation(name = "execute")
    public X4Document doexecute(X4Document input) {
        try {
            Element inputRoot = input.getAsDocument().getRootElement();

            Document doc = DocumentFactory.getInstance().createDocument();
            Element outputRoot = doc.addElement("Data");

            ExecuteStatementParameter esp = new ExecuteStatementParameter();
            esp.getterFactory = MetadataGetterFactory.getInstance();
            esp.columnCase = conf.getColumnCase();
            esp.addmeta = false;

            long totalCount = 0;
            try (Connection connection = ConnectionProvider.INSTANCE.getConnection(conf)) {

                // A null connection ends the run early with an error status and a plain-text
                // message, and no input entry is processed.
                if (connection == null) {
                    status.setError();
                    return X4DocumentFactory.createX4Document("Cound not connect to database.", "UTF-8", "text/plain");

                }
                // i counts every child entry, known or not, so default tags stay in step with
                // input positions.
                int i = 1;
                for (Element entry : DOM4jUtils.elements(inputRoot)) {

                    esp.entry = entry;
                    String op = esp.entry.getName();

                    String defaultTag = "statement" + i;
                    String attribValue = esp.entry.attributeValue("resulttag", defaultTag);

                    // A missing or empty resulttag falls back to the default; for the third child
                    // without one, the tag is statement3.
                    esp.tag = (attribValue.isEmpty()) ? defaultTag : attribValue;

                    LOGGER.info("Starting with statement: " + esp.tag);

                    Handler handler = HANDLER_MAP.get(op);
                    if (handler != null) {

                        esp.results = new LinkedList<>();
                        // An absent restriction element gives null here.
                        esp.resultSetRestrictions = entry.element("resultsetRestriction");

                        long count = handler.handle(connection, esp);
                        for (Element result : esp.results) {
                            outputRoot.add(result);
                            totalCount++;
                        }
                        // totalCount adds both the number of elements appended and the count the
                        // handler returned; for example DBMetaDataHandler with two schemas adds 1
                        // and then 2.
                        totalCount += count;
                    } else {
                        LOGGER.warn("No such operation: " + op);
                    }

                    i++;
                }
            }
            // When no elements were appended and no rows were reported, this is signalled through
            // the timeout-exceeded status, while the empty Data document is still returned.
            if (totalCount == 0) {
                status.setTimeoutExceed();
            }
            return X4DocumentFactory.createX4Document(doc);

        } catch (Exception e) {
            // Any failure, including SQL errors from a handler, marks the status as error and
            // returns the exception message as plain text.
            status.setError();

            LOGGER.warn("Problems in database operation.", e);
            return X4DocumentFactory.createX4Document("Database operation failed: " + e.getMessage(), "UTF-8", "text/plain");
        }

    }

    @Override
    public Object getConfigurationBean() {
        return conf;
    }
}
