/*
 * Runs each kind of entry that the DB adapter's execute operation accepts against its own named
 * in-memory HSQLDB database, and compares the returned document text. Most tests first set up a
 * table t, through Run.withTable or a first call. They then run the entry and read t back with the
 * shared SELECT to see what was stored. Every call goes through Run.call, so the expected strings
 * use single quotes and carry no XML declaration. Failures come back as text in the document, with
 * the host's status set to ERROR, instead of as thrown exceptions.
 */
package de.lanritro.integration.adapter.jdbc;

import static de.lanritro.integration.adapter.jdbc.Run.call;
import static de.lanritro.integration.adapter.jdbc.Run.withTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.ExampleHost;

import org.junit.jupiter.api.Test;

/** The JDBC Connector's jobs, run as the server runs them. */
class DBTest {

    /**
     * Reads t back under result tag q, ordered by id so the row order in every expected string is
     * fixed; unquoted column names come back upper case, as ID and NAME.
     */
    private static final String SELECT = "<Input><statement resulttag='q'><sql>SELECT * FROM t ORDER BY id</sql></statement></Input>";

    /**
     * Builds the host through Run.host: the url jdbc:hsqldb:mem: followed by the database name,
     * user SA, then the given parameters such as CommitMode=NONE.
     */
    private static ExampleHost connector(String database, String... parameters) throws Exception {
        return Run.host(DB.class, database, parameters);
    }

    @Test
    void statementGivesUpdateCountsAndRowsWithNulls() throws Exception {
        // No other test uses this database name, so the CREATE TABLE below finds no table t
        // already there.
        ExampleHost db = connector("statement");
        // Each sql element gives its own result element under the entry's result tag: the CREATE
        // counts 0 rows and the INSERT counts 2. A NULL value is kept as an empty element with
        // isNull='true', not dropped.
        assertEquals("<Data><s count='0'>0 rows affected.</s><s count='2'>2 rows affected.</s>"
                + "<q><ID>1</ID><NAME>a</NAME></q><q><ID>2</ID><NAME isNull='true'/></q></Data>",
                call(db, "execute", "<Input><statement resulttag='s'><sql>CREATE TABLE t (id INTEGER, name VARCHAR(9))</sql>"
                        + "<sql>INSERT INTO t VALUES (1, 'a'), (2, NULL)</sql></statement>"
                        + "<statement resulttag='q'><sql>SELECT * FROM t ORDER BY id</sql></statement></Input>"));
        // A run that succeeds leaves the status at OK; the copy-only run further down expects a
        // different status.
        assertEquals(Status.OK, db.status());
    }

    @Test
    void statementBatchGivesOneCountPerSql() throws Exception {
        // t starts with rows 1 and 2, so the UPDATE touches 2 rows and the DELETE then touches 1;
        // the counts appear in the order of the sql elements.
        ExampleHost db = withTable("statementbatch", "(1, 'a'), (2, 'b')");
        assertEquals("<Data><b count='2'>2 rows affected.</b><b count='1'>1 rows affected.</b></Data>",
                call(db, "execute", "<Input><statementbatch resulttag='b'><sql>UPDATE t SET name = 'x'</sql>"
                        + "<sql>DELETE FROM t WHERE id = 1</sql></statementbatch></Input>"));
        // Only row 2 is left, and it carries the name that the UPDATE wrote.
        assertEquals("<Data><q><ID>2</ID><NAME>x</NAME></q></Data>", call(db, "execute", SELECT));
    }

