package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.server.ExampleHost;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.dom4j.DocumentHelper;

/** Runs an adapter's operation through the example host, as the server does. */
public final class Run {

    private Run() {
    }

    /** The adapter on the in-memory HSQLDB database of that name, with further parameters. */
    public static ExampleHost host(Class<?> adapter, String database, String... parameters) throws Exception {
        // The two fixed parameters come first, then the caller's. Hence the size plus 2.
        String[] all = new String[parameters.length + 2];
        all[0] = "ConnectionUrl=jdbc:hsqldb:mem:" + database;
        all[1] = "User=SA";
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        return new ExampleHost(adapter.getName(), 1, all);
    }

    /** A DB adapter on that database, after it made table t (id, name) holding the rows given as SQL values. */
    public static ExampleHost withTable(String database, String values) throws Exception {
        ExampleHost db = host(DB.class, database);
        // With no values the INSERT is left out, as "INSERT INTO t VALUES " alone is no valid SQL.
        call(db, "execute", "<Input><statement><sql>CREATE TABLE t (id INTEGER, name VARCHAR(9))</sql>"
                + (values.isEmpty() ? "" : "<sql>INSERT INTO t VALUES " + values + "</sql>") + "</statement></Input>");
        return db;
    }

    /** The returned document without its XML declaration, its quotes made single to compare. */
    public static String call(ExampleHost host, String operation, String input) throws Exception {
        // Drops a leading XML declaration and turns every double quote into a single one. This
        // includes quotes in text content, so expected strings use single quotes only.
        return host.call(operation, X4DocumentFactory.createX4Document(DocumentHelper.parseText(input))).toString()
                .replaceFirst("^<\\?xml[^>]*>\\s*", "").replace('"', '\'');
    }
}
