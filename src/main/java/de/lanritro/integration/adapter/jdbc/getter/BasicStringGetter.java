/*
 * Base for getters whose value is already converted to a String. It writes that string as the text
 * of the column element after passing it through XML10Support.filterToValidXmlString.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;
import de.lanritro.integration.util.XML10Support;

import org.dom4j.Element;

public abstract class BasicStringGetter extends Getter<String>
{
    //--------------------------------------------------------------------------
    public BasicStringGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected void createOutput( Element container, String value )
    {
        // Only non-null values reach this method; Getter marks nulls with an isNull attribute
        // instead.
        container.addText( XML10Support.filterToValidXmlString( value ) );
    }
}
