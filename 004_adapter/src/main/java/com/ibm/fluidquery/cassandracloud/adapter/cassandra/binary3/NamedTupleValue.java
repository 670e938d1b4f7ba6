/*
 * Renders user-defined-type values as CQL text of the form "{name: value, ...}". parseType records
 * field names and their codecs in matching order from a description made of name:Type entries.
 * appendCql walks those two lists and reads no element count from the frame, because the number of
 * fields comes from the parsed description.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.DataTypes;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.util.ArrayList;

public class NamedTupleValue extends ValueFactory
{
    ArrayList<ValueFactory> entryTypes;
    ArrayList<String> entryNames;
	LengthReader options;
    DataTypes typeRegistry;
	
    
    public NamedTupleValue(DataTypes typeRegistry, LengthReader options) {
    	this.typeRegistry = typeRegistry;
        this.options = options;
        entryTypes = new ArrayList<ValueFactory>();
        entryNames = new ArrayList<String>();
    }

    
    /**
     * Starts just past the first '(' at or after ix. For each entry, the name runs up to ':', and
     * the type name runs from after ':' through "Type". The codec then parses its own parameters
     * and returns the separator's index, and the loop ends after consuming ')'. entryNames and
     * entryTypes stay aligned by index.
     */
    @Override
    public int parseType(String typeInfo, int ix) {
        int tdTop;
        char lastChar = '(';
        
        ix = typeInfo.indexOf('(', ix) + 1;
        while (lastChar != ')')
        {
            int endOfType;
            
            // Get the field name
            tdTop = typeInfo.indexOf(':', ix);
            String name = typeInfo.substring(ix, tdTop);
            entryNames.add(name);

            tdTop++;
            
            endOfType = typeInfo.indexOf("Type", tdTop) + "Type".length();
            name = typeInfo.substring(tdTop, endOfType);
            
            ValueFactory dataType = typeRegistry.codecForName(name);
            ix = dataType.parseType(typeInfo, endOfType);
            // The type here may be of variable length, therefore 
            // returned is the end of the type definition.
            entryTypes.add(dataType);
            lastChar = typeInfo.charAt(ix++);
        }
        return ix;
    }
    
    @Override
    /**
     * Returns null when nothing was appended for the value.
     */
    public String toCqlString(AbstractFrameReader body) throws SqlException
    {
        StringBuilder sb = new StringBuilder();
        appendCql(body, sb);
        // An empty builder means the value was null at top level, because appendCql writes "null"
        // only into a non-empty builder.
        if (sb.length() == 0) 
            return null;
        else
            return sb.toString();
    }
    
    @Override
    public void appendCql(AbstractFrameReader body, StringBuilder cql)
    {
        CassandraFrame requestBody = body.frame;
        int valueLength;
        
        // A length not above zero marks a null value.
        if (0 < requestBody.readInt()) {
            cql.append('{');

            // The field count comes from the parsed names, not from the frame. Each field is
            // rendered by its own codec in order, for example "{f1: v1, f2: v2}".
            valueLength = entryNames.size();
            for (int valueIx = 0; valueIx < valueLength; valueIx++) {
            	// No need to extract values as with TupleValue, we can proceed through the 
            	// fields in the Body and present it into the CQL.
                cql.append(entryNames.get(valueIx)).append(": ");
                entryTypes.get(valueIx).appendCql(body, cql);
                
                cql.append(valueIx == valueLength - 1 ? "}" : ", ");
            }
        }
        else
          if ( cql.length() > 0) {
               // A nested null prints as "null", while a top-level null leaves the builder empty.
               cql.append("null");
        }
    }
	
}
