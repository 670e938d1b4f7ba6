/*
 * Exposes only the URL of the connection a session opens.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

/**
 * What the engine knows of the connection a session opens.
 */
public interface ConnectionSpec {

    String getUrl();
}
