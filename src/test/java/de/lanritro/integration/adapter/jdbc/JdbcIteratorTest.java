/*
 * Drives the JDBC iterator's Iterate operation page by page on named in-memory HSQLDB databases,
 * checking each page's text and the status that ends the run. Between calls the iterator keeps its
 * position in the ProcessContext under its class name, a dot and the Id parameter. Each test
 * therefore uses its own Id and checks that this entry is gone once the iteration ends, fails or
 * is cleaned. Every row carries a statementCount that keeps rising across pages within one entry.
 * Tables are created and counted through separate DB hosts on the same database name.
 */
package de.lanritro.integration.adapter.jdbc;

import static de.lanritro.integration.adapter.jdbc.Run.call;
import static de.lanritro.integration.adapter.jdbc.Run.withTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.jdbc.url.ConnectionUrls;
import de.lanritro.integration.server.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;

/** The JDBC Iterator's jobs: pages kept in the ProcessContext between calls. */
class JdbcIteratorTest {

    private static String count(String database) throws Exception {
        // An untagged statement's result is named statement1, and the unnamed COUNT(*) column
        // comes back as C1.
        return call(Run.host(DB.class, database), "execute", "<Input><statement><sql>SELECT COUNT(*) FROM t</sql></statement></Input>");
    }

    /** Each page of Iterate calls until one's status is not 1, and that status. */
    private static List<String> pages(ExampleHost iterator, String input) throws Exception {
        // Stops after 20 pages, so a status that stays OK cannot loop forever. The last element
        // records the ending status: 0 for a clean end and -1 for an error, as the expected lists
        // show.
        List<String> pages = new ArrayList<>();
        do {
            pages.add(call(iterator, "Iterate", input));
        } while (iterator.status() == Status.OK && pages.size() < 20);
        pages.add("status " + iterator.status());
        return pages;
    }

    @Test
    void iteratePagesBySize() throws Exception {
        // Three rows with FetchSize=2 give a page of 2, a page of 1, and then an empty Data page
        // with status 0 to mark the end.
        withTable("pages", "(1, 'a'), (2, 'b'), (3, 'c')");
        ExampleHost iterator = Run.host(JdbcIterator.class, "pages", "FetchSize=2", "Id=101");
        assertEquals(List.of("<Data><q statementCount='1'><ID>1</ID></q><q statementCount='2'><ID>2</ID></q></Data>",
                "<Data><q statementCount='3'><ID>3</ID></q></Data>", "<Data/>", "status 0"),
                pages(iterator, "<Input><statement resulttag='q'><sql>SELECT id FROM t ORDER BY id</sql></statement></Input>"));
        // Once the iteration has ended, its saved state under key suffix .101 has been removed.
        assertNull(ProcessContext.get(JdbcIterator.class.getName() + ".101"));
    }

    @Test
    void iterateOverSeveralStatementsAndRows() throws Exception {
        withTable("rows", "(1, 'a'), (2, 'b')");
        // Without FetchSize, each page holds one result. statementCount runs 1 to 4 across both
        // sql elements of the first entry, then restarts at 1 for the prepared entry.
        ExampleHost iterator = Run.host(JdbcIterator.class, "rows", "Id=102");
        assertEquals(List.of("<Data><s statementCount='1'><ID>1</ID></s></Data>", "<Data><s statementCount='2'><ID>2</ID></s></Data>",
                "<Data><s statementCount='3'><NAME>a</NAME></s></Data>", "<Data><s statementCount='4'><NAME>b</NAME></s></Data>",
                "<Data><p count='1' statementCount='1'>1 rows affected.</p></Data>",
                "<Data><p count='1' statementCount='2'>1 rows affected.</p></Data>",
                "<Data><p count='1' statementCount='3'>1 rows affected.</p></Data>", "<Data/>", "status 0"),
                pages(iterator, "<Input><statement resulttag='s'><sql>SELECT id FROM t ORDER BY id</sql>"
                        + "<sql>SELECT name FROM t ORDER BY id</sql></statement><preparedstatement resulttag='p'>"
                        + "<sql>INSERT INTO t VALUES (?, 'n')</sql><columns><column name='id' index='1' type='INTEGER'/></columns>"
                        + "<rowset><row><id>3</id></row><row><id>4</id></row><row><id>5</id></row></rowset>"
                        + "</preparedstatement></Input>"));
        // The 2 existing rows plus the 3 inserted ids 3, 4 and 5 give 5.
        assertEquals("<Data><statement1><C1>5</C1></statement1></Data>", count("rows"));
        // a row or statement whose result is empty: the ones after it are still read
        assertEquals(List.of("<Data><e statementCount='1'><NAME>b</NAME></e><e statementCount='2'><NAME>a</NAME></e></Data>",
                "<Data><e statementCount='1'><ID>1</ID></e></Data>", "<Data/>", "status 0"),
                pages(Run.host(JdbcIterator.class, "rows", "FetchSize=9", "Id=112"), "<Input><preparedstatement resulttag='e'>"
                        + "<sql>SELECT name FROM t WHERE id = ?</sql><columns><column name='id' index='1' type='INTEGER'/></columns>"
                        + "<rowset><row><id>9</id></row><row><id>2</id></row><row><id>8</id></row><row><id>1</id></row></rowset>"
                        + "</preparedstatement><statement resulttag='e'><sql>SELECT id FROM t WHERE id = 0</sql>"
                        + "<sql>SELECT id FROM t WHERE id = 1</sql></statement></Input>"));
    }

