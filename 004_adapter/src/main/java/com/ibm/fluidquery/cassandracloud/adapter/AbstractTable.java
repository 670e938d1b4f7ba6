package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.cassandracloud.sql.SqlContext;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.SqlStatement;
import com.ibm.fluidquery.cassandracloud.sql.error.SqlErrors;
import com.ibm.fluidquery.cassandracloud.sql.lib.KeyedList;

/**
 * This class is the abstract base class for column based tables. It provides
 * some very rudimentary column/table checking implementations, and simple
 * column management.
 * 
 */

public abstract class AbstractTable extends TableMetadata {

    /**
     * Kept as a static string only, so it is part of the class and never read by the methods here.
     */
    static String revisionTag="$Revision: #2 $";
    
    public static final int TYPE_ONE     = 1;
    public static final int TYPE_TWO     = 2;
    public static final int TYPE_THREE   = 3;

    // This is where we keep the columns
    private KeyedList columns = new KeyedList();
    private SqlContext.State context;

    // Getter and setter for the context
    public void setContext(SqlContext.State context) {
        this.context = context;
    }
    
    public SqlContext.State getContext() {
        return context;
    }
    
    // Setter for the name
    @Override
    public void setName(String name) {
        super.name=name;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnMetadata getColumn(int index) {
        return (ColumnMetadata) columns.get(index);
    }
    
    public ColumnMetadata getColumn(String name) {
        return (ColumnMetadata) columns.get(name);
    }

    /**
     * Columns are keyed by their own name, and their position follows the KeyedList order, which
     * indexOfColumn and getColumn(int) rely on.
     */
    public void addColumn(ColumnMetadata column) {
        columns.put(column.getName(), column);
    }

    @Override
    public int indexOfColumn(String name) throws SqlException {
        
        // Zero is perfectly acceptable as an index, so -1 signals
        // a missing column.
        int idx = columns.indexOf(name);
        if (idx == -1) {
            // A missing name is reported as error 421 carrying that name, so callers never see -1.
            throw SqlErrors.create(
                    421,
                    name);
        } else {
            return idx;
        }
    }

    /**
     * An exact match is tried first. The case-insensitive scan runs only when that fails, returns
     * the first match in column order, and gives null when nothing matches.
     */
    public ColumnMetadata findColumn(String name, boolean ignoreCase) {
        
        // Fall back to a case-insensitive search when requested.
        int index = columns.indexOf(name);
        if (index == -1 && ignoreCase)
        {
            for(int i=0; i<columns.size(); i++)
            {
                ColumnMetadata c = (ColumnMetadata)columns.get(i);
                // name must be non-null here, or this call throws a NullPointerException.
                if (name.equalsIgnoreCase(c.getName()))
                { 
                    return c;
                }
            }
            return null;
        }
        if (index == -1)
        {
            return null;
        }
        return (ColumnMetadata)columns.get(index);
    }

    /**
     * Always throws error 9073; the parameters and statement are not examined.
     */
    public void rejectOperation(ParameterList params, SqlStatement stmt)
            throws SqlException {
        throw SqlErrors.createError(9073);
    }

}
