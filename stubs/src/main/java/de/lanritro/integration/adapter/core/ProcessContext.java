// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The store of the running process, in which an adapter keeps values between its calls. */
public final class ProcessContext {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private ProcessContext() {
    }

    public static Object get(String key) {
        return VALUES.get(key);
    }

    public static void set(String key, Object value) {
        VALUES.put(key, value);
    }

    public static void remove(String key) {
        VALUES.remove(key);
    }
}
