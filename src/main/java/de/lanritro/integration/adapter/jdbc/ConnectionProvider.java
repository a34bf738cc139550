/*
 * Opens a database connection from an adapter configuration, either through a DataSource bound
 * under a JNDI name or through one built from a connection URL with user and password. Exactly one
 * of the two sources must be set, and the caller owns the returned connection and must close it.
 */
package de.lanritro.integration.adapter.jdbc;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.jdbc.url.ConnectionUrls;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectionProvider {

  public static final ConnectionProvider INSTANCE = new ConnectionProvider();

  private ConnectionProvider() {}

  public Connection  getConnection(ConfigurationBase conf) throws SQLException, NamingException{

    Context initContext = new InitialContext();
    Connection connection;

    String jndiName = conf.getJndiName();
    // isNullOrEmpty treats whitespace as a value, so a JNDI name of a single space counts as set.
    if (Strings.isNullOrEmpty(jndiName) && Strings.isNullOrEmpty(conf.getConnectionUrl())) {

      throw new SQLException("No JNDI name or connection url given.");

    } else if (!Strings.isNullOrEmpty(jndiName) && !Strings.isNullOrEmpty(conf.getConnectionUrl())) {

      throw new SQLException("JNDI name and connection url given. You can only choose one of both.");

    } else {

      DataSource ds;

      if (!Strings.isNullOrEmpty(jndiName)) {
        // A bound object that is not a DataSource fails here with a ClassCastException.
        ds = (DataSource) initContext.lookup(jndiName);
      } else {
        ds = ConnectionUrls.INSTANCE.getDataSource(conf.getConnectionUrl(), conf.getUser(), conf.getPassword());
      }

      connection = ds.getConnection();
    }

    return connection;
  }
}
