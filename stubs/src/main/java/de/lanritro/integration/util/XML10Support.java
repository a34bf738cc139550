// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.util;

import org.apache.xerces.util.XMLChar;

/** The rules of XML 1.0 for text and names, handed on to xerces. */
public final class XML10Support {

    private XML10Support() {
    }

    /** The text less the characters that XML 1.0 does not allow. */
    public static String filterToValidXmlString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder valid = new StringBuilder(text.length());
        text.codePoints().filter(XMLChar::isValid).forEach(valid::appendCodePoint);
        return valid.toString();
    }

    /** Whether the name is an XML name without a colon, as an element's local name must be. */
    public static boolean isNcName(String name) {
        return name != null && XMLChar.isValidNCName(name);
    }
}
