// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.engine.context.api;

/** A value kept in the process context that holds resources to be closed. */
public interface CloseableContextParameter {
    void close();
}