    @Test
    void iterateOverCallablesWithResultSetsAndOutParameters() throws Exception {
        call(withTable("callables", "(1, 'a'), (2, 'b'), (3, 'c')"), "execute", "<Input><statement><sql>CREATE PROCEDURE s() READS SQL DATA"
                + " DYNAMIC RESULT SETS 1 BEGIN ATOMIC DECLARE cur CURSOR WITH RETURN FOR SELECT name FROM t WHERE id = 1;"
                + " OPEN cur; END</sql><sql>CREATE PROCEDURE r(IN a INTEGER, OUT n INTEGER)"
                + " READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC DECLARE cur CURSOR WITH RETURN FOR"
                + " SELECT id FROM t WHERE id &gt;= a ORDER BY id; SET n = (SELECT COUNT(*) FROM t WHERE id &gt;= a);"
                + " OPEN cur; END</sql></statement></Input>");
        // Procedure r with a = 2 returns ids 2 and 3 and sets n to 2, the count of those rows; s
        // has no OUT column and returns only the name a.
        ExampleHost iterator = Run.host(JdbcIterator.class, "callables", "FetchSize=2", "Id=103");
        // no OUT columns: no OUT parameters; else they close each page that ends before them, then come on their own
        assertEquals(List.of("<Data><s statementCount='1'><NAME>a</NAME></s></Data>",
                "<Data><c statementCount='1'><ID>2</ID></c><c outparameters='true'><n>2</n></c></Data>",
                "<Data><c statementCount='2'><ID>3</ID></c><c statementCount='2'><c outparameters='true'><n>2</n></c></c></Data>",
                "<Data/>", "status 0"), pages(iterator, "<Input><callablestatement resulttag='s'><sql>{call s()}</sql>"
                + "<columns/><rowset><row/></rowset></callablestatement>"
                + "<callablestatement resulttag='c'><sql>{call r(?, ?)}</sql><columns>"
                + "<column name='a' index='1' type='INTEGER'/><column name='n' index='2' type='INTEGER' mode='out'/></columns>"
                + "<rowset><row><a>2</a></row></rowset></callablestatement></Input>"));
        // pages of one: the rows, then the OUT parameters once
        assertEquals(List.of("<Data><c statementCount='1'><ID>2</ID></c></Data>", "<Data><c statementCount='2'><ID>3</ID></c></Data>",
                "<Data><c statementCount='2'><c outparameters='true'><n>2</n></c></c></Data>", "<Data/>", "status 0"),
                pages(Run.host(JdbcIterator.class, "callables", "Id=113"), "<Input><callablestatement resulttag='c'><sql>{call r(?, ?)}</sql>"
                + "<columns><column name='a' index='1' type='INTEGER'/><column name='n' index='2' type='INTEGER' mode='out'/>"
                + "</columns><rowset><row><a>2</a></row></rowset></callablestatement></Input>"));
    }

