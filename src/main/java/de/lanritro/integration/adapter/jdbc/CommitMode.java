package de.lanritro.integration.adapter.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Each constant holds four flags: whether to touch autocommit, which autocommit value to set,
 * whether to commit after each entry, and whether to commit after the whole document.
 */
public enum CommitMode {
        
    /** Turns autocommit off and never commits by itself.
     *  This also means that <STATEMENT> and <DOCUMENT> are ignored, so make
     *  sure to include some statement to commit the work.
     */
    NONE(true, false, false, false),

    /** This is the standard mode, which sets autocommit to "true". 
     */
    AUTO(true, true, false, false),

    /** Turn off autocommit and commit after each <statement...> entry 
     *  in the input document. Note: the definition of "statement" is somewhat 
     *  fuzzy: <statementbatch> will be grouped, and insert/update/delete for 
     *  the entire batch will be handled as a single "statement". If you don't
     *  want this, then use a separate entry for each change.
     */
    STATEMENT(true, false, true, false),
    
    /** Turn off autocommit and commit after the entire X4 document
     *  has been processed (actually: at the end of input document processing
     *  in the Execute adapter). Theoretically: don't use this if you have
     *  very large datasets as part of the processing.
     */
    DOCUMENT(true, false, false, true),

    /** The Execute adapter will not turn on or off autocommit,
     *  so the responsibility is with the backend database.
     */
    MANAGED(false, false, false, false);

    private final boolean setAutocommit;
    private final boolean autocommit;
    private final boolean afterStatement;
    private final boolean afterDocument;

    private CommitMode(boolean setAutocommit, boolean autocommit,
            boolean afterStatement, boolean afterDocument) {
        this.setAutocommit = setAutocommit;
        this.autocommit = autocommit;
        this.afterStatement = afterStatement;
        this.afterDocument = afterDocument;
    }

    public void setCommitMode(Connection connection) throws SQLException {
        // MANAGED skips this, so the connection keeps whatever autocommit setting its source gave
        // it.
        if (setAutocommit) {
            connection.setAutoCommit(autocommit);
        }
    }

    public void afterStatement(Connection connection) throws SQLException {
        if (afterStatement) {
            connection.commit();
        }
    }
    
    public void afterDocument(Connection connection) throws SQLException {
        if (afterDocument) {
            connection.commit();
        }
    }
    
    /**
     * Matching is case-sensitive. Null, misspelled or lower-case names such as "auto" all fall
     * back to AUTO instead of failing, because valueOf throws on them and the broad catch swallows
     * it.
     */
    public static CommitMode forString(String commitMode) {
        try {
            return CommitMode.valueOf(commitMode);
        } catch (Exception e) {
            return CommitMode.AUTO;
        }
    }
        

}
