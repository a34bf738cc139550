package de.lanritro.integration.adapter.jdbc.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * Handler to read the metadata for foreign keys of a table
 */

public class ForeignKeysMetaDataHandler extends MetaDataHandler {

    @Override
    public ResultSet handleObjectMetaData(DatabaseMetaData dbmeta, Element baseElement) throws SQLException {

        // Imported keys: the foreign key columns of the queried table and the primary keys they
        // reference.
        return dbmeta.getImportedKeys(this.query_catalog, this.query_schema, this.query_tablename);
    }
}
