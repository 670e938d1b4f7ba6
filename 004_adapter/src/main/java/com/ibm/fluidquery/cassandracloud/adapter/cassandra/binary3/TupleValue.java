/*
 * Decodes and renders tuple values whose element types come from parseType or addElementType.
 * readField decodes the whole tuple into a shared values cache on a call with skipValue true, and
 * returns fields by 1-based number. appendCql renders the tuple as "(a, b)" text, taking the
 * element count from elementTypes rather than the frame. The order of elementTypes defines the
 * field numbers.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra.binary3;

import com.ibm.fluidquery.cassandracloud.adapter.cassandra.AbstractFrameReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.LengthReader;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.DataTypes;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ValueFactory;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraFrame;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

import java.util.ArrayList;

public class TupleValue extends ValueFactory
{
    LengthReader options;
    ArrayList<ValueFactory> elementTypes;
    Object[] values;
    DataTypes typeRegistry;
    
    public TupleValue(DataTypes typeRegistry, LengthReader options) {
    	this.typeRegistry = typeRegistry;
    	
        this.options = options;
        elementTypes = new ArrayList<ValueFactory>();
    }
    /**
     * Field numbers are 1-based, so field 1 returns values[0]. A call with skipValue false returns
     * what the last decoding call stored, so a decoding call must come first for each row.
     */
    @Override
    public Object readField(AbstractFrameReader body, int field, boolean skipValue) throws SqlException {

        int elementLength;
        if (skipValue) {
            // Dont read beyond the length of the defined datatypes.
            elementLength = elementTypes.size();
            // The cache is allocated once, sized to elementTypes at that moment, and reused for
            // every later row.
            if (values == null)
                values = new Object[elementLength];
            if (0 < body.frame.readInt()) {
               for (int valueIx = 0; valueIx < elementLength; valueIx++) {
                   values[valueIx] = elementTypes.get(valueIx).decode(body);
               }
            } else {
               // A null tuple clears the cache, so every field then reads as null.
               java.util.Arrays.fill(values, null);
            }
        }
        
        return values[field-1];
    }
    
    /**
     * ix starts at the opening character, and each nested name ends with "Type". Each codec parses
     * its own parameters and returns the separator's index, and elements are appended in tuple
     * order.
     */
    @Override
    public int parseType(String typeInfo, int ix) {
        char lastChar;
        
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
        int ix = 0;
        CassandraFrame requestBody = body.frame;
        int valueLength;
        
        // A length not above zero marks a null tuple. Otherwise each element follows in the frame,
        // with no count before them.
        if (ix < requestBody.readInt()) {
            cql.append('(');

            valueLength = elementTypes.size();
            // Each element is rendered by its own codec, so two elements render as "(a, b)".
            for (int valueIx = 0; valueIx < valueLength; valueIx++) {
                elementTypes.get(valueIx).appendCql(body, cql);
                cql.append(valueIx == valueLength - 1 ? ")" : ", ");
            }
        }
        else
          if ( cql.length() > 0) {
               // A nested null prints as "null", while a top-level null leaves the builder empty.
               cql.append("null");
        }
    }
    /**
     * Appends a type without parsing. Its position in elementTypes becomes its field number, and
     * the values cache is sized on the first decoding readField, so types are added before that
     * call.
     */
    @Override
    public void addElementType(ValueFactory dataType) {
    	elementTypes.add(dataType);
    	
    }

}
