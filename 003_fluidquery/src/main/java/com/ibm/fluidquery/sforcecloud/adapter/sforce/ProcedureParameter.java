/*
 * Describes one report form parameter. Its field handler is chosen from the SQL type once, when
 * the parameter is built, and its choices are kept in the order they were added.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import java.util.ArrayList;

/**
 * A parameter of a report's form: the field name it is sent under, the label callers know it by,
 * its current value and, for a choice list, the label and value of each choice.
 */
final class ProcedureParameter extends SforceArgumentMetadata
{
    private final String columnName;

    private final String value;

    private final ArrayList<String[]> lookups = new ArrayList<String[]>();

    final FieldHandler handler;

    ProcedureParameter(String name, String columnName, String value, int ordinal, int sqlType)
    {
        super(name, ordinal);
        this.columnName = columnName;
        this.value = value;
        this.handler = SforceTypeMap.handlerFor(sqlType);
    }

    String getColumnName()
    {
        return columnName;
    }

    String getValue()
    {
        return value;
    }

    void addLookup(String label, String lookupValue)
    {
        lookups.add(new String[] { label, lookupValue });
    }

    int getLookupCount()
    {
        return lookups.size();
    }

    /** The value of the choice whose label (or value) is the input, or null. */
    String lookup(String input)
    {
        // The first choice in order whose label or value equals the input wins, case-sensitively.
        // With choices Open/1 and Closed/2, both Closed and 2 give 2, and anything else, null
        // included, gives null.
        for (String[] choice : lookups)
            if (choice[0].equals(input) || choice[1].equals(input))
                return choice[1];
        return null;
    }
}