    @Test
    void statementModeCommitsEachEntry() throws Exception {
        // Each fetch size gets its own database name, so the two rounds do not share table t.
        for (String fetchSize : new String[] {"1", "0"}) { // pages of one, and all at once
            withTable("statementmode-" + fetchSize, "");
            ExampleHost iterator = Run.host(JdbcIterator.class, "statementmode-" + fetchSize, "CommitMode=STATEMENT", "FetchSize=" + fetchSize);
            pages(iterator, "<Input><statement><sql>INSERT INTO t VALUES (1, 'a')</sql></statement>"
                    + "<statement><sql>INSERT INTO t VALUES (2, 'b')</sql></statement></Input>");
            // Both inserts are counted, so each entry was committed whether it ran on a page of
            // one or all in one call.
            assertEquals("<Data><statement1><C1>2</C1></statement1></Data>", count("statementmode-" + fetchSize));
        }
    }

    @Test
    void anErrorEndsTheIterationWithItsOwnText() throws Exception {
        // A primary key on id makes a second row with the same id fail.
        call(withTable("error", ""), "execute", "<Input><statement><sql>ALTER TABLE t ADD CONSTRAINT pk PRIMARY KEY (id)</sql></statement></Input>");
        // an entry that others follow
        ExampleHost iterator = Run.host(JdbcIterator.class, "error", "Id=106");
        // This message also carries the exception's class name, and the status -1 ends the
        // iteration at once, so the second entry never runs.
        assertEquals(List.of("Database operation failed: java.sql.SQLSyntaxErrorException: user lacks privilege or object not found:"
                + " NOPE", "status -1"),
                pages(iterator, "<Input><statement><sql>SELECT nope FROM t</sql></statement>"
                        + "<statement><sql>SELECT id FROM t</sql></statement></Input>"));
        assertNull(ProcessContext.get(JdbcIterator.class.getName() + ".106"));
        // the last entry of a document committed at its end: nothing of it is committed
        iterator = Run.host(JdbcIterator.class, "error", "Id=116", "CommitMode=DOCUMENT");
        String insert = "<statement><sql>INSERT INTO t VALUES (7, 'Bonn')</sql></statement>";
        // Two identical inserts of id 7: the first page is the first insert's count, and the
        // second insert then breaks the key, so only pages 1 and 2 are compared.
        List<String> pages = pages(iterator, "<Input>" + insert + insert + "</Input>");
        assertEquals(List.of("Database operation failed: java.sql.SQLIntegrityConstraintViolationException: integrity constraint"
                + " violation: unique constraint or index violation ; PK table: T", "status -1"), pages.subList(1, 3));
        assertNull(ProcessContext.get(JdbcIterator.class.getName() + ".116"));
        // A count of 0 shows that the first insert was rolled back too, because the document
        // failed.
        assertEquals("<Data><statement1><C1>0</C1></statement1></Data>", count("error"));
    }

    @Test
    void cleanEndsTheIterationEarly() throws Exception {
        withTable("clean", "");
        ExampleHost iterator = Run.host(JdbcIterator.class, "clean", "Id=105");
        String input = "<Input><preparedstatement resulttag='p'><sql>INSERT INTO t VALUES (?, 'n')</sql>"
                + "<columns><column name='id' index='1' type='INTEGER'/></columns>"
                + "<rowset><row><id>1</id></row><row><id>2</id></row><row><id>3</id></row></rowset></preparedstatement></Input>";
        // Only the first of the three rows runs on this first page.
        assertEquals("<Data><p count='1' statementCount='1'>1 rows affected.</p></Data>", call(iterator, "Iterate", input));
        // Clean is sent halfway through, with rows 2 and 3 still pending.
        call(iterator, "Clean", input);
        assertEquals(Status.OK, iterator.status());
        assertNull(ProcessContext.get(JdbcIterator.class.getName() + ".105"));
        // ConnectionUrls hands out one pool per url, user and password, and Run.host gives no
        // password, so this key reaches the iterator's own pool; none of its connections is still
        // borrowed.
        assertEquals(0, ((BasicDataSource) ConnectionUrls.INSTANCE.getDataSource("jdbc:hsqldb:mem:clean", "SA", null)).getNumActive());
        // The row from the first page stays, while rows 2 and 3 were never inserted.
        assertEquals("<Data><statement1><C1>1</C1></statement1></Data>", count("clean"));
    }
}
