/*
 * Metadata.prepare reads a saved model from openCache, and reload writes one through createCache;
 * getName labels the cache in read errors.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where a metadata model is cached between connections: a stream to read it back from, and one
 * to save it to. Either may be null when there is no cache.
 */
public interface MetadataSource {

    String getName();

    InputStream openCache() throws IOException;

    OutputStream createCache() throws IOException;
}