    @Test
    void preparedStatementSetsTypedParameters() throws Exception {
        ExampleHost db = connector("prepared");
        // One column for each type named in the parameter mapping below, so each typed value is
        // stored and read back once.
        call(db, "execute", "<Input><statement><sql>CREATE TABLE t (id INTEGER, name VARCHAR(9), d DATE, ts TIMESTAMP,"
                + " ok BOOLEAN, bin VARBINARY(9), bl BLOB, cl CLOB, amount DECIMAL(6,2))</sql></statement></Input>");
        // The entry's format dd.MM.yyyy applies to the DATE column, while the TIMESTAMP column
        // brings its own format and time zone. The second row gives only id, so the other eight
        // parameters are set to NULL. Both binary values go in as the same text they are later
        // read back as.
        assertEquals("<Data><p count='1'>1 rows affected.</p><p count='1'>1 rows affected.</p></Data>",
                call(db, "execute", "<Input><preparedstatement resulttag='p' format='dd.MM.yyyy'>"
                        + "<sql>INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)</sql><columns>"
                        + "<column name='id' index='1' type='INTEGER'/><column name='name' index='2' type='VARCHAR'/>"
                        + "<column name='d' index='3' type='DATE'/>"
                        + "<column name='ts' index='4' type='TIMESTAMP' format='yyyy-MM-dd HH:mm' timezone='Europe/Berlin'/>"
                        + "<column name='ok' index='5' type='BOOLEAN'/><column name='bin' index='6' type='VARBINARY'/>"
                        + "<column name='bl' index='7' type='BLOB'/><column name='cl' index='8' type='CLOB'/>"
                        + "<column name='amount' index='9' type='DECIMAL'/></columns><rowset>"
                        + "<row><id>1</id><name>a</name><d>24.12.2025</d><ts>2025-12-24 18:30</ts><ok>true</ok>"
                        + "<bin>AQID</bin><bl>BAUG</bl><cl>text</cl><amount>3.5</amount></row>"
                        + "<row><id>2</id></row></rowset></preparedstatement></Input>"));
        // Read back with the Input's format and UTC: the DATE shows a midnight time, 18:30 Berlin
        // time shows as 17:30, one hour earlier, the boolean comes back upper case, and 3.5 in
        // DECIMAL(6,2) gains its scale as 3.50. The &gt; is the XML escape for >, so the SQL runs
        // WHERE id >= ?.
        assertEquals("<Data><q><ID>1</ID><NAME>a</NAME><D>2025-12-24T00:00</D><TS>2025-12-24T17:30</TS><OK>TRUE</OK>"
                + "<BIN>AQID</BIN><BL>BAUG</BL><CL>text</CL><AMOUNT>3.50</AMOUNT></q>"
                + "<q><ID>2</ID><NAME isNull='true'/><D isNull='true'/><TS isNull='true'/><OK isNull='true'/>"
                + "<BIN isNull='true'/><BL isNull='true'/><CL isNull='true'/><AMOUNT isNull='true'/></q></Data>",
                call(db, "execute", "<Input format=\"yyyy-MM-dd'T'HH:mm\" timezone='UTC'><preparedstatement resulttag='q'>"
                        + "<sql>SELECT * FROM t WHERE id &gt;= ? ORDER BY id</sql>"
                        + "<columns><column name='min' index='1' type='INTEGER'/></columns>"
                        + "<rowset><row><min>1</min></row></rowset></preparedstatement></Input>"));
    }

    @Test
    void preparedStatementBatchGivesOneCountPerRow() throws Exception {
        // An empty values string makes withTable only create t, with no rows.
        ExampleHost db = withTable("preparedbatch", "");
        // The name column has no type attribute, yet its text is still stored; each of the two
        // rows gives a count of 1.
        assertEquals("<Data><b count='1'>1 rows affected.</b><b count='1'>1 rows affected.</b></Data>",
                call(db, "execute", "<Input><preparedstatementbatch resulttag='b'><sql>INSERT INTO t VALUES (?, ?)</sql>"
                        + "<columns><column name='id' index='1' type='INTEGER'/><column name='name' index='2'/></columns>"
                        + "<rowset><row><id>1</id><name>a</name></row><row><id>2</id><name>b</name></row></rowset>"
                        + "</preparedstatementbatch></Input>"));
        assertEquals("<Data><q><ID>1</ID><NAME>a</NAME></q><q><ID>2</ID><NAME>b</NAME></q></Data>", call(db, "execute", SELECT));
    }

    @Test
    void namedPreparedStatementTakesParametersFromTheSql() throws Exception {
        ExampleHost db = withTable("named", "");
        // The parameters are elements inside the sql, and each row's children are matched to them
        // by name, not by order: the first row lists name before id. The second row has no name,
        // so NULL is stored.
        assertEquals("<Data><n count='1'>1 rows affected.</n><n count='1'>1 rows affected.</n></Data>",
                call(db, "execute", "<Input><namedpreparedstatement resulttag='n'>"
                        + "<sql>INSERT INTO t VALUES (<id type='INTEGER'/>, <name/>)</sql>"
                        + "<rowset><row><name>a</name><id>1</id></row><row><id>2</id></row></rowset>"
                        + "</namedpreparedstatement></Input>"));
        assertEquals("<Data><q><ID>1</ID><NAME>a</NAME></q><q><ID>2</ID><NAME isNull='true'/></q></Data>",
                call(db, "execute", SELECT));
    }

