package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** A foreign key: a key whose target table refers back at this table; imported when derived from it. */
public class ForeignKeyDef extends KeyDef {

    private boolean imported;

    public ForeignKeyDef(DatabaseSchema table, int columnCount) {
        super(table, columnCount);
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }
}
