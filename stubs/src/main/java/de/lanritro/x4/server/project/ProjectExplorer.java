// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.x4.server.project;

/** The server's view of the running project; the adapters call none of its members. */
public interface ProjectExplorer {
}
