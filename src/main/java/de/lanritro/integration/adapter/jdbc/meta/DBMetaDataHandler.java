/*
 * Reports database-wide properties and the list of schemas as one element. The overridden handle
 * names a root element after the caller's tag and lets handleObjectMetaData stamp capability flags
 * onto it as attributes. It then converts each schema row into a Schema element through a private
 * copy of the parameters and nests those under the root. That root becomes the single entry added
 * to the caller's results.
 */
package de.lanritro.integration.adapter.jdbc.meta;

import de.lanritro.integration.adapter.jdbc.DbTools;
import de.lanritro.integration.adapter.jdbc.ExecuteStatementParameter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handler to read database metadata
 */

public class DBMetaDataHandler extends MetaDataHandler {

    @Override
    public ResultSet handleObjectMetaData(DatabaseMetaData dbmeta, Element baseElement) throws SQLException {

        // String.valueOf turns a null product name into the text "null" rather than failing.
        baseElement.addAttribute("product-name", String.valueOf(dbmeta.getDatabaseProductName()));
        baseElement.addAttribute("readOnly", String.valueOf(dbmeta.isReadOnly()));
        baseElement.addAttribute("supports-stored-procedures", String.valueOf(dbmeta.supportsStoredProcedures()));
        baseElement.addAttribute("supports-batch-updates", String.valueOf(dbmeta.supportsBatchUpdates()));
        baseElement.addAttribute("all-tables-are-selectable", String.valueOf(dbmeta.allTablesAreSelectable()));
        baseElement.addAttribute("supports-outer-joins", String.valueOf(dbmeta.supportsOuterJoins()));
        baseElement.addAttribute("supports-convert", String.valueOf(dbmeta.supportsConvert()));
        baseElement.addAttribute("supports-group-by", String.valueOf(dbmeta.supportsGroupBy()));
        return dbmeta.getSchemas();
    }

    @Override
    public long handle(Connection connection, ExecuteStatementParameter esp) throws SQLException {


        setInputTagStrings(esp.entry);

        Element dbroot = DocumentHelper.createElement(esp.tag);

        // A separate parameter object with a fresh list keeps schema rows out of the caller's
        // results, so only the root gets added there.
        ExecuteStatementParameter tempEsp = cloneWithNewTag("Schema", esp);

        DatabaseMetaData dbmeta = connection.getMetaData();

        try (ResultSet res = handleObjectMetaData(dbmeta, dbroot)) {
            DbTools.resulsetToXml(tempEsp, res);
        }
        for (Element objectElement : tempEsp.results) {
            dbroot.add(objectElement);
        }
        esp.results.add(dbroot);
        // The count reports schema elements, not the one root element added; with three schemas
        // this returns 3.
        return tempEsp.results.size();
    }

    private ExecuteStatementParameter cloneWithNewTag(String newTag, ExecuteStatementParameter esp) {

        ExecuteStatementParameter e = new ExecuteStatementParameter();

        e.tag = newTag;
        e.addmeta = esp.addmeta;
        e.columnCase = esp.columnCase;
        e.entry = esp.entry;
        e.format = esp.format;
        e.results = new LinkedList<>();
        e.resultSetRestrictions = esp.resultSetRestrictions;
        e.timezone = esp.timezone;
        e.totalCount = 0;

        return e;
    }

}
