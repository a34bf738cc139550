/*
 * Static helpers that move data between dom4j XML elements and JDBC statements. Column elements
 * from XML become Setter lists (mode containing "in") and Getter lists (mode containing "out"),
 * and the check methods reject duplicate indexes or names in them. setParameters then binds one
 * row element before each execution. After execution, handleMultiReturn walks the results the
 * statement yields: result sets become one element per row via resulsetToXml, and update counts
 * become "rows affected" elements, all appended to the ExecuteStatementParameter's results list.
 * XML type names are resolved to java.sql.Types codes through a fixed table that ignores case.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.getter.Getter;
import de.lanritro.integration.adapter.jdbc.setter.Setter;
import de.lanritro.integration.adapter.jdbc.setter.SetterFactory;
import de.lanritro.integration.util.XML10Support;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DbTools {
    //all lower-case
    public static final String NAME = "name";
    public static final String NAMESPACE_URI = "namespaceuri";
    public static final String INDEX = "index";
    public static final String TYPE = "type";
    public static final String MODE = "mode";
    public static final String IN_MODE = "in";
    public static final String OUT_MODE = "out";
    public static final String INOUT_MODE = "inout";
    public static final String TIMEZONE = "timezone";
    public static final String FORMAT = "format";

    public static final String COLUMNS = "columns";
    public static final String COLUMN = "column";
    public static final String ROWSET = "rowset";
    public static final String ROW = "row";
    public static final String SQL = "sql";

    /**
     * Keys are upper-case because typeFromString upper-cases its input before lookup; "XML" is an
     * extra alias that maps to the same code as "SQLXML".
     */
    private final static Map<String, Integer> TYPE_MAP;

    static {
        Map<String, Integer> tempMap = new HashMap<>();
        tempMap.put("ARRAY", Types.ARRAY);
        tempMap.put("BIGINT", Types.BIGINT);
        tempMap.put("BINARY", Types.BINARY);
        tempMap.put("BIT", Types.BIT);
        tempMap.put("BLOB", Types.BLOB);
        tempMap.put("BOOLEAN", Types.BOOLEAN);
        tempMap.put("CHAR", Types.CHAR);
        tempMap.put("CLOB", Types.CLOB);
        tempMap.put("DATALINK", Types.DATALINK);
        tempMap.put("DATE", Types.DATE);
        tempMap.put("DECIMAL", Types.DECIMAL);
        tempMap.put("DISTINCT", Types.DISTINCT);
        tempMap.put("DOUBLE", Types.DOUBLE);
        tempMap.put("FLOAT", Types.FLOAT);
        tempMap.put("INTEGER", Types.INTEGER);
        tempMap.put("JAVA_OBJECT", Types.JAVA_OBJECT);
        tempMap.put("LONGNVARCHAR", Types.LONGNVARCHAR);
        tempMap.put("LONGVARBINARY", Types.LONGVARBINARY);
        tempMap.put("LONGVARCHAR", Types.LONGVARCHAR);
        tempMap.put("NCHAR", Types.NCHAR);
        tempMap.put("NCLOB", Types.NCLOB);
        tempMap.put("NULL", Types.NULL);
        tempMap.put("NUMERIC", Types.NUMERIC);
        tempMap.put("NVARCHAR", Types.NVARCHAR);
        tempMap.put("OTHER", Types.OTHER);
        tempMap.put("REAL", Types.REAL);
        tempMap.put("REF", Types.REF);
        tempMap.put("ROWID", Types.ROWID);
        tempMap.put("SMALLINT", Types.SMALLINT);
        tempMap.put("SQLXML", Types.SQLXML);
        tempMap.put("STRUCT", Types.STRUCT);
        tempMap.put("TIME", Types.TIME);
        tempMap.put("TIMESTAMP", Types.TIMESTAMP);
        tempMap.put("TINYINT", Types.TINYINT);
        tempMap.put("VARBINARY", Types.VARBINARY);
        tempMap.put("VARCHAR", Types.VARCHAR);
        tempMap.put("XML", Types.SQLXML);
        // Wrapped as unmodifiable, so the lookup cannot be changed after class initialisation.
        TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Setters are applied in list order, each reading its own value out of the row element;
     * clearParameters first removes every value bound for an earlier row. On failure the setter's
     * index and name are logged and the same exception is rethrown unchanged.
     */
    public static void setParameters(PreparedStatement statement, List<Setter<?>> setter, Element row) throws SQLException {
        statement.clearParameters();
        for (Setter<?> s : setter) {
            try {
                s.set(statement, row);
            } catch (SQLException e) {
                DB.LOGGER.error("Could not set index " + s.getIndex() + " element " + s.getName());
                throw e;
            } catch (RuntimeException e) {
                DB.LOGGER.error("Could not set index " + s.getIndex() + " element " + s.getName());
                throw e;
            }
        }

    }

    /**
     * The batch is executed once; each returned count, in order, becomes one affected-entry
     * element and is added to the total, e.g. counts {2, 5} add two elements and return 7.
     */
    public static long executeBatch(Statement statement, String tag, List<Element> results) throws SQLException {
        long totalCount = 0;
        int[] counts = statement.executeBatch();
        for (int i : counts) {
            results.add(createAffectedEntry(tag, i));
            totalCount += i;
        }
        return totalCount;
    }

    /**
     * Returns the corresponding integer value of the {@link java.sql.Types}-value of the given type name string.
     *
     * @param typeString The SQL type name string from XML.
     * @return The corresponding integer constant value out of {@link java.sql.Types} class
     * @throws SQLException if unknown SQL type string was submitted
     */

    public static int typeFromString(String typeString) throws SQLException {
        // A missing or empty type attribute falls back to VARCHAR instead of failing.
        if (typeString == null || typeString.isEmpty()) {
            //take String as default
            return Types.VARCHAR;
        }

        // Upper-casing makes "varchar", "Varchar" and "VARCHAR" equivalent; any name not in the
        // table throws rather than defaulting.
        Integer i = TYPE_MAP.get(typeString.toUpperCase());
        if (i == null) {
            throw new SQLException("Unknown SQL Type: " + typeString);
        }
        return i;
    }

    /**
     * firstResultType is the boolean returned by execute(): true means the current result is a
     * ResultSet. Each pass consumes one result, either converting a result set to row elements or
     * recording an update count, then advances. For example, execute() returns false with an
     * update count of 3, then getMoreResults() is false and getUpdateCount() is -1: one "3 rows
     * affected." element is added and 3 is returned.
     */
    public static long handleMultiReturn(Statement statement, boolean firstResultType, ExecuteStatementParameter esp) throws SQLException {
        long totalCount = 0;
        boolean moreResults = firstResultType;
        boolean firstResultConsumed = false;

        while (true) {
            // The database product name is queried again on every pass of the loop.
            boolean isSqlite = statement.getConnection().getMetaData().getDatabaseProductName().equalsIgnoreCase("SQLite");

            if (firstResultConsumed && isSqlite) {
                // for SQLite only the first result is handled
                return totalCount;
            }

            if (moreResults) {
                // The result set is closed by try-with-resources once all of its rows have been
                // turned into elements.
                try (ResultSet rs = statement.getResultSet()){
                    totalCount += DbTools.resulsetToXml(esp, rs);
                }
            } else {
                int count = statement.getUpdateCount();
                // An update count of -1 while the current result is not a ResultSet is JDBC's
                // marker that no results remain; apart from the SQLite return, this is the only
                // way out of the loop.
                if (count == -1) break;
                totalCount += count;
                esp.results.add(createAffectedEntry(esp.tag, count));
            }
            // Advancing to the next result also closes the current ResultSet; the returned boolean
            // chooses the branch on the next pass.
            moreResults = statement.getMoreResults();

            firstResultConsumed = true;
        }
        return totalCount;
    }


    /**
     * Builds an element named by tag with a count attribute, e.g. count 4 gives text "4 rows
     * affected."; the two JDBC batch status constants instead get their constant names as text.
     */
    private static Element createAffectedEntry(String tag, int count) {
        Element row = DocumentHelper.createElement(tag);
        String text = count + " rows affected.";
        if (count == Statement.SUCCESS_NO_INFO) {
            text = "SUCCESS_NO_INFO";
        }
        if (count == Statement.EXECUTE_FAILED) {
            text = "EXECUTE_FAILED";
        }
        row.addAttribute("count", Integer.toString(count));
        row.setText(XML10Support.filterToValidXmlString(text));
        return row;
    }

    /**
     * Converts the resultset in an xml document
     *
     * @param esp parameter
     * @param rs  the resultset
     * @return the number of entries
     * @throws SQLException if something happens during retrieving data from the resultset
     */
    public static int resulsetToXml(ExecuteStatementParameter esp, ResultSet rs) throws SQLException {
        // When addmeta is set, the metadata element is appended before any row, so it comes first
        // among this result set's entries in results.
        ResultSetMetaData metaData = rs.getMetaData();
        addMetaDataToResultList(esp, metaData);

        // Getters are built from the live metadata, so the column mapping follows the actual
        // result set.
        List<Getter<?>> getter = esp.getterFactory.createGetter(esp, metaData);

        int resultCount = 0;
        while (rs.next()) {
            // Every row gets a fresh element named by tag, which every getter fills from the
            // current row; the returned count excludes the metadata element.
            Element result = DocumentHelper.createElement(esp.tag);

            for (Getter<?> g : getter) {
                try {
                    g.get(rs, result);
                } catch (SQLException e) {
                    DB.LOGGER.error("Could not get column " + g.getName() + " index " + g.getIndex() + " type " + g.getSqlType());
                    throw e;
                } catch (RuntimeException e) {
                    DB.LOGGER.error("Could not get column " + g.getName() + " index " + g.getIndex() + " type " + g.getSqlType());
                    throw e;
                }
            }
            esp.results.add(result);
            resultCount++;
        }
        return resultCount;
    }

    private static void addMetaDataToResultList(ExecuteStatementParameter esp, ResultSetMetaData metaData) throws SQLException {
        if (esp.addmeta) {
            long columns = metaData.getColumnCount();
            // The element is added to the list before its Column children are attached; the list
            // holds the same element object, so the children still appear in it.
            Element baseElement = DocumentHelper.createElement(esp.tag + "-meta");
            esp.results.add(baseElement);
            baseElement.addAttribute("columns", String.valueOf(columns));

            // JDBC column numbers are 1-based, so the loop runs from 1 to the column count
            // inclusive.
            for (int i = 1; i <= columns; i++) {
                baseElement.add(addMetaAttributesForColumn(metaData, i));
            }
        }
    }

    public static Element addMetaAttributesForColumn(ResultSetMetaData meta, int i) throws SQLException {
        Element column = DocumentHelper.createElement("Column");
        String columnName = meta.getColumnName(i);
        column.addAttribute(NAME, columnName);
        column.addAttribute("label", meta.getColumnLabel(i));
        column.addAttribute(TYPE, meta.getColumnTypeName(i));
        // Only columnNullable gives "true"; columnNoNulls and columnNullableUnknown both give
        // "false".
        column.addAttribute("nullable", String.valueOf(meta.isNullable(i) == ResultSetMetaData.columnNullable));
        column.addAttribute("auto-increment", String.valueOf(meta.isAutoIncrement(i)));
        column.addAttribute("read-only", String.valueOf(meta.isReadOnly(i)));
        column.addAttribute("writable", String.valueOf(meta.isWritable(i)));
        column.addAttribute("display-size", String.valueOf(meta.getColumnDisplaySize(i)));
        column.addAttribute("case-sensitive", String.valueOf(meta.isCaseSensitive(i)));
        column.addAttribute("searchable", String.valueOf(meta.isSearchable(i)));
        column.addAttribute("signed", String.valueOf(meta.isSigned(i)));
        return column;
    }

    /**
     * Every column must carry a non-blank name and index. Mode defaults to "in" and is tested with
     * contains, so "inout" counts as both in and out. Only in-columns produce setters, and one
     * column may yield several (addAll). A mode containing neither "in" nor "out" throws, while a
     * pure "out" column is accepted but yields nothing here.
     */
    public static List<Setter<?>> createColumnMappingsForSetter(List<Element> columns, ExecuteStatementParameter esp) throws SQLException {
        List<Setter<?>> setter = new ArrayList<Setter<?>>();
        assert columns != null;
        for (Element column : columns) {
            validateRequiredAttributes(column);
            String mode = modeFromString(column.attributeValue(MODE));
            String name = column.attributeValue(NAME);
            boolean in = mode.contains(IN_MODE);
            boolean out = mode.contains(OUT_MODE);
            if (in) {
                setter.addAll(SetterFactory.createSetter(column, esp.format, esp.timezone));
            }
            if (!in && !out) {
                throw new SQLException("Invalid value of attribute mode for column with name: " + name);
            }
        }
        return setter;
    }

    /**
     * Creates column mappings for result handling.
     *
     * @param columns the list of column elements from XML
     * @param esp     the parameter
     */
     public static List<Getter<?>> createColumnMappingsForGetter(List<Element> columns, ExecuteStatementParameter esp) throws SQLException {
        // Only columns whose mode contains "out" produce getters. A column's own format and
        // timezone attributes override the defaults held in esp.
        List<Getter<?>> getter = new ArrayList<Getter<?>>();
        for (Element column : columns) {

            String mode = modeFromString(column.attributeValue(MODE));
            if (mode.contains(OUT_MODE)) {
               String _format = column.attributeValue(FORMAT, esp.format);
               String _timezone = column.attributeValue(TIMEZONE, esp.timezone);
               int sqlType = typeFromString(column.attributeValue(TYPE));
               int index = Integer.parseInt(column.attributeValue(INDEX));
               String name = column.attributeValue(NAME);
               getter.add(esp.getterFactory.createGetterFromType(index, name, sqlType, esp.columnCase, _format, _timezone));
            }
        }
        return getter;
    }

    private static boolean validateRequiredAttributes(Element column) throws SQLException {
        String name = column.attributeValue(NAME);
        String index = column.attributeValue(INDEX);
        // Whitespace-only values count as missing, because they are trimmed before the emptiness
        // check.
        if (name == null || name.trim().isEmpty()) {
            throw new SQLException("Attribute name is missing or is empty.");
        }
        if (index == null || index.trim().isEmpty()) {
            throw new SQLException("Attribute index for column with name '" + name + "' is missing or is empty.");
        }
        return true;
    }

    /**
     * Null or empty defaults to "in"; any other value is only lower-cased, not trimmed.
     */
    private static final String modeFromString(String tempMode) {
        String mode;
        if (tempMode == null || "".equals(tempMode)) {
            mode = IN_MODE;
        } else {
            mode = tempMode.toLowerCase();
        }

        return mode;
    }

    /**
     * For checking: Not duplicate names for OUT-Values and
     * not duplicate indexes for IN-Values
     *
     * @param getter all getter
     * @param setter all setter
     * @throws SQLException if columns mapping is wrong
     */
    public static void checkColumnMappingsForCallable(List<Getter<?>> getter, List<Setter<?>> setter) throws SQLException {
        // Getters must have distinct names and setters distinct indexes; unlike
        // checkColumnMappingsForSetter, the highest indexes are ignored here, so no gap check
        // happens.
        Set<String> setGetters = new HashSet<>();
        checkDuplicityForGetters(getter, setGetters);
        Set<Integer> setSetters = new HashSet<>();
        checkDuplicityForSetters(setter, setSetters);
    }


    /**
     * For checking: No duplicate indexes for IN-Values and
     * No gaps in the index for IN-Values
     *
     * @param setter a list of all setter
     * @throws SQLException if columns mapping is wrong
     */

    public static void checkColumnMappingsForSetter(List<Setter<?>> setter) throws SQLException {
        // With distinct indexes, the highest index equals the setter count only when the indexes
        // starting at 1 are contiguous, e.g. indexes 1, 2, 4 give max 4 against size 3 and throw.
        Set<Integer> set = new HashSet<>();
        int max = checkDuplicityForSetters(setter, set);
        if (max != setter.size()) {
            throw new SQLException("IN-Column Mapping contains gaps.");
        }
    }

    /**
     * Checks that there are no duplicate columns used for getter
     *
     * @param getter the list of getter
     * @param set    a set for checking of duplicates
     * @return highest index of all getter
     * @throws SQLException when there are duplicates
     */
    private static int checkDuplicityForGetters(List<Getter<?>> getter, Set<String> set) throws SQLException {
        // Names are compared exactly as stored in a HashSet, so names differing only in case do
        // not count as duplicates.
        int max = 0;
        for (Getter<?> g : getter) {
            String name = g.getName();
            if (set.contains(name)) {
                throw new SQLException("Duplicate OUT-Column Mapping for column with name: '" + name + "'.");
            }
            set.add(name);

            if (max < g.getIndex()) {
                max = g.getIndex();
            }
        }
        return max;
    }

    /**
     * The first repeated index throws; the running maximum is returned for the gap check in
     * checkColumnMappingsForSetter.
     */
    private static int checkDuplicityForSetters(List<Setter<?>> setter, Set<Integer> set) throws SQLException {
        int max = 0;
        for (Setter<?> s : setter) {
            Integer i = s.getIndex();
            if (set.contains(i)) {
                throw new SQLException("Duplicate IN-Column Mapping for column with index: " + i);
            }
            set.add(i);
            if (max < s.getIndex()) {
                max = s.getIndex();
            }
        }
        return max;
    }

    /**
     * Verifies the given name to be a valid XML element name, returns
     * the name if valid or a given replacement name if the name is not valid.
     *
     * @param columnName the name to be checked (if it is a valid XML element name).
     * @param columnIndex the index of the column, used for creating a replacement name in case the given name can't be used.
     * @return the name to be used
     */
    public static String checkName(String columnName, int columnIndex) {
        // When XML10Support.isNcName rejects the name, the 1-based column index is used instead,
        // e.g. "order id" at column 3 becomes "_3", and a warning is logged.
        if(XML10Support.isNcName(columnName)){
            return columnName;
        }
        String replacementName = "_" + columnIndex;
        DB.LOGGER.warn("The provided column name of \""+columnName+"\" cannot be used as an XML element name, using replacement name: "+replacementName);
        return replacementName;
    }
}
