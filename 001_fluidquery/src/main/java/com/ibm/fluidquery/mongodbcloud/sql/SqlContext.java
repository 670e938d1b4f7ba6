/*
 * Carries the FileStore given at construction and hands it out unchanged to whatever opens a
 * database.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import com.ibm.fluidquery.mongodbcloud.sql.lib.FileStore;

/** What a database open needs from the engine: the store that holds the database's files. */
public class SqlContext {

    private final FileStore files;

    public SqlContext(FileStore files) {
        this.files = files;
    }

    public FileStore getFiles() {
        return files;
    }
}
