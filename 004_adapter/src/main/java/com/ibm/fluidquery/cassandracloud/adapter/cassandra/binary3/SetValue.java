/*
 * Renders a set value from a request frame as CQL text of the form "{a, b}". parseType fills
 * elementTypes from the type description through the registry. appendCql reads the value's length
 * and element count and delegates each element to the first element codec. toCqlString wraps
 * appendCql and returns null for a top-level null.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.DataTypes;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.util.ArrayList;

public class SetValue extends ValueFactory
{
    LengthReader options;
    protected ArrayList<ValueFactory> elementTypes;
    DataTypes typeRegistry;
    

    public SetValue(DataTypes typeRegistry, LengthReader options) {
    	this.typeRegistry = typeRegistry;
        this.options = options;   
        this.elementTypes = new ArrayList<ValueFactory>();

    }

    /**
     * ix starts at the opening character, which is consumed unchecked. Each nested name ends with
     * "Type", and its codec parses its own parameters and returns the separator's index. The loop
     * stops after consuming ')' and returns the index just past it.
     */
    @Override
    public int parseType(String typeInfo, int ix) 
    {
        char lastChar;
        
        lastChar = typeInfo.charAt(ix++);
        while (lastChar != ')') {
            ValueFactory dataType = null;
            
            int  endOfType = typeInfo.indexOf("Type", ix) + "Type".length();
            String name = typeInfo.substring(ix, endOfType);
            
            dataType = typeRegistry.codecForName(name);
            ix = dataType.parseType(typeInfo, endOfType);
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

         // A length not above zero marks a null set, and then no element count is read.
         if (0 < requestBody.readInt()) {
              ValueFactory dataCodec = elementTypes.get(0);
             cql.append('{');
             // The element count follows the value's byte length. Two elements render as "{a, b}",
             // with the brace closing after the last one.
             int setLength = requestBody.readInt();
             if (setLength == 0) {
                 cql.append('}'); // an empty collection has no last element to close it
             }
             for (int elementIx = 0; elementIx < setLength; elementIx++) 
            {
                 dataCodec.appendCql(body, cql);
                 cql.append(elementIx == setLength - 1 ? "}" : ", ");
            }
          }
          else
            if ( cql.length() > 0) {
                 // A nested null prints as "null", while a top-level null leaves the builder
                 // empty.
                 cql.append("null");
          }
     }

}
