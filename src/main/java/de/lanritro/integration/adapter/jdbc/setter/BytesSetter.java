/*
 * Decodes Base64 column text into a byte array for the binary SQL types, which is then bound
 * through setObject.
 */
package de.lanritro.integration.adapter.jdbc.setter;

import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.QName;

public class BytesSetter extends BasicFromStringSetter<byte[]> {

    public BytesSetter(int index, QName qName, int sqlType) {
        super(index, qName, sqlType);
    }

    @Override
    protected byte[] convert(String value) throws SQLException {
        return Base64.decodeBase64(value);
    }

}
