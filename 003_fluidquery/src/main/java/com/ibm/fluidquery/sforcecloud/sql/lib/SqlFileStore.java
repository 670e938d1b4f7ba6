/*
 * Resolves every path against the directory given at construction and opens plain file streams on
 * it. The caller owns each stream returned and must close it.
 */
package com.ibm.fluidquery.sforcecloud.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files of an SQL session, such as metadata caches, under one directory; paths are relative to
 * it.
 */
public class SqlFileStore {

    private final File directory;

    public SqlFileStore(File directory) {
        this.directory = directory;
    }

    private File file(String path) {
        return new File(directory, path);
    }

    public boolean exists(String path) throws IOException {
        return file(path).isFile();
    }

    /** Opens the file for writing, creating it and its directories, and emptying it. */
    public OutputStream openOutput(String path) throws IOException {
        File file = file(path);
        File parent = file.getParentFile();
        // Missing parent directories are created first, so a path with subdirectories can be
        // written on first use. FileOutputStream then empties any existing file.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create the directory " + parent);
        return new FileOutputStream(file);
    }

    public InputStream openInput(String path) throws IOException {
        return new FileInputStream(file(path));
    }

    public void remove(String path) throws IOException {
        File file = file(path);
        // Removing a file that does not exist is not an error; only a failed delete throws.
        if (file.exists() && !file.delete())
            throw new IOException("Cannot remove " + file);
    }
}
