/*
 * Holds the connection and output settings shared by JDBC adapter configurations, each exposed
 * through a getter and setter. Annotations on each field give its data type, display name and
 * optionality. ConnectionProvider reads the JNDI name, connection URL, user and password, and
 * requires exactly one of JNDI name and URL. DB reads the column case and root element name when
 * it builds its output.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBase {

    /**
     * This is mutually exclusive with connectionUrl, because ConnectionProvider rejects a
     * configuration with both set or with neither set.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING,
        description="JNDI name of the DataSource",
        displayName="JndiName",
        optional=true
    )
    @AdapterParameterIdOverride("JndiName")
    private String jndiName;

    /**
     * Stored as the enum but set from a string. The initializer matches the declared default, so
     * an unset bean behaves as NO_CHANGE.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.ARRAY,
        description="Case converstion for the names of the result columns",
        displayName="ColumnCase",
        optional=true,
        defaultValue="NO_CHANGE"
    )
    @AllowedPropertiesValue({
        @AllowedPropertyValue(displayName="NO_CHANGE", value="NO_CHANGE"),
        @AllowedPropertyValue(displayName="TO_LOWER", value="TO_LOWER"),
        @AllowedPropertyValue(displayName="TO_UPPER", value="TO_UPPER")
    })
    @AdapterParameterIdOverride("ColumnCase")
    private ColumnCase columnCase = ColumnCase.NO_CHANGE;

    @AdapterParameter(dataType=AdapterParameterDataType.STRING,
        description="A JDBC connection url to use for connecting the database",
        displayName="Connection URL",
        optional=true
    )
    private String connectionUrl;

    /**
     * User and password reach ConnectionUrls only on the connection-URL path; a DataSource found
     * by JNDI name never sees them.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING,
        description="Username to use for connection url authentication",
        displayName="User",
        optional=true
    )
    private String user;

    @AdapterParameter(dataType=AdapterParameterDataType.PASSWORD,
        description="Password to use for connection url authentication",
        displayName="Password",
        optional=true
    )
    private String password;

    /**
     * A null or empty value makes DB use Data as the root name. Any other value must match DB's
     * element-name pattern, or the whole execution ends with an error document.
     */
    @AdapterParameter(dataType=AdapterParameterDataType.STRING,
        description="Root Element name. If this parameter is empty (Data) will be the name by default",
        displayName="RootElement Name",
        optional=true
    )
    private String rootElementName;

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJndiName() {
      return jndiName;
    }

    public void setJndiName(String jndiName) {
      this.jndiName = jndiName;
    }

    public ColumnCase getColumnCase() {
      return columnCase;
    }

    /**
     * Enum.valueOf matches exactly and is case-sensitive, so TO_UPPER is accepted, while to_upper
     * or a value with spaces logs a warning and falls back to NO_CHANGE. Null or empty input falls
     * back without a warning.
     */
    public void setColumnCase(String columnCase) {
      if (columnCase == null || columnCase.length() == 0) {
        this.columnCase = ColumnCase.NO_CHANGE;
        return;
      }

      try {
        this.columnCase = ColumnCase.valueOf(columnCase);
      } catch (IllegalArgumentException e) {
        DB.LOGGER.warn("Unsupported columnCase: \"" + columnCase + "\" (falling back to NO_CHANGE)");
        this.columnCase = ColumnCase.NO_CHANGE;
      }
    }

    public String getRootElementName() { return rootElementName; }

    public void setRootElementName(String rootElementName) { this.rootElementName = rootElementName; }
}
