/*
 * Plain variant of the prepared-statement handler. The SQL is the text of the <sql> element as
 * written, and the bind columns are the child elements of the entry's <columns> element.
 */
package de.lanritro.integration.adapter.jdbc;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.sql.SQLException;
import java.util.List;

import org.dom4j.Element;

public class PreparedStatementHandler extends PreparedStatementBase
{
    //--------------------------------------------------------------------------
    public PreparedStatementHandler(ExecutionMode executionMode)
    {
        super(executionMode);
    }

    //--------------------------------------------------------------------------
    @Override
    String getSql( Element sqlElement )
    {
        // The whole text content is used as the SQL, with no placeholder rewriting.
        return sqlElement.getText();
    }

    //--------------------------------------------------------------------------
    @Override
    List<Element> getColumns( Element entry ) throws SQLException
    {
        Element columnsElement = entry.element( "columns" );
        // Unlike a missing <sql>, a missing <columns> element fails here with a message that does
        // not name the entry's tag.
        if ( columnsElement == null ) {
            throw new SQLException( "Element <columns> doesn't exist." );
        }
        return DOM4jUtils.elements( columnsElement );
    }
}
