// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.server.license;

/** What the server does when an adapter's licence is missing. */
public enum Reaction {
    /** Log the violation and go on. */
    Log
}
