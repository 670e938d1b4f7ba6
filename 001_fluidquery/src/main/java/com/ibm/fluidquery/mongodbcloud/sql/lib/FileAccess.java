/*
 * Implements FileStore directly on java.io, so names are local paths, with relative ones resolved
 * against the working directory; the single shared instance from getInstance holds no state.
 */
package com.ibm.fluidquery.mongodbcloud.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The file store of the local file system; names are paths. */
public class FileAccess implements FileStore {

    private static final FileAccess INSTANCE = new FileAccess();

    public static FileAccess getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean exists(String name) {
        return new File(name).exists();
    }

    @Override
    public boolean delete(String name) {
        File file = new File(name);
        // A missing file counts as deleted; false comes only from File.delete failing on a file
        // that exists.
        return !file.exists() || file.delete();
    }

    @Override
    public InputStream openInput(String name) throws IOException {
        return new FileInputStream(name);
    }

    @Override
    public OutputStream openOutput(String name) throws IOException {
        return new FileOutputStream(name);
    }
}
