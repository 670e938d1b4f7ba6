/*
 * Base for wire messages, and home of the shared mapping from SQL column values to BSON elements.
 * Each subclass sets size in its constructor, writes it first in writeTo and supplies computeSize.
 * getSize returns that result once cachedSize holds zero or more. createField takes the name and
 * SQL type code from a column and passes them to createFieldForValue, which picks the element
 * class by that code.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.BinaryValue;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;
import com.ibm.fluidquery.mongodbcloud.sql.types.DataTypeDescriptor;
import com.ibm.fluidquery.mongodbcloud.sql.types.TimestampValue;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Types;

public abstract class Message {
	static String revision = "$Revision: #4 $";
    int          size;
	int          cachedSize = -1;
	protected int opCode;
    protected String collectionName;
	protected byte[] collectionBytes;

	public int getSize() {
		if (0 <= cachedSize) {return cachedSize;}
		return computeSize();
	}
	/** Returns byte[] representing object's collection name.May be NULL. */
	public byte[] getBytes() {
		// The name is encoded lazily, and only while no bytes have been set yet.
		if (null == collectionBytes && null != collectionName) {
			try {
				collectionBytes = collectionName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {}
		}
		return collectionBytes;
	}
	abstract int  computeSize();
	public abstract void writeTo (BsonOutput out) throws SqlException;
	
	/**
	 * Creates mongo field from the specified parameters.
	 * @param column Has type and name.
	 */
    public static BsonElement createField(MongoDBSession session, MongoColumn column, Object columnValue) throws SqlException {
    	return createFieldForValue(session, column.getName(), column.getDataType().sqlType, columnValue);
    }
    		
    public static BsonElement createFieldForValue(MongoDBSession session, String keyName, int vtype, Object value) throws SqlException {
    	// A null value becomes a null field whatever the type, so the cases below never see null.
    	if (null == value) {return new BsonNullField(keyName);}
    	switch (vtype) {
    	case Types.CHAR: {
    		String stringValue = (String) DataTypeDescriptor.CHAR.convertValue(session.getSqlContext(), value, ' ', false, true);
        	return new BsonStringField(keyName, stringValue);
    	}
    	case Types.NULL: 	          return new BsonNullField(keyName);            //null value
        case Types.BOOLEAN:
        	// A value that equals Boolean false gives 0; anything else gives 1.
        	return new BooleanElement(keyName, value.equals(false) ? (byte)0x00 : (byte)0x01);
        case Types.INTEGER: 	return new BsonInt32Field(keyName, (Integer)value);
        case ColumnType.SQL_BIGINT:  	return new BsonInt64Field(keyName, (Long)value);
        case ColumnType.SQL_BINARY:
        case ColumnType.SQL_VARBINARY:
        case Types.LONGVARBINARY:  
            byte[] binaryBytes = ((BinaryValue) value).getBytes();
            return new BsonBinaryField(keyName, binaryBytes);
        case Types.DECIMAL: //decimal is sent as double
        	// The value is converted to double and falls through, so a BigDecimal 1.5 is written
        	// as the double 1.5 by the DOUBLE case.
        	value = ((BigDecimal)value).doubleValue();
            // Intentionally No Break
        case Types.DOUBLE:
        	return new BsonDoubleField(keyName, ((Double)value));
        case Types.VARCHAR: {
        	// An "_id" value of this type is written as an object id from its hexadecimal string
        	// rather than as a string.
        	if (keyName.contentEquals("_id"))
        		return new BsonObjectIdField(keyName, value.toString());
        	else {
        		return new BsonStringField(keyName, value.toString());
        	} }
        case Types.LONGVARCHAR:
        	return new BsonStringField(keyName, (String) value);
        case Types.TIMESTAMP: {
        	//milliseconds from seconds plus nanoseconds
        	TimestampValue ts = (TimestampValue) value;
        	// The long literal keeps the multiplication in long; 5 seconds with 250000000 nanos
        	// gives 5000+250=5250 milliseconds.
        	long num = ts.getSeconds() * 1000l;
        	int nanos = ts.getNanos();
        	if (0 != nanos) {
        		num += nanos / 1000000;
        	}
            BsonDateTimeField bsonTS = new BsonDateTimeField(keyName, num);
            return bsonTS;
        }
        default: 
        	// Any type code without a case ends here with an SqlException naming the code and the
        	// field.
        	throw new SqlException (null, "BSONOperation.createBSONFieldForSQLType Unsupported Type = "+vtype+", for field = "+keyName+". ", "HY000", -1);
        }
    }
  
}
