/*
 * Runs the JDBC adapter's execute operation, where each child of the input root is an entry whose
 * element name selects a handler. Every handler writes its result elements into one output
 * document. A single connection from ConnectionProvider serves all entries in order. The
 * configured commit mode is applied before the first entry, after each handled entry and after the
 * last. One ExecuteStatementParameter is reused across entries and refilled before each handler
 * call, and any exception ends the run with a plain-text error document and the status set to
 * error.
 */
package de.lanritro.integration.adapter.jdbc;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(configurationBeanClass=DB.Configuration.class,
                    description="Connects to a JDBC database using a JNDI name and executes one or multiple database statements handed over as input XML document with an adapter-specific structure.",
                    category="Databases",
                    displayName="JDBC Connector",
                    version="1.0.0")
@ConnectorIcon
public class DB implements Adapter
{
  private static final String PROBLEMS_IN_DATABASE_OPERATION = "Problems in database operation.";

  public static final Logger LOGGER = LoggerFactory.getLogger(DB.class);

  /**
   * Keyed by entry element name, with one handler instance per key shared by all adapter instances
   * and calls. The normal and batch variants of prepared and named prepared statements share a
   * class and differ only in ExecutionMode.
   */
  private static final Map<String, Handler> HANDLER_MAP = new ConcurrentHashMap<>();
  static {
    HANDLER_MAP.put("statement",                  new StatementHandler());
    HANDLER_MAP.put("statementbatch",             new StatementBatchHandler());
    HANDLER_MAP.put("preparedstatement",          new PreparedStatementHandler(ExecutionMode.NORMAL));
    HANDLER_MAP.put("preparedstatementbatch",     new PreparedStatementHandler(ExecutionMode.BATCH));
    HANDLER_MAP.put("namedpreparedstatement",     new NamedPreparedStatementHandler(ExecutionMode.NORMAL));
    HANDLER_MAP.put("namedpreparedstatementbatch",new NamedPreparedStatementHandler(ExecutionMode.BATCH));
    HANDLER_MAP.put("callablestatement",          new CallableStatementHandler());
    HANDLER_MAP.put("callablestatementbatch",     new CallableStatementBatchHandler());
    HANDLER_MAP.put("copy",                       new CopyHandler());
  }

  private final Configuration conf = new Configuration();
  /**
   * Set by init. doexecute uses it to flag errors and the zero-count case, so init has to run
   * before doexecute.
   */
  private Status status;

  /**
   * Initialize method for adapter.
   */
  public void init(Status status, long actionId, ProjectExplorer explorer) throws AdapterException {
    this.status = status;
  }

  /**
   * Cleanup method for adapter
   */
  public void cleanup() throws AdapterException {
  }

  /**
   * Main operation that executes all actions (entries) provided in the input
   * document.
   *
   * @param input The input document for the execution of this operation.
   *
   */
  @AdapterOperation(name = "execute")
  public X4Document doexecute(X4Document input) {

    // Created once and overwritten for each entry, so a handler sees the current entry's tag,
    // format, timezone and result list in it.
    ExecuteStatementParameter esp = new ExecuteStatementParameter();

    long totalCount = 0;

    // try-with-resources closes the connection on every exit, including after an exception has
    // been turned into an error document.
    try (Connection connection = ConnectionProvider.INSTANCE.getConnection(this.conf)) {
      Element inputRoot = input.getAsDocument().getRootElement();

      Document doc = DocumentFactory.getInstance().createDocument();
      // The root name is resolved here, inside the try, so an invalid configured name throws
      // IllegalArgumentException after the connection is open and ends in the error document.
      Element outputRoot = doc.addElement(getRootElementNameByParameter());

      esp.columnCase = conf.getColumnCase();
      // Root-level format and timezone act as document defaults, and each entry's own attribute
      // overrides them. If neither has the attribute, the value stays null.
      String defaultFormat = inputRoot.attributeValue("format");
      String defaultTimezone = inputRoot.attributeValue("timezone");

      CommitMode commitMode = conf.getCommitMode();
      esp.addmeta = conf.getAddMetaDataForQueries();

      // An unrecognised configured mode has already become AUTO in getCommitMode.
      commitMode.setCommitMode(connection);

      int i = 1;
      for (Element entry : DOM4jUtils.elements(inputRoot)) {

        esp.entry = entry;
        String op = esp.entry.getName();
        // i counts every entry, including those with no handler, so after an unknown second entry
        // the third still defaults to statement3.
        String defaultTag = "statement" + i;

        String attribValue = esp.entry.attributeValue("resulttag", defaultTag);
        // attributeValue returns the default only when the attribute is absent, so an empty
        // resulttag is mapped to the default here.
        esp.tag = attribValue.isEmpty() ? defaultTag : attribValue;

        esp.format = esp.entry.attributeValue("format", defaultFormat);
        esp.timezone = esp.entry.attributeValue("timezone", defaultTimezone);

        LOGGER.info("Starting with statement: " + esp.tag);

        Handler handler = HANDLER_MAP.get(op);

        if (handler != null) {
          // A fresh list per entry keeps each handler's results apart until they are moved to the
          // output root in their original order.
          esp.results = new LinkedList<>();

          long count = handler.handle(connection, esp);

          for(Element result : esp.results) {
            outputRoot.add(result);
          }

          // This runs only for entries with a handler. An unknown entry is logged and skipped
          // without a commit.
          commitMode.afterStatement(connection);

          totalCount += count;
        } else {
          LOGGER.warn("No such operation: " + op);
        }

        i++;
      }

      commitMode.afterDocument(connection);

      // If handlers report 0 in total, as with a document of only copy entries, the status is set
      // to timeout-exceeded even though the document is still returned.
      if (totalCount == 0) {
        this.status.setTimeoutExceed();
      }

      return X4DocumentFactory.createX4Document(doc);
    } catch (SQLException sqlex) {
      return handleException(sqlex, PROBLEMS_IN_DATABASE_OPERATION, "Database operation failed: ");
    } catch (NamingException namex) {
      return handleException(namex, "JNDI Problems while creating connection to Database.", "Cound not connect to database. ");
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException gets no prefix, so the document text is just the exception
      // message, such as the root-name rule violation.
      return handleException(e, PROBLEMS_IN_DATABASE_OPERATION, "");
    } catch (Exception e) {
      return handleException(e, PROBLEMS_IN_DATABASE_OPERATION, "Database operation failed: ");
    }
  }

