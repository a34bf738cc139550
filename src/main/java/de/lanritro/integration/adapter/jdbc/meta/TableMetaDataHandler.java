/*
 * Lists tables through JDBC getTables, narrowed by catalog, schema and table values from the
 * entry; the null type filter admits every table type.
 */
package de.lanritro.integration.adapter.jdbc.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * Handler to read the database table metadata
 */
public class TableMetaDataHandler extends MetaDataHandler {

    @Override
    public ResultSet handleObjectMetaData(DatabaseMetaData dbmeta, Element baseElement) throws SQLException {

        return dbmeta.getTables(this.query_catalog, this.query_schema, this.query_tablename, null);
    }
}