    @Test
    void namedPreparedStatementBatchRunsTheRowsAsOneBatch() throws Exception {
        ExampleHost db = withTable("namedbatch", "(1, 'a'), (2, 'b')");
        // The UPDATE runs once per row as one batch, each run changing one row.
        assertEquals("<Data><n count='1'>1 rows affected.</n><n count='1'>1 rows affected.</n></Data>",
                call(db, "execute", "<Input><namedpreparedstatementbatch resulttag='n'>"
                        + "<sql>UPDATE t SET name = <name/> WHERE id = <id type='INTEGER'/></sql>"
                        + "<rowset><row><id>1</id><name>x</name></row><row><id>2</id><name>y</name></row></rowset>"
                        + "</namedpreparedstatementbatch></Input>"));
        assertEquals("<Data><q><ID>1</ID><NAME>x</NAME></q><q><ID>2</ID><NAME>y</NAME></q></Data>", call(db, "execute", SELECT));
    }

    @Test
    void callableStatementGivesOutParametersAndResultSets() throws Exception {
        ExampleHost db = withTable("callable", "(1, 'a'), (2, 'b')");
        // Procedure p doubles a into b and appends '!' to c; procedure r opens a cursor over the
        // names whose id is at least a.
        call(db, "execute", "<Input><statement><sql>CREATE PROCEDURE p(IN a INTEGER, OUT b INTEGER, INOUT c VARCHAR(9))"
                + " BEGIN ATOMIC SET b = a * 2; SET c = c || '!'; END</sql>"
                + "<sql>CREATE PROCEDURE r(IN a INTEGER) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
                + " DECLARE cur CURSOR WITH RETURN FOR SELECT name FROM t WHERE id &gt;= a; OPEN cur; END</sql></statement></Input>");
        // For p, 21 doubled gives b = 42 and hi becomes hi!; these OUT values follow the count in
        // an element marked outparameters. r has no OUT column, so it gets no such element, and
        // with a = 2 only the name b is returned.
        assertEquals("<Data><p count='0'>0 rows affected.</p><p outparameters='true'><b>42</b><c>hi!</c></p>"
                + "<r count='0'>0 rows affected.</r><r><NAME>b</NAME></r></Data>",
                call(db, "execute", "<Input><callablestatement resulttag='p'><sql>{call p(?, ?, ?)}</sql><columns>"
                        + "<column name='a' index='1' type='INTEGER'/><column name='b' index='2' type='INTEGER' mode='out'/>"
                        + "<column name='c' index='3' mode='inout'/></columns>"
                        + "<rowset><row><a>21</a><c>hi</c></row></rowset></callablestatement>"
                        + "<callablestatement resulttag='r'><sql>{call r(?)}</sql>"
                        + "<columns><column name='a' index='1' type='INTEGER'/></columns>"
                        + "<rowset><row><a>2</a></row></rowset></callablestatement></Input>"));
    }

    @Test
    void callableStatementBatchGivesOneCountPerCall() throws Exception {
        ExampleHost db = withTable("callablebatch", "");
        call(db, "execute", "<Input><statement><sql>CREATE PROCEDURE ins(IN a INTEGER) MODIFIES SQL DATA"
                + " BEGIN ATOMIC INSERT INTO t VALUES (a, 'p'); END</sql></statement></Input>");
        // -2 is JDBC's Statement.SUCCESS_NO_INFO: the driver reports each call in the batch as
        // done but gives no row count, and the element's text names the constant.
        assertEquals("<Data><c count='-2'>SUCCESS_NO_INFO</c><c count='-2'>SUCCESS_NO_INFO</c></Data>",
                call(db, "execute", "<Input><callablestatementbatch resulttag='c'><sql>{call ins(?)}</sql>"
                        + "<columns><column name='a' index='1' type='INTEGER'/></columns>"
                        + "<rowset><row><a>1</a></row><row><a>2</a></row></rowset></callablestatementbatch></Input>"));
        // Both calls inserted their row with the name p.
        assertEquals("<Data><q><ID>1</ID><NAME>p</NAME></q><q><ID>2</ID><NAME>p</NAME></q></Data>", call(db, "execute", SELECT));
    }

    @Test
    void copyCopiesTheChildren() throws Exception {
        ExampleHost db = connector("copy");
        // A copy entry echoes its children, attributes and text included, under its result tag.
        assertEquals("<Data><c><a x='1'>text</a><b/></c></Data>",
                call(db, "execute", "<Input><copy resulttag='c'><a x='1'>text</a><b/></copy></Input>"));
        assertEquals(Status.TIMEOUT_EXCEEDED, db.status()); // nothing counted
    }

