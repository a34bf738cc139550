package de.lanritro.integration.adapter.jdbc.url;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * DataSources for JDBC connection urls: one connection pool for each url, user and password, connecting through the
 * JDBC driver on the class path.
 */
public class ConnectionUrls {

  public static final ConnectionUrls INSTANCE = new ConnectionUrls();

  private final Map<List<String>, DataSource> dataSources = new ConcurrentHashMap<>();

  private ConnectionUrls() {}

  public DataSource getDataSource(String url, String user, String password) {
    return dataSources.computeIfAbsent(Arrays.asList(url, user, password), key -> {
      BasicDataSource ds = new BasicDataSource();
      ds.setUrl(url);
      ds.setUsername(user);
      ds.setPassword(password);
      return ds;
    });
  }
}
