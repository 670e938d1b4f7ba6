/*
 * Holds one logger and a synchronized key-to-object registry that an adapter's sessions share;
 * registration never replaces an earlier entry.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The configuration an adapter shares across its sessions: its logger and the connections
 * registered under their keys.
 */
public class AdapterConfig {

    private final Logger logger;
    private final HashMap<String, Object> registry = new HashMap<String, Object>();

    public AdapterConfig(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * putIfAbsent keeps the first value under a key, so a later register with the same key is
     * ignored; lookup of an unregistered key returns null.
     */
    public synchronized void register(String key, Object value) {
        registry.putIfAbsent(key, value);
    }

    public synchronized Object lookup(String key) {
        return registry.get(key);
    }
}
