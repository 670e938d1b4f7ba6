/*
 * Decodes a variable-length character column of a fetched batch, where each row arrives as a
 * length-prefixed byte run that the connection's converter turns into characters. advance(0)
 * checks the framing, reads every row's bytes and the null bitmap, and returns the row count. Each
 * advance call then decodes only its own row into the inherited charData store, which getString,
 * getDate and getDecimal later read. A row too large to allocate as one array is kept in
 * overflowBuffers under its row index, and decoding looks there whenever that row's array is null.
 * Every exception raised inside advance, including framing errors, leaves through the error
 * factory's wrap.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseLongStringData;
import com.ibm.fluidquery.jdbc.sparksqlbase.CharStore;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;
import com.ibm.fluidquery.jdbc.sparksqlbase.DecimalValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.ByteChunk;
import com.ibm.fluidquery.sparksqlutil.Converter;

import java.sql.SQLException;
import java.util.HashMap;

public class ChunkedStringValue extends BaseLongStringData implements com.ibm.fluidquery.jdbc.sparksql.ValueCursor 

{

    private static String revision = "$Revision: #3 $";

    /**
     * Initial capacity of the CharStore created for the first decoded row; later rows reset and
     * reuse that store.
     */
    private int chunkSize = 2*1024;


    /**
     * Raw bytes of the current batch, one entry per row. A null entry means an empty value, a
     * NULL, or a row held in overflowBuffers.
     */
    byte[][]         chunks;

    byte[]           nullBitmap;

    Converter        decompressor;
    Converter reader;
    
    
    /**
     * Output window for each decode call: 16384 chars, the same size as the byte slices advance
     * feeds the converter.
     */
    char[]           charBuffer;


    Exception        pendingError;

    public ChunkedStringValue(ConnectionContext context, ColumnInfo language)
    {
        super(((SparkSQLImplConnection) context.connection),
              160);
        reader = ((SparkSQLImplConnection)context.connection).converter;
        // Both converter fields hold the same connection converter, so the reset in advance
        // applies to reader as well.
        decompressor = ((SparkSQLImplConnection)context.connection).converter;
        resultSet = context.fetcher;
        charBuffer = new char[16 * 1024];
        chunks = null;
    }

    MetadataFetcher resultSet;

    // Chunks that could not be allocated as a single array, by row
    HashMap<Integer, ByteChunk> overflowBuffers = null;

    /**
     * Builds a copy of the current value and ignores any copyFrom failure. chunks is cleared
     * afterwards, so advance on the copy reports NULL for every row unless it starts again at row
     * 0 with a new block.
     */
    public ChunkedStringValue(ChunkedStringValue x)
    {
        super(x.owner, x.typeCode);
        reader = x.reader;
        decompressor = x.decompressor;
        resultSet = x.resultSet;
        decompressor = x.decompressor;

        try
        {
            copyFrom(x);
        }
        catch (Exception dummy) {}

        chunks = null;
    }

    @Override
    public ColumnValue copy() throws SQLException
    {
        return new ChunkedStringValue(this);
    }

    @Override
    public int getLength() { return typeCode; }

    public int advance(int row, boolean hint) throws SQLException
    {
        PacketReader buffer = resultSet.reader;
        int totalRows = 1;

        pendingError = null;

        try {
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
                    ByteChunk overflow;

                    chunks = new byte[totalRows][];

                    nextChunk:
                    for (int index = 0; index < totalRows; index++)
                    {
                        // Each row is prefixed by its byte length. A length of zero or less leaves
                        // the slot null, and the null bitmap later decides whether that row is
                        // NULL or empty.
                        int chunkLen = buffer.readInt();

                        if (chunkLen > 0)
                        {
                            try
                            {
                                chunks[index] = new byte[chunkLen];
                            }
                            catch (OutOfMemoryError e)
                            {
                                // Too large for one array: copy it piecewise into a ByteChunk
                                chunks[index] = null;

                                // The map is created on the first overflow and kept across
                                // batches. An existing ByteChunk for the same row index is reset
                                // and reused, not replaced.
                                if (null == overflowBuffers)
                                {
                                    overflowBuffers
                                        = new HashMap<Integer, ByteChunk>();
                                    overflow = null;
                                }
                                else
                                    overflow = overflowBuffers.get(index);

                                if (null == overflow)
                                {
                                    overflowBuffers.put(index,
                                             overflow = new ByteChunk());
                                }
                                else
                                    overflow.reset(2);

                                // Copies the row out of the reader's window in pieces: append what
                                // is buffered, move position past it, then ask for at most one
                                // buffer's capacity more. For chunkLen 100000 with 3000 bytes
                                // buffered, the first pass appends 3000 and then requests
                                // min(97000, buffer.length).
                                int needed = chunkLen;

                                while (true)
                                {
                                    int avail = buffer.limit - buffer.position;

                                    int n = needed > avail ? avail : needed;
                                    overflow.append(buffer.buffer, buffer.position, n);
                                    buffer.position += n;
                                    needed -= n;

                                    // Jumping straight to the next row skips the readBytes call
                                    // below, which would dereference the null slot.
                                    if (0 == needed)
                                        continue nextChunk;

                                    buffer.ensureAvailable(needed > buffer.buffer.length
                                        ? buffer.buffer.length
                                        : needed);
                                }
                            }

                            buffer.readBytes(chunks[index], 0, chunks[index].length);
                        }
                        else
                            chunks[index] = null;
                    }
                }
                else
                    chunks = null;

                // A second fixed header follows the row data and precedes the null bitmap's
                // length; a mismatch aborts the block.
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

                // Two zero bytes close the column block; anything else means the stream is out of
                // step and the block is rejected.
                if (0 != buffer.readByte() ||
                    0 != buffer.readByte())
                {
                    ((SparkSQLProtocolStatement) resultSet).skipToPacketEnd();
                    throw resultSet.context.connection.errorFactory.create(7001);
                }
            }

            if (null != chunks)
            {
            	 prepareValue();
                // charData is created once and reset for every later row, so each row's text
                // replaces the previous row's text.
                if (null == charData)
                    charData = new CharStore(chunkSize, owner.getErrorFactory());
                else
                    charData.reset();

                hasData = true;

                // Resetting before each row keeps converter state left by the previous row's bytes
                // out of this row's output.
                decompressor.reset();

                ByteChunk overflow;

                // The overflow path runs only when the row's array is null and a ByteChunk was
                // stored under that row index.
                if (null == chunks[row]
                    && null != overflowBuffers
                    && null != (overflow = overflowBuffers.get(row)))
                {
                    long chunkLen = overflow.length();
                    long srcOffset = 0;

                    // Full 16384-byte slices are decoded with the last argument false. The
                    // remainder, which is the whole chunk when it is 16384 bytes or less, is
                    // decoded once with true. For 40000 bytes, slices start at 0 and 16384, and
                    // the final call decodes the last 7232 bytes.
                    while (chunkLen - srcOffset > 16384)
                    {
                        int n = decompressor.decode(
                            overflow.bytesAt(srcOffset), 0, 16384,
                            charBuffer, 0, 16384, false);

                    	charData.append(charBuffer, 0, n);

                        srcOffset += 16384;
                    }

                    int n
                        = decompressor.decode(overflow.bytesAt(srcOffset), 0,
                                              (int)(chunkLen - srcOffset),
                                              charBuffer, 0, 16384,
                                              true);

                   	charData.append(charBuffer, 0, n);

                   	// An overflowed row always had a positive length, so it is never NULL.
                   	isNull = false;
                }
                else
                {
                    int srcOffset = 0;

                    if (null != chunks[row])
                    {
                        while (chunks[row].length - srcOffset > 16384)
                        {
                            int n = decompressor.decode(chunks[row], srcOffset, 16384,
                                                  charBuffer, 0, 16384, false);

                        	charData.append(charBuffer, 0, n);

                            srcOffset += 16384;
                        }
                    }

                    // This final call runs even for a null chunk, with a length of 0, so every row
                    // ends with exactly one call that passes true.
                    int n
                        = decompressor.decode(chunks[row], srcOffset,
                                              null != chunks[row] ? chunks[row].length - srcOffset : 0,
                                              charBuffer, 0, 16384,
                                              true);

                    charData.append(charBuffer, 0, n);

                    // A missing chunk is NULL only if its bit is set in the null bitmap
                    isNull = (null == chunks[row]
                         && (row >> 3 < nullBitmap.length
                         && 0 != (nullBitmap[row >> 3] & (1 << (row & 0x07)))));
                }
            }
            else
                isNull = true;

            return totalRows;
        }
        catch (Exception e)
        {
            throw owner.getErrorFactory().wrap(e);
        }
    }

    /**
     * Any stored pendingError is rethrown through the owner's error factory before the base
     * class's getString is reached.
     */
    @Override
    public String getString(int scale, ErrorFactory errorHandler)
        throws SQLException
    {
        if (null != pendingError)
            throw owner.getErrorFactory().wrap(pendingError);
        return super.getString(scale, errorHandler);
    }

    /**
     * Passes the first ten characters of the trimmed text to Date.valueOf, so the text must begin
     * with a yyyy-mm-dd date; anything after those ten characters is ignored. Text that is shorter
     * or in another form becomes error 6024, while SQLExceptions from getString pass through
     * unchanged.
     */
    @Override
    public java.sql.Date getDate(int scale, ErrorFactory errorHandler)
        throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            java.sql.Date result;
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
     * Parses the trimmed text with DecimalValue.parse for the owning connection. Non-SQL failures
     * become error 6024, and SQLExceptions pass through as they are.
     */
    @Override
    public DecimalValue getDecimal(int scale, ErrorFactory errorHandler)
        throws SQLException
    {
        if (isNull)
            return null;

        try
        {
        DecimalValue result;

            result = DecimalValue.parse(
                    getString(-1, errorHandler).trim(),owner);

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
