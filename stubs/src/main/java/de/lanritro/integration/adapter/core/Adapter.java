// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.project.ProjectExplorer;

/** What the server loads: it fills {@link #getConfigurationBean()}, calls init, then the adapter's operations. */
public interface Adapter {

    /** The form the server calls; by default it hands on to {@link #init(Status, long)}. */
    default void init(Status status, long actionId, ProjectExplorer explorer) throws AdapterException {
        init(status, actionId);
    }

    default void init(Status status, long actionId) throws AdapterException {
    }

    void cleanup() throws AdapterException;

    Object getConfigurationBean();
}
