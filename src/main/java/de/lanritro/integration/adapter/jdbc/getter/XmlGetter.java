/*
 * Reads SQLXML columns and embeds the returned XML in the row instead of writing it as text. The
 * value's binary stream is parsed with DOM4jUtils, and the top-level nodes of the resulting
 * document are moved under the column element. Parse failures become SQLException, and the stream
 * is closed and the SQLXML freed whether or not parsing succeeds.
 */
package de.lanritro.integration.adapter.jdbc.getter;

import de.lanritro.integration.adapter.jdbc.ColumnCase;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class XmlGetter extends Getter<SQLXML>
{
    //--------------------------------------------------------------------------
    public XmlGetter( int column, String name, int sqlType, ColumnCase columnCase )
    {
        super( column, name, sqlType, columnCase );
    }

    //--------------------------------------------------------------------------
    @Override
    protected void createOutput( Element container, SQLXML value ) throws SQLException
    {
        InputStream is = null;
        try {
            is = value.getBinaryStream();
            Document doc = DOM4jUtils.readDocument( is );

            @SuppressWarnings("unchecked")
            List<Node> nodes = new ArrayList<>( doc.content() );
            for( Node node : nodes ) {
                // dom4j rejects adding a node that still has a parent, so the node is detached
                // from its document first.
                node.detach();
                container.add( node );
            }
        } catch( DocumentException e ) {
            throw new SQLException( "Problems while parsing the XML returned from the DB.", e );
        } finally {
            // A close failure is kept and thrown only after free(), so the SQLXML is released even
            // then. Because it is thrown from finally, it replaces any SQLException already
            // propagating from parsing.
            SQLException se = null;
            if( is != null ) {
                try {
                    is.close();
                } catch( IOException e ) {
                    se = new SQLException( "Problems while closing the InputStream from an SQLXML.", e );
                }
            }
            // Releases the SQLXML after its stream has been read and closed.
            value.free();
            if( se != null ) {
                throw se;
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected SQLXML readValue( ResultSet source ) throws SQLException
    {
        return source.getSQLXML( index );
    }

    //--------------------------------------------------------------------------
    @Override
    protected SQLXML readValue( CallableStatement source ) throws SQLException
    {
        return source.getSQLXML( index );
    }
}
