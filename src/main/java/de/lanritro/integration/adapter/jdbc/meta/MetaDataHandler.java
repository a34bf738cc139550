/*
 * Base for handlers that turn one JDBC metadata query into result elements. handle and cursor
 * first copy the entry's schema, catalog, table and column texts into instance fields, then call
 * the subclass's handleObjectMetaData, which reads those fields to build its query. Because the
 * fields are shared state, both methods are synchronized.
 */
package de.lanritro.integration.adapter.jdbc.meta;

import de.lanritro.integration.adapter.jdbc.DbTools;
import de.lanritro.integration.adapter.jdbc.ExecuteStatementParameter;
import de.lanritro.integration.adapter.jdbc.Handler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public abstract class MetaDataHandler implements Handler {

    protected String query_schema = null;
    public String query_catalog = null;
    protected String query_tablename = null;
    protected String query_column = null;


    @Override
    public synchronized long handle(Connection connection, ExecuteStatementParameter esp) throws SQLException {

        setInputTagStrings(esp.entry);

        DatabaseMetaData dbmeta = connection.getMetaData();

        // Try-with-resources closes the result set once it has been converted into elements in
        // esp.results.
        try (ResultSet res = handleObjectMetaData(dbmeta, null)) {
            DbTools.resulsetToXml(esp, res);
            return esp.results.size();
        }
    }

    @Override
    public synchronized ResultElementSet cursor(Connection connection, ExecuteStatementParameter esp) throws SQLException {

        setInputTagStrings(esp.entry);

        DatabaseMetaData dbmeta = connection.getMetaData();

        // Unlike handle, this leaves the result set open and hands it to the returned cursor.
        return new SimpleResultElementSet(esp, handleObjectMetaData(dbmeta, null));
    }

    protected void setInputTagStrings(Element entry) {

        query_schema = getTextFromTag(entry, "schema");
        query_catalog = getTextFromTag(entry, "catalog");
        query_tablename = getTextFromTag(entry, "table");
        query_column = getTextFromTag(entry, "column");
    }

    private String getTextFromTag(Element el, String tagname) {

        Element tag = el.element(tagname);

        // A missing tag and an empty one both give null, so an empty table tag is treated the same
        // as no table tag.
        if (tag != null && tag.getText().length() > 0)
            return tag.getText();
        else
            return null;
    }

    public abstract ResultSet handleObjectMetaData(DatabaseMetaData dbmeta, Element baseElement) throws SQLException;

}
