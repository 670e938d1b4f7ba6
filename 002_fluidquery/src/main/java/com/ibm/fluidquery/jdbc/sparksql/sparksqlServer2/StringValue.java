/*
 * Decodes a character column whose rows are each converted in a single pass. advance(0) checks the
 * framing, reads each row's length-prefixed bytes and the null bitmap, and returns the row count.
 * After that, each advance call converts only its own row into the inherited chars array.
 * Conversion errors from the converter are held in pendingError rather than thrown. getString
 * rethrows them when the value is read, and getDate and getDecimal do too because they go through
 * getString.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseStringData;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.DecimalValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.Converter;

import java.sql.Date;
import java.sql.SQLException;

public class StringValue extends BaseStringData  implements com.ibm.fluidquery.jdbc.sparksql.ValueCursor

{

	private static String revision = "$Revision: #3 $";

	byte[][]         chunks;

	byte[]           nullBitmap;

	

	Converter        decompressor;

	Converter reader;

	Exception        pendingError;

	

	/**
	 * count goes to the base class along with the fixed type code. The ColumnInfo constructor
	 * supplies the column's maximum length, and the copy constructor supplies the source's
	 * charLength.
	 */
	public StringValue(SparkSQLImplConnection connection, int count)

	{

			super(connection, 171, count);

			resultSet = connection.fetcher;

			reader = connection.converter;

			decompressor = connection.converter;

			chunks = null;

	}

	

	public StringValue(ConnectionContext context, ColumnInfo language)

	{

			this((SparkSQLImplConnection)context.connection,

		language.getMaxLength());

	}

	MetadataFetcher resultSet;

	

	/**
	 * Any copyFrom failure is ignored and the new object is still returned.
	 */
	public StringValue(StringValue copyFrom)

	{

	this((SparkSQLImplConnection) copyFrom.resultSet.context.connection, copyFrom.charLength);

	try

	{

	copyFrom(copyFrom);

	}

	catch (Exception dummy) {}

	}

	

	@Override
	public ColumnValue copy() throws SQLException

	{

	return new StringValue(this);

	}

	

	@Override
	public int getLength() { return typeCode; }

	

	/**
	 * Row 0 must come first: it returns the batch's row count, and later rows return 1 while
	 * indexing the chunks read then.
	 */
	public int advance(int row, boolean hint) throws SQLException

	{

	PacketReader buffer = resultSet.reader;

	

	int totalRows = 1;

	pendingError = null;

	// The first row reads the whole column block

	if (0 == row)

	{

	if (12 != buffer.readByte() ||

	7 != buffer.readShort() ||

	15 != buffer.readByte() ||

	1 != buffer.readShort() ||

	11 != buffer.readByte())

	{

	((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();

	throw resultSet.context.connection.errorFactory.create(7001);

	}

	

	totalRows = buffer.readInt();

	if (totalRows > 0)

	{

	chunks = new byte[totalRows][];

	

	for (int index = 0; index < totalRows; index++)

	{

	            // A length of zero or less leaves the slot null; the bitmap later decides whether
	            // that row is NULL or an empty string.
	            int fieldLen = buffer.readInt();

	                if (fieldLen > 0)

	                {

	                    chunks[index] = new byte[fieldLen];

	

	                    buffer.readBytes(chunks[index], 0, chunks[index].length);

	                }

	                else

	                    chunks[index] = null;

	}

	}

	else

	{

	chunks = null;

	}

	

	if (11 != buffer.readByte() ||

	2 != buffer.readShort())

	{

	((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();

	throw resultSet.context.connection.errorFactory.create(7001);

	}

	

	int len = buffer.readInt();// field length

	nullBitmap = new byte[0]; // no bitmap: no NULL in this batch
	if (len > 0)

	{

	nullBitmap = new byte[len];

	buffer.readBytes(nullBitmap, 0, nullBitmap.length);

	}

	

	if (0 != buffer.readByte() ||

	0 != buffer.readByte())

	{

	((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();

	throw resultSet.context.connection.errorFactory.create(7001);

	}

	}

	

	if (null != chunks)

	{

	// Reset before each row so that state left by the previous row's bytes does not reach this
	// one.
	decompressor.reset();

	try

	{

	// Decodes the whole row in one call, with the length of chars capping the output. charLength
	// takes the returned character count, and a null chunk decodes zero bytes.
	charLength = decompressor.decode(chunks[row], 0,

	null != chunks[row] ? chunks[row].length : 0,

	chars, 0, chars.length, true);

	}

	catch (com.ibm.fluidquery.sparksqlutil.ErrorMessage e)

	{

	// reported when the value is read

	pendingError = e;

	}

	

	// A missing chunk is NULL only if its bit is set in the null bitmap

	isNull = (null == chunks[row] && (row >> 3 < nullBitmap.length && 0 != (nullBitmap[row >> 3] & (1 << (row & 0x07)))));

	}

	else

	isNull = true;

	

	return totalRows;

	}

	

	@Override
	public String getString(int scale, ErrorFactory errorHandler)

	throws SQLException

	{

	if (null != pendingError)

	throw owner.getErrorFactory().wrap(pendingError);

	

	return super.getString(scale, errorHandler);

	}

	

	

	/**
	 * Takes the first ten characters of the trimmed text as yyyy-mm-dd. Shorter or malformed text
	 * becomes error 6024, while SQLExceptions, including a pending conversion error, pass through.
	 */
	@Override
	public Date getDate(int scale, ErrorFactory errorHandler) throws SQLException

	{

	if (isNull) return null;

	

	try {

	Date result;

	

	String  dateData = getString(-1, errorHandler).trim();

	result = java.sql.Date.valueOf(dateData.substring(0,10));

	return result;

	}

	catch (Exception e)

	{

	if (e instanceof SQLException)

	throw (SQLException)e;

	else

	throw errorHandler.create(6024);

	}

	}

	

	/**
	 * Parses the trimmed text with DecimalValue.parse for the owning connection; only
	 * SQLExceptions escape unchanged.
	 */
	@Override
	public DecimalValue getDecimal(int scale, ErrorFactory errorHandler) throws SQLException

	{

	if (isNull) return null;


	try {
		
		DecimalValue result;
		
			result = DecimalValue.parse(getString(-1, errorHandler).trim(),owner);
	
			
	
			return result;

	}

	catch (Exception e)

	{

	if (e instanceof SQLException)

	throw (SQLException)e;

	else

	throw errorHandler.create(6024);

	}

	}

	}
