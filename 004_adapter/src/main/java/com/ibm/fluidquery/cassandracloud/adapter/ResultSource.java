/*
 * next steps to the following row and reports whether there was one; finish is the
 * implementation's end-of-reading hook.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

/**
 * Rows an adapter hands back to the engine.
 */
public interface ResultSource {

    boolean next();

    void finish();
}
