/*
 * Turns an sql element whose text contains inline parameter elements into a JDBC statement string
 * with a ? for each parameter, plus matching column descriptors for PreparedStatementBase.
 * Example: for sql content "select * from t where a = <x/> and b = <y type="INTEGER"/>" the string
 * is "select * from t where a = ? and b = ?", and the columns are x at index 1 as VARCHAR and y at
 * index 2 as INTEGER.
 */
package de.lanritro.integration.adapter.jdbc;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.Text;

public class NamedPreparedStatementHandler extends PreparedStatementBase {
    public NamedPreparedStatementHandler(ExecutionMode executionMode) {
        super(executionMode);
    }

    @Override
    String getSql(final Element sqlElement) {
        // Text and CDATA are copied as they are, each child element becomes ?, and other nodes
        // such as comments are dropped.
        final StringBuffer sqlStatementBuffer = new StringBuffer();
        for (final Object cont : sqlElement.content()) {
            if (cont instanceof CDATA) {
                sqlStatementBuffer.append(((CDATA) cont).getText());
            } else if (cont instanceof Text) {
                sqlStatementBuffer.append(((Text) cont).getText());
            } else if (cont instanceof Element) {
                sqlStatementBuffer.append("?");
            }
        }
        return sqlStatementBuffer.toString();
    }

    @Override
    List<Element> getColumns(final Element entry) {
        // Starts at 1 to match JDBC parameter numbering and counts only elements, so the nth
        // descriptor matches the nth ?.
        int index = 1;
        final List<Element> columns = new ArrayList<>();
        // Expects a child named sql under entry and walks its content in document order.
        for (final Object cont : entry.element("sql").content()) {
            if (cont instanceof Element) {
                columns.add(generateColumn(index, (Element) cont));
                index++;
            }
        }
        return columns;
    }

    private Element generateColumn(int index, Element cont) {
        // Without attributes, a parameter is an in parameter of type VARCHAR.
        String type = cont.attributeValue("type", "VARCHAR");
        final String mode = cont.attributeValue("mode", "in");
        final String format = cont.attributeValue("format");
        final String timezone = cont.attributeValue("timezone");
        final Element col = DocumentHelper.createElement("column");
        col.addAttribute("mode", mode);
        // The name is the qualified name including any prefix; a non-empty namespace URI is added
        // as its own attribute.
        col.addAttribute("name", cont.getQualifiedName());
        col.addAttribute("index", Integer.toString(index));
        col.addAttribute("type", type);
        final QName qname = cont.getQName();
        final String namespaceUri = qname.getNamespaceURI();
        if (!namespaceUri.isEmpty()) {
            col.addAttribute("namespaceuri", namespaceUri);
        }
        // Format and timezone are only copied when the parameter element sets them.
        if (format != null) {
            col.addAttribute("format", format);
        }
        if (timezone != null) {
            col.addAttribute("timezone", timezone);
        }
        return col;
    }
}
