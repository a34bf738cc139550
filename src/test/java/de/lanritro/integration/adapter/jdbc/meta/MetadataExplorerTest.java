/*
 * Checks the metadata explorer, which answers entries such as databasemeta, tablemetadata,
 * primarykeys and foreignkeys with XML built from the JDBC metadata of an in-memory HSQLDB
 * database. A DB host first creates two tables linked by a foreign key. One document then queries
 * them, and each resultsetRestriction keeps only the labelled columns. A second test reads a
 * metadata cursor directly and checks that it yields each row only once.
 */
package de.lanritro.integration.adapter.jdbc.meta;

import static de.lanritro.integration.adapter.jdbc.Run.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterators;

import de.lanritro.integration.adapter.jdbc.ColumnCase;
import de.lanritro.integration.adapter.jdbc.DB;
import de.lanritro.integration.adapter.jdbc.ExecuteStatementParameter;
import de.lanritro.integration.adapter.jdbc.Run;
import de.lanritro.integration.adapter.jdbc.getter.MetadataGetterFactory;
import de.lanritro.integration.adapter.jdbc.url.ConnectionUrls;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** The JDBC Metadata Explorer's jobs in one document over two related tables. */
class MetadataExplorerTest {

    @Test
    void exploresTwoRelatedTables() throws Exception {
        // B.a_id references A.id, so A exports one key and B imports one.
        call(Run.host(DB.class, "meta"), "execute", "<Input><statement><sql>CREATE TABLE a (id INTEGER PRIMARY KEY)</sql>"
                + "<sql>CREATE TABLE b (id INTEGER PRIMARY KEY, a_id INTEGER REFERENCES a(id))</sql></statement></Input>");
        // Each entry names its result element with resulttag; the copy entry at the end shows that
        // copy also works in this adapter.
        String out = call(Run.host(MetadataExplorer.class, "meta"), "execute", "<Input><databasemeta resulttag='db'/>"
                + "<tablemetadata resulttag='table'><schema>PUBLIC</schema>"
                + "<resultsetRestriction><x label='TABLE_NAME'/><x label='TABLE_TYPE'/></resultsetRestriction></tablemetadata>"
                + "<tablecolumns resulttag='column'><schema>PUBLIC</schema><table>B</table>"
                + "<resultsetRestriction><x label='COLUMN_NAME'/></resultsetRestriction></tablecolumns>"
                + "<primarykeys resulttag='pk'><table>A</table>"
                + "<resultsetRestriction><x label='COLUMN_NAME'/></resultsetRestriction></primarykeys>"
                + "<foreignkeys resulttag='fk'><table>B</table>"
                + "<resultsetRestriction><x label='PKTABLE_NAME'/><x label='FKCOLUMN_NAME'/></resultsetRestriction></foreignkeys>"
                + "<exportedkeys resulttag='ek'><table>A</table>"
                + "<resultsetRestriction><x label='FKTABLE_NAME'/></resultsetRestriction></exportedkeys>"
                + "<copy resulttag='c'><x/></copy></Input>");
        // The database entry becomes attributes of db, followed by one Schema element per schema.
        // Unquoted table and column names come back upper case.
        assertTrue(out.matches("<Data><db product-name='HSQL Database Engine' [^>]*supports-batch-updates='true'[^>]*>"
                + "<Schema><TABLE_SCHEM>INFORMATION_SCHEMA</TABLE_SCHEM>.*?</Schema>"
                + "<Schema><TABLE_SCHEM>PUBLIC</TABLE_SCHEM>.*?</Schema><Schema>.*?</Schema></db>"
                + "<table><TABLE_NAME>A</TABLE_NAME><TABLE_TYPE>TABLE</TABLE_TYPE></table>"
                + "<table><TABLE_NAME>B</TABLE_NAME><TABLE_TYPE>TABLE</TABLE_TYPE></table>"
                + "<column><COLUMN_NAME>ID</COLUMN_NAME></column><column><COLUMN_NAME>A_ID</COLUMN_NAME></column>"
                + "<pk><COLUMN_NAME>ID</COLUMN_NAME></pk>"
                + "<fk><PKTABLE_NAME>A</PKTABLE_NAME><FKCOLUMN_NAME>A_ID</FKCOLUMN_NAME></fk>"
                + "<ek><FKTABLE_NAME>B</FKTABLE_NAME></ek><c><x/></c></Data>"), out);
    }

    @Test
    void aMetadataCursorGivesEachRowOnce() throws Exception {
        call(Run.host(DB.class, "metacursor"), "execute", "<Input><statement><sql>CREATE TABLE a (id INTEGER)</sql>"
                + "<sql>CREATE TABLE b (id INTEGER)</sql></statement></Input>");
        // Builds the entry's parameter by hand with result tag table, so the handler can be called
        // without going through the adapter.
        ExecuteStatementParameter esp = new ExecuteStatementParameter(DocumentHelper.parseText("<tablemetadata><schema>PUBLIC"
                + "</schema><resultsetRestriction><x label='TABLE_NAME'/></resultsetRestriction></tablemetadata>").getRootElement(),
                "table", null, ColumnCase.NO_CHANGE, false);
        esp.getterFactory = MetadataGetterFactory.getInstance();
        // The restriction keeps only TABLE_NAME in each row element.
        esp.resultSetRestrictions = esp.entry.element("resultsetRestriction");
        List<String> tables = new ArrayList<>();
        // The connection comes from the same pool the hosts use for this url and user, and
        // try-with-resources returns it.
        try (Connection connection = ConnectionUrls.INSTANCE.getDataSource("jdbc:hsqldb:mem:metacursor", "SA", null).getConnection()) {
            // Takes at most 5 elements, so a cursor that repeated rows or never ended would show
            // more than the two expected tables.
            Iterators.limit(new TableMetaDataHandler().cursor(connection, esp), 5).forEachRemaining(e -> tables.add(e.asXML()));
        }
        assertEquals(List.of("<table><TABLE_NAME>A</TABLE_NAME></table>", "<table><TABLE_NAME>B</TABLE_NAME></table>"), tables);
    }
}
