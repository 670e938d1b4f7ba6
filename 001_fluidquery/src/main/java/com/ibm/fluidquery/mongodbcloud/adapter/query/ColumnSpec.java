/*
 * Holds a column's metadata together with a boolean flag, both fixed at construction; it only
 * reads them back and copies the pair into a new instance.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;

/**
 * Column specification.
 */
public class ColumnSpec
{
    static String revision = "$Revision: #1 $";
    private final ColumnMetadata column;
    private final boolean flag;

    /**
     * Construct column specification.
     */
    public ColumnSpec(ColumnMetadata column,boolean flag)
    {
        this.column = column;
        this.flag = flag;
    }
    /**
     * Clone.
     */
    @Override
    public ColumnSpec clone()
    {
        // The copy shares the same ColumnMetadata object with this instance.
        return new ColumnSpec(column, flag);
    }


    /**
     * Construct column specification.
     */
    public ColumnSpec(final ColumnMetadata column)
    {
        this.column = column;
        // With this constructor the flag always reads false.
        flag = false;
    }
    /**
     * Retrieve column.
     */
    public ColumnMetadata getColumn()
    {
        return column;
    }
    /**
     * Retrieve column flag.
     */
    public boolean getFlag()
    {
        return flag;
    }
}
