// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.core;

/** The status of an operation's call, read by the server after the call: 1 ok, 0 timeout exceeded, -1 error. */
public class Status {
    public static final int OK = 1;
    public static final int TIMEOUT_EXCEEDED = 0;
    public static final int ERROR = -1;

    private int status = OK;

    public void setOk() {
        status = OK;
    }

    public void setTimeoutExceed() {
        status = TIMEOUT_EXCEEDED;
    }

    public void setError() {
        status = ERROR;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
