/*
 * Builds the setters for one column specification element. It reads the name, namespace, type,
 * index list and optional date format and time zone, then creates one setter per listed index,
 * choosing the class from the SQL type. The date and time setters parse through timeInMillis,
 * which lives here.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import de.lanritro.integration.adapter.jdbc.DB;
import de.lanritro.integration.adapter.jdbc.DbTools;

import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.dom4j.Element;
import org.dom4j.QName;

public class SetterFactory {

    /**
     * The column attributes format and timezone override the format and timezone arguments, and
     * namespaceuri defaults to no namespace. The result holds one setter per index, so index "2,4"
     * binds the same element to parameters 2 and 4. A spec whose index attribute contains no
     * digits is rejected with SQLException.
     */
    public static List<Setter<?>> createSetter(Element columnSpezification, String format, String timezone) throws SQLException {
        List<Setter<?>> result = new ArrayList<>();

        String elementName = columnSpezification.attributeValue("name");

        String _format = columnSpezification.attributeValue("format", format);
        String _timezone = columnSpezification.attributeValue("timezone", timezone);

        int sqlType = DbTools.typeFromString(columnSpezification.attributeValue("type"));

        String namespaceUri = columnSpezification.attributeValue("namespaceuri", "");

        QName qName = QName.get(elementName, namespaceUri);

        String indexString = columnSpezification.attributeValue("index", "");
        List<Integer> indices = extractIndices(indexString);
        if (indices.isEmpty()) {
            throw new SQLException("No index defined for IN-Column " + elementName);
        }

        for (Integer indexInt : indices) {
            if (indexInt == null) {
                continue;
            }
            int index = indexInt;
            // Integer-like types, BIT included, all go through BigDecimalSetter, and character
            // types pass their text unchanged. Any type not listed falls back to StringSetter and
            // logs a warning.
            switch (sqlType) {
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    result.add(new BytesSetter(index, qName, sqlType));
                    break;
                case Types.BIGINT:
                case Types.BIT:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.INTEGER:
                case Types.NUMERIC:
                case Types.REAL:
                case Types.SMALLINT:
                case Types.TINYINT:
                    result.add(new BigDecimalSetter(index, qName, sqlType));
                    break;
                case Types.BOOLEAN:
                    result.add(new BooleanSetter(index, qName, sqlType));
                    break;
                case Types.CHAR:
                case Types.LONGNVARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.VARCHAR:
                    result.add(new StringSetter(index, qName, sqlType));
                    break;
                case Types.DATE:
                    result.add(new DateSetter(index, qName, sqlType, _format, _timezone));
                    break;
                case Types.TIME:
                    result.add(new TimeSetter(index, qName, sqlType, _format, _timezone));
                    break;
                case Types.TIMESTAMP:
                    result.add(new TimestampSetter(index, qName, sqlType, _format, _timezone));
                    break;
                case Types.BLOB:
                    result.add(new BlobSetter(index, qName, sqlType));
                    break;
                case Types.CLOB:
                    result.add(new ClobSetter(index, qName, sqlType));
                    break;
                case Types.NCLOB:
                    result.add(new NClobSetter(index, qName, sqlType));
                    break;
                case Types.NULL:
                    result.add(new NullSetter(index, qName, sqlType));
                    break;
                case Types.SQLXML:
                    result.add(new XmlSetter(index, qName, sqlType));
                    break;
                default:
                    result.add(new StringSetter(index, qName, sqlType));
                    DB.LOGGER.warn("Unsupported SQL Type: " + sqlType);
            }
        }


        return result;
    }

    private static List<Integer> extractIndices(String indexString) {
        // Any run of non-digits separates entries, so " 1, 3;7" gives ["", "1", "3", "7"]; the
        // empty leading piece is skipped, which yields 1, 3, 7. A minus sign counts as a
        // separator, so "-2" yields 2, and a digit run beyond int range throws
        // NumberFormatException.
        String[] indexStrings = indexString.split("\\D+");
        List<Integer> indices = new ArrayList<>(indexStrings.length);
        for (String index : indexStrings) {
            if (index.length() > 0) {
                indices.add(Integer.valueOf(index));
            }
        }

        return indices;
    }

    static long timeInMillis(String value, String format, String timezone) throws ParseException {
        // A new SimpleDateFormat is made per call, because the class is not thread-safe and holds
        // the zone setting.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // A null or blank zone leaves the JVM default time zone in place. TimeZone.getTimeZone
        // takes an unknown zone ID as GMT.
        if ((timezone != null) && (timezone.trim().length() != 0)) {
            TimeZone tz = TimeZone.getTimeZone(timezone);
            sdf.setTimeZone(tz);
        }
        // parse reads from the start of the text and throws ParseException if nothing there
        // matches the pattern. The result is milliseconds since the epoch.
        return sdf.parse(value).getTime();
    }

}
