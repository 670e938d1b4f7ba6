/*
 * Lets callers test, delete, read and write named files without knowing where they are kept;
 * FileAccess maps the names to local paths.
 */
package com.ibm.fluidquery.mongodbcloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Where a database keeps its files, by name. */
public interface FileStore {

    boolean exists(String name);

    /** False when the file exists and could not be deleted. */
    boolean delete(String name);

    InputStream openInput(String name) throws IOException;

    OutputStream openOutput(String name) throws IOException;
}
