/*
 * Mutable holder of per-statement state passed through the JDBC helpers: the source entry, the
 * element tag, the shared results list that output elements are appended to, the column case, the
 * metadata flag, default format and timezone, and a running totalCount. Both field-setting
 * constructors chain to the no-argument one, so getterFactory starts as the instance from
 * DBGetterFactory.getInstance() unless it is replaced later through the public field.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.adapter.jdbc.getter.DBGetterFactory;
import de.lanritro.integration.adapter.jdbc.getter.GetterFactory;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ExecuteStatementParameter {

    public Element entry;
    public String tag;
    public List<Element> results;
    public ColumnCase columnCase;
    public boolean addmeta;
    public String format;
    public String timezone;
    public long totalCount;
    public Element resultSetRestrictions;
    public GetterFactory getterFactory;

    public ExecuteStatementParameter(Element entry, String tag, List<Element> results, ColumnCase columnCase, boolean addmeta,
                                     String _format, String _timezone,
                                     ExecutionMode executionMode) {
        this();

        this.entry = entry;
        this.tag = tag;
        this.results = results;
        this.columnCase = columnCase;
        this.addmeta = addmeta;
        this.format = _format;
        this.timezone = _timezone;
    }

    public ExecuteStatementParameter(Element entry, String tag, List<Element> results, ColumnCase columnCase, boolean addmeta) {
        this();

        this.entry = entry;
        this.tag = tag;
        this.results = results;
        this.columnCase = columnCase;
        this.addmeta = addmeta;
    }

    public ExecuteStatementParameter() {
        getterFactory = DBGetterFactory.getInstance();
    }

    /**
     * Collects the label attribute of each direct child of resultSetRestrictions. Children with no
     * label or an empty label are dropped, and repeats collapse, e.g. labels "a", none, "a" give
     * {"a"}. A null restrictions element gives an empty set.
     */
    public Set<String> getResultSetRestrictions() {
        if (resultSetRestrictions == null)
            return Collections.emptySet();

        return resultSetRestrictions.elements().stream()
                .map(this::getLabelValue)
                .filter(not(String::isEmpty))
                .collect(Collectors.toSet());
    }

    /**
     * An absent label attribute becomes "", so the empty-string filter removes it.
     */
    private String getLabelValue(Element element) {
        return Optional.ofNullable(element.attribute("label"))
                .map(Attribute::getValue)
                .orElse("");
    }

    /**
     * Wraps Predicate.negate so the stream filter above reads as not(String::isEmpty).
     */
    private Predicate<String> not(Predicate<String> predicate) {
        return predicate.negate();
    }
}