    @Test
    void commitModes() throws Exception {
        // The second entry fails because table nope does not exist, so each mode is tested with
        // one good entry ahead of a failure.
        String insertThenFail = "<Input><statement><sql>INSERT INTO t VALUES (1, 'a')</sql></statement>"
                + "<statement><sql>INSERT INTO nope VALUES (2)</sql></statement></Input>";
        // NONE never commits
        ExampleHost none = connector("modes", "CommitMode=NONE");
        // The NONE host has only been built and not yet called, so t exists by the time its insert
        // runs.
        withTable("modes", "");
        call(none, "execute", "<Input><statement><sql>INSERT INTO t VALUES (1, 'a')</sql></statement></Input>");
        // A new host on the same database reads no rows, because the insert was never committed.
        assertEquals("<Data/>", call(connector("modes"), "execute", SELECT));
        // DOCUMENT commits nothing when the document fails
        ExampleHost document = connector("modes", "CommitMode=DOCUMENT");
        // The failure comes back as text starting with the fixed prefix, not as an exception.
        assertTrue(call(document, "execute", insertThenFail).startsWith("Database operation failed: "));
        assertEquals(Status.ERROR, document.status());
        // The first insert of the failed document was not kept either, so t is still empty for the
        // next step.
        assertEquals("<Data/>", call(connector("modes"), "execute", SELECT));
        // STATEMENT commits each entry before the failing one
        call(connector("modes", "CommitMode=STATEMENT"), "execute", insertThenFail);
        // t was empty before this step, so the single row comes from the STATEMENT run's first
        // entry alone.
        assertEquals("<Data><q><ID>1</ID><NAME>a</NAME></q></Data>", call(connector("modes"), "execute", SELECT));
    }

    @Test
    void columnCaseMetaDataAndRootElementName() throws Exception {
        ExampleHost db = withTable("settings", "(1, 'a')");
        // TO_LOWER turns the row elements into id and name, while the q-meta block that comes
        // before the rows keeps the database's ID and NAME in its attributes and reports 2
        // columns. RootElementName replaces Data as the document root.
        ExampleHost settings = connector("settings", "ColumnCase=TO_LOWER", "AddMetaDataForQueries=true", "RootElementName=Result");
        String out = call(settings, "execute", SELECT);
        assertTrue(out.matches("<Result><q-meta columns='2'><Column name='ID' label='ID' type='INTEGER' .*/>"
                + "<Column name='NAME' .*/></q-meta><q><id>1</id><name>a</name></q></Result>"), out);
        // A root element name that starts with a digit and holds a space is refused, with the
        // message below.
        ExampleHost refused = connector("settings", "RootElementName=1 bad");
        assertEquals("Parameter 'RootElementName' with value (1 bad) doesn't follow the naming rules.",
                call(refused, "execute", SELECT));
        assertEquals(Status.ERROR, refused.status());
    }

    /**
     * Unlike Run.host, this passes only the given parameters, so with none there is neither a url
     * nor a JNDI name.
     */
    private static void assertError(String expected, String entry, String... parameters) throws Exception {
        ExampleHost db = new ExampleHost(DB.class.getName(), 1, parameters);
        assertEquals(expected, call(db, "execute", "<Input>" + entry + "</Input>"));
        assertEquals(Status.ERROR, db.status());
    }

    @Test
    void errorsComeBackAsTextWithStatusError() throws Exception {
        String url = "ConnectionUrl=jdbc:hsqldb:mem:e";
        String values = "<statement><sql>VALUES (1)</sql></statement>";
        assertError("Database operation failed: No JNDI name or connection url given.", values);
        // Giving both a url and a JNDI name is refused, even though the url alone would work.
        assertError("Database operation failed: JNDI name and connection url given. You can only choose one of both.",
                values, url, "JndiName=ds.Example");
        // The database's own message is passed through after the prefix.
        assertError("Database operation failed: user lacks privilege or object not found: NOPE",
                "<statement><sql>SELECT * FROM nope</sql></statement>", url);
        // The entry has columns but no sql element, and the message names its result tag p.
        assertError("Database operation failed: Element for SQL statement does not exist. tag: p",
                "<preparedstatement resulttag='p'><columns/></preparedstatement>", url);
        // Indexes 1 and 3 leave index 2 unmapped, which is refused as a gap.
        assertError("Database operation failed: IN-Column Mapping contains gaps.", "<preparedstatement>"
                + "<sql>VALUES (?, ?)</sql><columns><column name='a' index='1'/><column name='b' index='3'/></columns>"
                + "</preparedstatement>", url);
    }

    @Test
    void connectsByJndiName() throws Exception {
        // No ConnectionUrl is passed, so the data source is looked up by the JNDI name; VALUES (1)
        // returns one unnamed column, labelled C1.
        ExampleHost db = new ExampleHost(DB.class.getName(), 1, "JndiName=ds.Example");
        assertEquals("<Data><v><C1>1</C1></v></Data>",
                call(db, "execute", "<Input><statement resulttag='v'><sql>VALUES (1)</sql></statement></Input>"));
    }
}
