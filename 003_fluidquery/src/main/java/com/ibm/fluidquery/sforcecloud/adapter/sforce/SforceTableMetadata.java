/*
 * Lets DDL classify a column by its upper-case SQL name as the key, an auto-numbered name or a
 * managed column, and fetch the key's name and a managed column's type before deciding what to
 * create.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * What DDL needs to know of the system columns every object has (upper-case SQL names): the key
 * column, the name column, which can be auto-numbered, and the columns Salesforce manages itself,
 * whose declared type must match theirs and which are not created as custom fields.
 */
interface SforceTableMetadata
{
    boolean isAutoNumberColumn(String columnName);

    boolean isForeignKeyColumn(String columnName);

    boolean isPrimaryKeyColumn(String columnName);

    String getPrimaryKeyName();

    /** The column type of a managed column. */
    int getForeignKeyType(String columnName);
}
