/*
 * Base of every column binder: set finds the column's child element in an XML row, converts it
 * through the subclass, and binds the result or SQL NULL to one PreparedStatement parameter.
 * Setters sort by parameter index.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import de.lanritro.integration.adapter.jdbc.DB;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.QName;

abstract public class Setter<T> implements Comparable<Setter<?>> {

    /**
     * JDBC parameter position, counted from 1; it is used both for binding and for ordering.
     */
    protected final int index;
    protected final QName qName;
    protected final int sqlType;

    protected Setter(int index, QName qName, int sqlType) {
        this.index = index;
        this.qName = qName;
        this.sqlType = sqlType;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return qName.getQualifiedName();
    }

    /**
     * Sorts ascending by index, so with indexes 2 and 5 this returns -3. A null other sorts after
     * this setter.
     */
    public int compareTo(Setter<?> other) {
        if (other == null) {
            return -1;
        }
        return index - other.index;
    }

    public void set(PreparedStatement statement, Element row) throws SQLException {
        // The namespaced name is tried first, then the bare local name, so rows written without
        // the namespace still match.
        Element col = row.element(qName);
        if (col == null) {
            col = row.element(qName.getName());
        }
        DB.LOGGER.debug("processing column " + getName());
        T value = null;
        if (col != null) {
            value = convert(statement, col);
        }
        logConverted(value);
        // A missing element and a conversion that returns null both bind NULL with the configured
        // SQL type.
        if (value != null) {
            setValue(statement, value);
        } else {
            DB.LOGGER.debug("     setting null");
            statement.setNull(index, sqlType);
        }
    }

    private void logConverted(T value) {
        if (DB.LOGGER.isDebugEnabled()) {
            String clazz;
            if (value != null) {
                clazz = value.getClass().getName();
            } else {
                clazz = "null value";
            }
            DB.LOGGER.debug(String.format("     value after conversion is (%2$s) %1$s", value, clazz));
        }
    }

    protected void setValue(PreparedStatement statement, T value) throws SQLException {
        statement.setObject(index, value, sqlType);
    }

    abstract protected T convert(PreparedStatement statement, Element container) throws SQLException;

}