  /**
   * Marks the status as error and logs the full exception. It returns only the prefix plus the
   * exception message, as a UTF-8 text/plain document.
   */
  private X4Document handleException(Exception ex, String logMessage, String documentMessage) {
    this.status.setError();
    LOGGER.error(logMessage, ex);
    return X4DocumentFactory.createX4Document(documentMessage + ex.getMessage(), "UTF-8", "text/plain");
  }

  @Override
  public Object getConfigurationBean() {
    return this.conf;
  }

  private String getRootElementNameByParameter() {
    if (Strings.isNullOrEmpty(this.conf.getRootElementName())) {
      return "Data";
    } else {
      validateRootElementName();
      return this.conf.getRootElementName();
    }
  }

  private void validateRootElementName() {
    if(!matchElementName()) {
      throw new IllegalArgumentException("Parameter \"RootElementName\" with value (" + this.conf.getRootElementName() + ") doesn't follow the naming rules.");
    }
  }

  private boolean matchElementName() {
    // The first character must be a letter, underscore or colon, then letters, digits,
    // underscores, colons or dots follow. So my.root passes, while 1root and my-root fail.
    return this.conf.getRootElementName().matches("[a-zA-Z_:]([a-zA-Z0-9_:.])*");
  }

  /**
   * Configuration parameters for the JDBC adapter.
   */
  public static class Configuration extends ConfigurationBase {

    /**
     * Kept as the raw string and converted on each getCommitMode call. Null or any name that is
     * not an exact constant yields AUTO, because forString catches every exception valueOf throws.
     */
    @AdapterParameterIdOverride("CommitMode")
    @AdapterParameter(dataType=AdapterParameterDataType.ARRAY,
        description="Defines the version to be used for commits",
        displayName="CommitMode",
        optional=true,
        defaultValue="AUTO"
        )
    @AllowedPropertiesValue({
        @AllowedPropertyValue(displayName="NONE", value="NONE"),
        @AllowedPropertyValue(displayName="AUTO", value="AUTO"),
        @AllowedPropertyValue(displayName="STATEMENT", value="STATEMENT"),
        @AllowedPropertyValue(displayName="DOCUMENT", value="DOCUMENT"),
        @AllowedPropertyValue(displayName="MANAGED", value="MANAGED")
    })
    private String commitMode;

    /**
     * Copied to esp.addmeta at the start of each run for the handlers to read.
     */
    @AdapterParameterIdOverride("AddMetaDataForQueries")
    @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
            description = "Controls whether database metadata should be output for each result set in the result XML document of the adapter, when an SQL query is executed (not available for  UPDATE, DELETE etc.)." +
                    " In batch mode (StatementBatch, PreparedStatementBatch, and CallableStatementBatch), this function is also not available.",
            displayName = "AddMetaDataForQueries",
            optional = true, defaultValue="false"
    )
    private boolean addMetaDataForQueries = false;

    public void setCommitMode(String commitMode) {
      this.commitMode = commitMode;
    }

    public CommitMode getCommitMode() {
      return CommitMode.forString(this.commitMode);
    }

    public void setAddMetaDataForQueries(boolean addMetaDataForQueries) { this.addMetaDataForQueries = addMetaDataForQueries; }

    public boolean getAddMetaDataForQueries() { return this.addMetaDataForQueries; }

  }
}
