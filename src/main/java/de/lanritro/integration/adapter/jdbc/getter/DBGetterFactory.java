package de.lanritro.integration.adapter.jdbc.getter;

/**
 * This factory uses the SQL types of the JDBC specification
 */
public class DBGetterFactory implements GetterFactory
{
    //--------------------------------------------------------------------------
    public static GetterFactory getInstance()
    {
        // Returns a new instance each time. This class holds no state, and every mapping comes
        // from the GetterFactory defaults.
        return new DBGetterFactory();
    }
}
