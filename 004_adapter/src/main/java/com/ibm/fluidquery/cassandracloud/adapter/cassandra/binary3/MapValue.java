/*
 * Renders a map value from a request frame as CQL text of the form "{key: value, ...}". parseType
 * fills elementTypes with the key codec followed by the value codec, resolved through the
 * registry. appendCql reads the value's length and pair count, then delegates each key and value
 * to those codecs in frame order. toCqlString wraps appendCql and returns null for a top-level
 * null.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.DataTypes;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.util.ArrayList;

public class MapValue extends ValueFactory
{
    LengthReader options;
    ArrayList<ValueFactory> elementTypes;
    DataTypes typeRegistry;
    
    public MapValue(DataTypes typeRegistry, LengthReader options) {
    	this.typeRegistry = typeRegistry;
    	
        this.options = options;
        elementTypes = new ArrayList<ValueFactory>();
    }
    /**
     * Works like the other collection parsers: ix starts at the opening character, and each nested
     * name ends with "Type". A map description yields two codecs, key first and then value, which
     * appendCql picks by index 0 and 1.
     */
    @Override
    public int parseType(String typeInfo, int ix) {
        // The last character as value after loop execution.
        char lastChar;
        
        // Consume the left paren
        lastChar = typeInfo.charAt(ix++);
        while (lastChar != ')') {
            ValueFactory dataType = null;
            
            int  endOfType = typeInfo.indexOf("Type", ix) + "Type".length();
            String name = typeInfo.substring(ix, endOfType);
            
            dataType = typeRegistry.codecForName(name);
            ix = dataType.parseType(typeInfo, endOfType);
            // The type here may be of variable length, therefore 
            // returned is the end of the type definition.
            elementTypes.add(dataType);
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
        int ix = 0;
        
        // A length not above zero marks a null map, and then no pair count is read.
        if (ix < requestBody.readInt()) {
            ValueFactory keyDataCodec = elementTypes.get(0);
            ValueFactory valueDataCodec = elementTypes.get(1);
            
            cql.append('{');
            // Each of the mapLength pairs lies in the frame as the key followed by its value, so
            // the two codecs must be called in this order. Two pairs render as "{k1: v1, k2: v2}".
            int mapLength = requestBody.readInt();
            if (mapLength == 0) {
                cql.append('}'); // an empty collection has no last element to close it
            }
            for (int elementIx = 0; elementIx < mapLength; elementIx++) 
            {
                keyDataCodec.appendCql(body, cql);

                cql.append(": ");
                
                valueDataCodec.appendCql(body, cql);

                cql.append(elementIx == mapLength - 1 ? "}" : ", ");
            }
        }
        else
          if ( cql.length() > 0) {
               // A nested null prints as "null", while a top-level null leaves the builder empty.
               cql.append("null");
        }
    }
}
