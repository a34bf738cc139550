// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
    private static final long serialVersionUID = 1L;
}
