/*
 * Carries the driver's requests to the server and parses the replies: it opens and closes a
 * session, runs statements, fetches result chunks, reads column metadata, and handles describe,
 * show and catalog requests. Each request is framed by beginPacket with a byte length computed
 * from the writes that follow, and each reply is checked by checkResponseHeader before the caller
 * walks its nested tagged fields. openSession stores the session handle in writer.scratch for
 * later requests, and readResponse builds statementBytes, the operation handle that fetches,
 * metadata requests and closeOperation send back. Most readers keep an error found mid-body in
 * sqlError and throw it once the body has been read, and protocolV6 chooses between a result
 * layout read column by column and one read row by row.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ColumnType;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.QueryResult;
import com.ibm.fluidquery.jdbc.sparksql.RowCursor;
import com.ibm.fluidquery.jdbc.sparksql.buffered.BufferedInput;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketConnection;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketInputBuffer;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnList;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.sparksqlutil.ByteChunk;
import com.ibm.fluidquery.sparksqlutil.ErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The inherited reader, writer and context fields are what every method here reads and writes
 * through, and the fields below carry state from one request to the next.
 */
public class SparkSQLProtocolStatement extends MetadataFetcher
{
  private static String revision = "$Revision: #6 $";

  /**
   * Error found while a reply body is parsed; readers record it here and keep reading so the
   * stream stays aligned, then throw it at the closing zero tag. Each request clears it before
   * writing.
   */
  protected SQLException sqlError;
  /**
   * Starts at 1024 bytes; executeStatement and sendCredentials replace it with a larger block when
   * needed, and openSession and readColumnMetadata write fixed byte patterns into its first twelve
   * bytes.
   */
  protected byte[] buffer; // scratch space for encoding requests
  /**
   * Row reader for describeTable and showObjects when protocolV6 is false; created on first use
   * and kept for later calls.
   */
  private TextValue rowReader;
  /**
   * Offset where the current reply packet ends, set by readPacketHeader and used by
   * skipToPacketEnd.
   */
  private int packetEnd;

  /**
   * Cleared by ResultStream.start; while it is true ResultStream.read returns -1.
   */
  boolean endOfStream;
  /**
   * The single ResultStream that openResultStream hands out and restarts.
   */
  ResultStream resultStream;
  /**
   * Bytes already returned by the ResultStream; kept in this class so start can reset it.
   */
  int streamPos;
  /**
   * Operation handle built by buildBindPacket; fetchResults, getResultSetMetadata and
   * closeOperation copy it into their requests after tag 12 and field 1.
   */
  protected byte[] statementBytes;
  /**
   * True from buildBindPacket until closeOperation sends its close request; closeOperation does
   * nothing while it is false, so a handle is closed once.
   */
  protected boolean pendingFlush;

  /**
   * Set in the constructor; when true, rows arrive as one list per column that the column readers
   * advance through, and several row-by-row checks are skipped.
   */
  boolean protocolV6;
  /**
   * String column reader for the first column of V6 describe and show results, created on first
   * use.
   */
  private StringColumn describeBuffer;
  /**
   * Second column reader of three-column V6 describe results; created together with
   * describeTypeBuffer.
   */
  private StringColumn describeColumnBuffer;
  /**
   * Third column reader of three-column V6 describe results; the only one of the three advanced
   * with the last-column flag.
   */
  private StringColumn describeTypeBuffer;

  /**
   * Row count of the latest V6 chunk header read by readRowSetHeader; while it is non-zero under
   * protocolV6, skipToPacketEnd returns without skipping.
   */
  int updateCount;

  /**
   * First byte run read by readBlobs; reallocated only when a different length arrives, and
   * buildBindPacket copies it with its current length.
   */
  byte[] firstChunk;
  /**
   * Second byte run read by readBlobs, with the same reuse rule as firstChunk.
   */
  byte[] secondChunk;

  /**
   * Takes reader and writer from the socket and sets protocolV6 by comparing ordinals, so any
   * protocol version placed at or after V6 in the enum counts as V6.
   */
  public SparkSQLProtocolStatement(SocketConnection socket,
                                   ConnectionContext context)
  {
    super.context = context;

    reader = socket.getReader(); // replaced by BufferedInput when cursors
    writer = socket.getWriter(); // are read

    buffer = new byte[1024];

    protocolV6 =
      writer.connection.connection.protocolVersion.ordinal() >=
      ProtocolConstants.ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V6.ordinal();
  }

  /**
   * Writes the 4-byte packet length; every caller passes the sum of the byte counts it is about to
   * write.
   */
  protected void beginPacket(int length)
    throws SQLException
  {
      writer.writeInt(length);
  }

  protected void readPacketHeader()
    throws SQLException
  {
    // Adding 4 lets packetEnd also cover the length field itself: a length of 200 gives 204, which
    // skipToPacketEnd compares with the connection's bytesTransferred.
    packetEnd = reader.readInt() + 4;
  }

  protected void flushPending()
    throws SQLException
  {
  }

  /**
   * Replaces the input source for every later read, as fetchRowsFromCursor does with its
   * BufferedInput copy.
   */
  @Override
  public void setReader(SocketInputBuffer newReader)
  {
    reader = newReader;
  }

  /**
   * Sends a close request for the operation named by statementBytes and reads the reply; the early
   * return keeps a handle from being closed twice or before buildBindPacket has made one.
   */
  @Override
  public void closeOperation()
    throws SQLException
  {
    if (!pendingFlush)
      return;

    flushPendingRows();

    // Each term matches a write below: the message bytes, 4 for writeSequence, 3 for tag 12 and
    // short field 1, the handle bytes, and 1 + 1 for the two closing zeros. A 65-byte handle adds
    // 68 to the message length, plus 4 and 2.
    int length =
      ProtocolConstants.closeOperationMessage.length + 4 +
      3 + statementBytes.length +
      1 + 1;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes
          (ProtocolConstants.closeOperationMessage.length,
           ProtocolConstants.closeOperationMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(statementBytes.length, statementBytes);
    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();
    // Cleared before the reply is read, so a failed reply still leaves the handle marked as
    // closed.
    pendingFlush = false;
    checkResponseHeader(ProtocolConstants.closeOperationName);

    // A zero tag ends the reply; a group at field 0 is entered, and inside it a group at field 1
    // is read as a server error while other fields are skipped. This reader returns without
    // throwing, so an error from readServerError stays in sqlError until the next request clears
    // it.
    result: while (true)
    {
      byte t = reader.readByte();

      if (0 == t)
        return;

      if ((0 == reader.readShort()) && (12 == t))
      {
        while (true)
        {
          byte t2 = reader.readByte();

          if (0 == t2)
            continue result;

          if ((1 == reader.readShort()) && (12 == t2))
          {
            readServerError();
            continue;
          }

          reader.skipValue(false, t);
        }
      }

      reader.skipValue(false, t);
    }
  }

  /**
   * With no pending chunks the rest of the packet is dropped, the operation closed and the
   * connection's current cursor cleared; otherwise the next reply is read under the connection's
   * response name.
   */
  @Override
  public void fetchChunk(RowCursor cursor, int flowControl,
                         int offset, boolean noMetadata)
    throws SQLException
  {
    if (reader.pendingChunks == 0)
    {
      skipToPacketEnd();

      closeOperation();

      reader.connection.connection.currentCursor = null;

      return;
    }

    readResponse(reader.connection.responseName());
  }

  /**
   * Any open operation is closed first, because readResponse will overwrite statementBytes with
   * the new handle.
   */
  @Override
  public void executeStatement(String statement)
    throws SQLException
  {
    if (pendingFlush)
      closeOperation();

    flushPendingRows();

    // bufferSize first holds an upper bound, characters times maxBytesPerChar; after encode it
    // holds the real encoded count used for the length and the data field.
    int bufferSize = statement.length() * writer.connection.maxBytesPerChar;

    if (bufferSize > buffer.length)
    {
      bufferSize += 63; // block align this request

      // Adding 63 and clearing the low six bits rounds up to a multiple of 64: 1000 characters at
      // 3 bytes each need 3000, and 3063 & ~63 is 3008.
      buffer = new byte[bufferSize & ~63];
    }

    try
    {
      bufferSize = writer.connection.converter.encode(statement, buffer, 0);
    }
    catch (ErrorMessage e)
    {
      // Encoding failures become SQLExceptions through the connection's error factory.
      throw writer.connection.errors.create(e);
    }

    // The 9 is writeShortRequest: tag 13, a short field, two tag bytes 11 and an int, 1 + 2 + 1 +
    // 1 + 4. The other groups are the session field 1 + 2 + scratch, the statement field 1 + 2 + 4
    // + bytes, and two closing zeros.
    int length =
      ProtocolConstants.executeStatementMessage.length + 4 +
      1 + 2 + writer.scratch.length +
      1 + 2 + 4 + bufferSize +
      9 +
      1 + 1;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes(ProtocolConstants.executeStatementMessage.length,
                      ProtocolConstants.executeStatementMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);

    // writer.scratch holds the handle saved by openSession, so openSession must have succeeded
    // before any statement is sent.
    writer.writeBytes(writer.scratch.length, writer.scratch);
    writer.writeByte((byte) 11);
    writer.writeShort((short)2); // statement
    writer.writeInt(bufferSize);
    writer.writeBytes(bufferSize, buffer);
    writeShortRequest((short)3);

    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();

    // Reads the execute reply at once; readResponse builds the new handle and closes it straight
    // away unless the result state ends up as 2.
    sendEndRequest();
  }

  /**
   * Runs "describe", or "describe formatted" when fullDescribe is set, and appends one entry per
   * result row to columns and, when they are not null, to types and topLevels, with "" for missing
   * values. Returns how many rows were read, 0 when none came back.
   */
  @Override
  public int describeTable(String table,
                           ArrayList<String> columns, ArrayList<String> types,
                           ArrayList<String> topLevels, boolean fullDescribe)
    throws SQLException
  {
    flushPendingRows();

    sqlError = null;

    // The connection's database is prefixed: database "sales" and table "orders" send "describe
    // sales.orders".
    if (null != writer.connection.connection.database) {
        table = writer.connection.connection.database + "." + table;
    }

    if (protocolV6)
    {
      executeStatement((fullDescribe?"describe formatted ":"describe ")+table);

      if (null == describeBuffer)
      {
        describeBuffer =
          new StringColumn(super.context, null, 4096);
      }

      int totalCount = 0;

      while (true)
      {
        // Batches of 1024 rows; fetchResults leaves the reader at the column list, whose header is
        // checked next as byte 15, short field 3, element tag 12 and the column count.
        fetchResults(1024);

        int columnCount;

        // Only 1 or 3 columns are accepted; anything else leaves the loop and ends in a skip to
        // packet end and error 7001.
        if ((15 != reader.readByte()) ||
            (3 != reader.readShort()) ||
            (12 != reader.readByte()) ||
            (((columnCount = reader.readInt()) != 1) && (columnCount != 3)))
        {
          break;
        }

        // advance places the reader on row 0 and returns the row count; as in readRowSetHeader,
        // true is passed only for the last column of the batch, so a single column passes true and
        // the first of three passes false.
        int rowCount = describeBuffer.advance(0, 1 == columnCount);

        if (3 == columnCount)
        {
          if (null == describeColumnBuffer)
          {
            describeColumnBuffer =
              new StringColumn(super.context, null, 4096);
            describeTypeBuffer =
              new StringColumn(super.context, null, 4096);
          }

          // The second column passes false and the third true, matching their order in the batch.
          describeColumnBuffer.advance(0, false);
          describeTypeBuffer.advance(0, true);
        }

        if (rowCount > 0)
        {
          totalCount += rowCount;

          if (1 == columnCount)
          {
            // one tab separated column per row
            for (int i = 0;;)
            {
              // Each row string is split on tabs: "id\tint\tkey" gives column "id", type "int" and
              // topLevel "key", each trimmed, and a missing field gives "".
              String columnInfo =
                describeBuffer.getString(1023, super.context.connection.errorFactory);

              String[] fields =
                (null == columnInfo)? null : columnInfo.split("\t");

              columns.add((null != fields) && (0 != fields.length) &&
                          (null != fields[0])?
                          fields[0].trim() : ""); // may be null or empty strings

              if (null != types)
                types.add((null != fields) && (1 < fields.length) &&
                          (null != fields[1])?
                          fields[1].trim() : ""); // may be null or empty strings

              if (null != topLevels)
                topLevels.add((null != fields) && (2 < fields.length) &&
                              (null != fields[2])?
                              fields[2].trim() : ""); // may be null or empty strings

              // The loop breaks before advancing past the last row, so advance runs only for rows
              // 1 to rowCount - 1.
              if (++i == rowCount)
                break;

              describeBuffer.advance(i, true);
            }
          }
          else
          {
            for (int i = 0;;)
            {
              String columnInfo =
                describeBuffer.getString(1023, super.context.connection.errorFactory);

              columns.add((null == columnInfo)? "" : columnInfo);

              if (null != types)
              {
                String value =
                  describeColumnBuffer.getString(1023, super.context.connection.errorFactory);

                types.add((null == value)? "" : value);
              }

              if (null != topLevels)
              {
                String value =
                  describeTypeBuffer.getString(1023, super.context.connection.errorFactory);

                topLevels.add((null == value)? "" : value);
              }

              if (++i == rowCount)
                break;

              // In the three-column form each reader moves to row i separately; the type and
              // top-level readers move only when their lists were passed, and the third keeps the
              // true flag.
              describeBuffer.advance(i, false);

              if (null != types)
                describeColumnBuffer.advance(i, false);

              if (null != topLevels)
                describeTypeBuffer.advance(i, true);
            }
          }
        }

        // Three zero bytes must close each batch, or the reply is out of step.
        if ( (0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()) )
          throw writer.connection.errors.create(7001);

        // A short batch ends the result: 1500 rows arrive as 1024 and 476, and the second batch
        // closes the operation and returns 1500. With exactly 1024 rows the next fetch brings an
        // empty batch, which ends the loop too.
        if (rowCount < 1024)
        {
          closeOperation();

          return totalCount;
        }
      }

      // Reached only when the header check breaks out of the loop.
      skipToPacketEnd();

      throw writer.connection.errors.create(7001);
    }

    // Without V6 the same result is read row by row through rowReader.
    if (null == rowReader)
    {
      rowReader =
        new TextValue(super.context, null, 4096);
    }

    executeStatement((fullDescribe?"describe formatted ":"describe ")+table);

    int totalCount = 0;
    // Each fetch asks for all remaining rows; the loop stops when fetchResults reports 0.
    for (int rowCount = fetchResults(Integer.MAX_VALUE);
         rowCount != 0;
         rowCount = fetchResults(Integer.MAX_VALUE))
    {
      totalCount += rowCount;

      for (int i = 0; i < rowCount; ++i)
      {
        // Each row must open with byte 15, short field 1, element tag 12 and a count of exactly 3
        // values.
        if ((15 != reader.readByte()) ||
            (1 != reader.readShort()) ||
            (12 != reader.readByte()) ||
            (3 != reader.readInt()))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        // The three advances read the row's values in order and only the last passes true; the
        // first value is always stored, the others only when their list was passed.
        rowReader.advance(1, false);
        columns.add(rowReader.getString(1024, super.context.connection.errorFactory).trim());
        rowReader.advance(1, false);
        if (null != types)
        {
          if (rowReader.isNull())
            types.add("");
          else
            types.add(rowReader.getString(1024, super.context.connection.errorFactory).trim());
        }
        rowReader.advance(1, true);
        if (null != topLevels)
        {
          if (rowReader.isNull())
            topLevels.add("");
          else
            topLevels.add(rowReader.getString(1024, super.context.connection.errorFactory).trim());
        }
      }

      // Three closing zero bytes follow the rows of each fetch.
      if ( (0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()) )
        throw writer.connection.errors.create(7001);
    }

    // The operation is closed only after every row has been read.
    closeOperation();

    // will return zero if no table or view exists
    return totalCount;
  }

  /**
   * Asks for up to fetchSize rows of the open operation and reads the reply only up to the start
   * of the row data, leaving the reader there for the caller. Returns the count of the list at
   * field 2 inside field 3, or 0 for an empty reply.
   */
  @Override
  public int fetchResults(int fetchSize)
    throws SQLException
  {
    int updateCount = 0;

    SparkSQLImplConnection implConnection = writer.connection.connection;
    RowCursor current = implConnection.currentCursor;
    RowCursor next = implConnection.nextCursor;

    // flush pending rows when switching to a different cursor
    if ((null != current) && (null != next) && (current != next))
      flushPendingRows();

    // Reads come from the socket again, replacing any BufferedInput that fetchRowsFromCursor
    // installed for earlier rows.
    reader = implConnection.socketConnection.getReader();

    // the next cursor becomes current
    implConnection.currentCursor = implConnection.nextCursor;

    // Terms: message, 4 for the sequence, 3 plus the handle for field 1, 7 and 11 for
    // writeTaggedInt and writeTaggedLong as tag byte, short field and a 4- or 8-byte value, and
    // two closing zeros.
    int length =
      ProtocolConstants.fetchResultsMessage.length + 4 +
      3 + statementBytes.length +
      7 +
      11 + 2;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes(ProtocolConstants.fetchResultsMessage.length,
                      ProtocolConstants.fetchResultsMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(statementBytes.length, statementBytes);
    writer.writeTaggedInt((short)2, 0);
    // The non-V6 callers pass Integer.MAX_VALUE to ask for every remaining row.
    writer.writeTaggedLong((short)3, fetchSize);
    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();

    checkResponseHeader(ProtocolConstants.fetchResultsName);

    // A zero tag at once means an empty body, reported as 0 rows.
    if (0 == reader.readByte())
      return 0;

    // Field id of the outer group, read and not checked.
    reader.readShort();

    result: while (true)
    {
      byte t = reader.readByte();

      // The skipped byte closes the outer group; a recorded server error is thrown only here, once
      // the reply is fully consumed.
      if (0 == t)
      {
        reader.skipBytes(1);

        if (null != sqlError)
          throw sqlError;

        return updateCount;
      }

      switch (reader.readShort())
      {
      case 1:
        if (12 == t)
        {
          readServerError();

          continue result;
        }
        break;

      case 2:
        // Field 2 with tag 2 carries one byte, which is skipped.
        if (2 == t)
        {
          reader.skipBytes(1);

          continue result;
        }
        break;

      case 3:
        if (12 == t)
        {
          while (true)
          {
            byte t2 = reader.readByte();

            if (0 == t2)
              continue result;

            // Inside field 3 only field 2 as a list (tag 15) is used: its element tag byte is
            // dropped and the count read. Field 2 with another tag is skipped, and other fields
            // are skipped with the list flag set.
            if (2 == reader.readShort())
            {
              if (15 == t2)
              {
                reader.readByte();

                int rowCount = reader.readInt();

                if (0 == rowCount)
                {
                  // Under protocolV6 an empty row list returns 1 with the reader just after it,
                  // where callers then read the column list at field 3; without V6 the three zero
                  // bytes ending an empty reply must follow and 0 is returned.
                  if (protocolV6)
                    return 1;

                  if
                    ( (0 != reader.readByte()) ||
                      (0 != reader.readByte()) ||
                      (0 != reader.readByte()) )
                  {
                    throw writer.connection.errors.create(7001);
                  }
                }

                // The reader stays on the first row, so the caller must parse exactly rowCount
                // rows next.
                return rowCount;
              }

              reader.skipValue(false, t2);
            }
            else
            {
              reader.skipValue(true, t2);
            }
          }
        }
        break;

      default:
        break;
      }

      reader.skipValue(false, t);
    }
  }

  /**
   * Requests the column descriptions of the current operation and rebuilds
   * super.context.columnList from the reply through readColumnMetadata.
   */
  @Override
  public void getResultSetMetadata()
    throws SQLException
  {
    flushPendingRows();

    // Message, sequence, 1 + 2 plus the handle for field 1, and two closing zeros.
    int length =
      ProtocolConstants.getResultSetMetadataMessage.length + 4 +
      1 + 2 + statementBytes.length +
      1 + 1;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes
      (ProtocolConstants.getResultSetMetadataMessage.length,
       ProtocolConstants.getResultSetMetadataMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(statementBytes.length, statementBytes);
    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();

    checkResponseHeader(ProtocolConstants.getResultSetMetadataName);

    result: while (true)
    {
      byte t = reader.readByte();

      if (0 == t)
      {
        if (null != sqlError)
          throw sqlError;

        return;
      }

      // The reply is a group at field 0 in which field 1 is a server error and field 2 a group
      // whose field 1 list holds the columns.
      if ((0 == reader.readShort()) && (12 == t))
      {
        statement: while (true)
        {
          byte t2 = reader.readByte();

          if (0 == t2)
            continue result;

          switch (reader.readShort())
          {
          case 1:
            if (12 == t2)
            {
              readServerError();
              continue statement;
            }
            break;

          case 2:
            if (12 == t2)
            {
              while (true)
              {
                byte t3 = reader.readByte();

                if (0 == t3)
                  continue statement;

                if ((1 == reader.readShort()) && (15 == t3))
                {
                  // The list's element tag is read into t; when it is 12 the element count goes to
                  // readColumnMetadata, which consumes every element.
                  t = reader.readByte();

                  if (0 != t)
                  {
                    if (12 == t)
                      readColumnMetadata(reader.readInt());

                    continue;
                  }
                }

                reader.skipValue(false, t);
              }
            }
            break;

          default:
            break;
          }

          reader.skipValue(false, t);
        }
      }

      reader.skipValue(false, t);
    }
  }

  /**
   * Runs "show " plus objectKind and appends the first value of each result row to objects;
   * returns how many were added, 0 when none.
   */
  @Override
  public int showObjects(String objectKind, ArrayList<String> objects)
    throws SQLException
  {
    int totalCount = 0;

    if (protocolV6)
    {
      boolean tableKind;

      if (objectKind.equals("tables")) {
        SparkSQLImplConnection connImpl =
          writer.connection.connection;

        // For "tables" the V6 result is read as two columns when the server version is known and
        // its major part is above 1 or its minor part at least 3: 1.3 and 2.0 give two columns,
        // 1.2 or an unknown version one.
        tableKind = connImpl.hasServerVersion &&
          ((connImpl.serverMajorVersion > 1) || (connImpl.serverMinorVersion >= 3));

        // "tables" becomes "tables in sales" when the connection's database is "sales".
        if (null != connImpl.database)
          objectKind = objectKind + " in " + connImpl.database;
      }
      else
      {
        tableKind = false;
      }

      executeStatement("show " + objectKind);

      if (null == describeBuffer)
      {
        describeBuffer =
          new StringColumn(super.context, null, 4096);
      }

      while (true)
      {
        fetchResults(1024);

        // The column list header must carry 2 columns in the two-column form and 1 otherwise.
        if ((15 != reader.readByte()) ||
            (3 != reader.readShort()) ||
            (12 != reader.readByte()) ||
            ((tableKind? 2 : 1) != reader.readInt()))
        {
          break;
        }

        // The first column is the last one only in the one-column form, hence the negated flag.
        int itemCount = describeBuffer.advance(0, !tableKind);

        if (tableKind)
        {
          // A fresh BooleanColumnReader consumes the second column so the stream moves past it;
          // its values are not stored.
          new BooleanColumnReader(super.context, null).advance(0, tableKind);
        }

        if (itemCount > 0)
        {
          totalCount += itemCount;

          for (int i = 0;;)
          {
              objects.add(describeBuffer.getString(1023, super.context.connection.errorFactory));

            if (++i == itemCount)
              break;

            // Only the first column's reader moves on for later items.
            describeBuffer.advance(i, !tableKind);
          }
        }

        if ( (0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()) )
          throw writer.connection.errors.create(7001);

        // As in describeTable, a batch under 1024 items closes the operation and returns the
        // total.
        if (itemCount < 1024)
        {
          closeOperation();

          return totalCount;
        }
      }

      skipToPacketEnd();

      throw writer.connection.errors.create(7001);
    }

    // Without V6 each row is read through rowReader and must be a group holding a single value.
    if (null == rowReader)
    {
      rowReader =
        new TextValue(super.context, null, 4096);
    }

    executeStatement("show " + objectKind);

    for (int rowCount = fetchResults(Integer.MAX_VALUE);
         rowCount != 0;
        rowCount = fetchResults(Integer.MAX_VALUE))
    {
      totalCount += rowCount;

      for (int i = 0; i < rowCount; ++i)
      {
        if ((15 != reader.readByte()) ||
            (1 != reader.readShort()) ||
            (12 != reader.readByte()) ||
            (1 != reader.readInt()))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        // Reads the row's single value, passing true as it is also the last one.
        rowReader.advance(1, true);

        objects.add(rowReader.getString(1023, super.context.connection.errorFactory));
      }

      if ( (0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()) )
        throw writer.connection.errors.create(7001);
    }

    // The operation is closed once every row has been read.
    closeOperation();

    // will return zero if no table or view exists
    return totalCount;
  }

  /**
   * Reads the execute reply and then closes a handle that readResponse left open; closeOperation
   * itself returns when pendingFlush is false.
   */
  @Override
  public void finishRequest()
    throws SQLException
  {
    sendEndRequest();

    closeOperation();
  }

  /**
   * Places every column reader of super.context.columnList on a newly read chunk of rows, using
   * the column-list layout under protocolV6 and the per-row layout otherwise.
   */
  @Override
  public void readRowSetHeader(boolean finalPacket)
    throws SQLException
  {
    ColumnList columnMetadata = super.context.columnList;
    // count(0) is used as the column count, with columns numbered 1 to columnCount.
    int columnCount = columnMetadata.count(0);
    int totalLength = 1;
    sqlError = null;

    if (protocolV6)
    {
      RowCursor cursor = writer.connection.connection.nextCursor;
      // An offset of 0 marks a new chunk whose list header must be read; any other offset
      // re-positions the readers inside the chunk already read.
      int offset = cursor.rowOffset();

      if (0 == offset)
      {
        updateCount = 0;

        if ((15 != reader.readByte()) ||
            (3 != reader.readShort()) ||
            (12 != reader.readByte()) ||
            (columnCount != reader.readInt()))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }
      }

      // Every column but the last advances with false; the last one passes true and its advance
      // gives the row count.
      for (int columnID = 1; columnID < columnCount; ++columnID)
      {
        ((ColumnType) columnMetadata.get(columnID)).reader.advance(offset, false);
      }

      int rowCount =
        ((ColumnType) columnMetadata.get(columnCount)).reader.advance(offset, true);

      if (0 == offset)
      {
        // Rows are numbered from 0, so 50 rows give lastRow 49.
        cursor.lastRow = rowCount - 1;

        boolean hasSkipped = (1 >= rowCount);

        // A chunk shorter than the fetch size is the final one: 300 rows against a fetch size of
        // 1000 clear hasMore.
        if (rowCount < cursor.getFetchSize())
          cursor.hasMore = false; // last chunk received

        if ((0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()))
          throw writer.connection.errors.create(7001);

        // Storing the row count also makes skipToPacketEnd return early while it is non-zero.
        updateCount = rowCount;
      }

      return;
    }

    // Without V6 the rows start with a list header whose count must equal the column count.
    if ((15 != reader.readByte()) ||
        (1 != reader.readShort()) ||
        (12 != reader.readByte()) ||
        (columnCount != reader.readInt()))
    {
      skipToPacketEnd();

      throw writer.connection.errors.create(7001);
    }

    // set up columns for fetches

    for (int columnID = 1; columnID < columnCount; ++columnID)
    {
      // totalLength starts at 1 and each column's advance returns the value handed to the next
      // column; the last column gets true.
      totalLength =
        ((ColumnType) columnMetadata.get(columnID)).reader.advance(totalLength, false);
    }

    ((ColumnType) columnMetadata.get(columnCount)).reader.advance(totalLength, true);

    // Only the last packet of a reply carries the three closing zero bytes.
    if (finalPacket)
    {
      if ((0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()))
        throw writer.connection.errors.create(7001);
    }
  }

  /**
   * Checks one non-V6 row, keeping nothing: each column must use the field id and value tag its
   * type code calls for, and each value is skipped. Returns at once under protocolV6.
   */
  public void validateColumnTypes(boolean finalPacket)
    throws SQLException
  {
    if (protocolV6)
      return;

    ColumnList columnMetadata = super.context.columnList;
    int columnCount = columnMetadata.count(0);
    int valueLength = 0;
    int fieldId = 0;
    int valueType = 0;

    // One long read covers bytes checked one at a time elsewhere: 0x0f is 15, 0x0001 field 1, 0x0c
    // 12, and the column count is OR-ed into the low 32 bits; 4 columns expect 0x0f00010c00000004.
    if ((0xf00010c00000000L | columnCount) != reader.readLong())
    {
      skipToPacketEnd();

      throw writer.connection.errors.create(7001);
    }

    for (int i = 1; i <= columnCount; ++i)
    {
      int correctType = ((ColumnType)columnMetadata.get(i)).reader.typeCode();

      // Each type code gives the field id its value must use, the value tag and how many bytes
      // follow that tag, with -1 for a length-prefixed value; an unlisted code keeps the previous
      // column's settings.
      switch (correctType)
      {
      case 160:
      case 170:
        fieldId = 7;
        valueType = 11;
        valueLength = -1;
        break;

      case 161:
        fieldId = 4;
        valueType = 8;
        valueLength = 8;
        break;

      case 162:
        fieldId = 5;
        valueType = 10;
        valueLength = 12;
        break;

      case 163:
        fieldId = 3;
        valueType = 6;
        valueLength = 6;
        break;

      case 164:
        fieldId = 2;
        valueType = 3;
        valueLength = 5;
        break;

      case 165:
      case 166:
        fieldId = 6;
        valueType = 4;
        valueLength = 12;
        break;

      case 167:
        fieldId = 1;
        valueType = 2;
        valueLength = 5;
        break;

      case 168:
        fieldId = 7;
        valueType = 11;
        valueLength = -1;
        break;

      default:
        break;
      }

      if (12 != reader.readByte())
      {
        skipToPacketEnd();

        throw writer.connection.errors.create(7001);
      }

      short actualField = reader.readShort();

      // Type code 163 may also arrive as field 4, which is then read with the 8-byte settings of
      // that field.
      if (fieldId != actualField)
      {
        if ((correctType != 163) || (actualField != 4))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }
        valueType = 8;
        valueLength = 8;
      }

      byte lengthType = reader.readByte();

      // After a matching tag, valueLength bytes are skipped, or for -1 two bytes, an int length
      // and that many bytes plus 2: a 10-byte value skips 2, reads 10, then skips 12. A zero tag
      // must be followed by one more zero byte; any other tag is an error.
      if (valueType == lengthType)
      {
        if (0 < valueLength)
          reader.skipBytes(valueLength);
        else // variable length value
        {
          reader.skipBytes(2);
          valueLength = reader.readInt();
          valueLength += 2;
          reader.skipBytes(valueLength);
        }
      }
      else if (0 != lengthType)
      {
        skipToPacketEnd();

        throw writer.connection.errors.create(7001);
      }
      else if (0 != reader.readByte())
      {
        skipToPacketEnd();

        throw writer.connection.errors.create(7001);
      }
    }

    // A zero byte ends the row.
    if (0 != reader.readByte())
      throw writer.connection.errors.create(7001);

    if (finalPacket)
    {
      if ((0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()))
        throw writer.connection.errors.create(7001);
    }
  }

  /**
   * Reads the reply to the request executeStatement just sent.
   */
  protected void sendEndRequest()
    throws SQLException
  {
    readResponse(ProtocolConstants.executeStatementName);
  }

  /**
   * Validates the header for id, then walks the body: a group at field 0 holds a server error at
   * field 1 and a group at field 2 with the handle runs (field 1), an update count (field 2), a
   * final type byte (field 3) and an 8-byte value (field 4). Afterwards it builds statementBytes,
   * throws any recorded error, and closes the operation unless the result state is 2.
   */
  protected void readResponse(byte[] id)
    throws SQLException
  {
    int updateCount = 0;
    byte finalType = 0;
    double queryTimeout = 0.0;
    boolean hasBlobs = false;
    sqlError = null;

    checkResponseHeader(id);

    result: while (true)
    {
      byte t = reader.readByte();

      if (0 == t)
        break;

      if ((0 == reader.readShort()) && (12 == t))
      {
        statement: while (true)
        {
          byte t2 = reader.readByte();

          if (0 == t2)
            continue result;

          switch (reader.readShort())
          {
          case 1:
            if (12 == t2)
            {
              readServerError();
              continue statement;
            }
            break;

          case 2:
            if (12 == t2)
            {
              while (true)
              {
                byte t3 = reader.readByte();

                if (0 == t3)
                  continue statement;

                switch (reader.readShort())
                {
                case 1:
                  if (12 == t3)
                  {
                    // readBlobs reads both handle runs; the skipped byte closes their group.
                    hasBlobs = readBlobs();
                    reader.skipBytes(1);
                    continue;
                  }
                  break;

                case 2: // updateCount
                  if (8 == t3)
                  {
                    updateCount = reader.readInt();
                    continue;
                  }
                  break;

                case 3: // finaltype
                  if (2 == t3)
                  {
                    finalType = reader.readByte();
                    continue;
                  }
                  break;

                case 4: // queryTimeout
                  if (4 == t3)
                  {
                    queryTimeout = reader.readLong();
                    continue;
                  }
                  break;

                default:
                  break;
                }
                reader.skipValue(false, t);
              }
            }
            break;

          default:
            break;
          }
          reader.skipValue(false, t);
        }
      }
      reader.skipValue(false, t);
    }

    // A handle is built only when readBlobs found data; otherwise statementBytes and pendingFlush
    // keep their earlier values.
    if (hasBlobs)
    {
      buildBindPacket(updateCount, finalType);
    }

    // Thrown only after the handle is built, so pendingFlush is set and a later closeOperation can
    // still close it.
    if (null != sqlError)
      throw sqlError;

    // resultState 0 with final type 1 becomes 2, which keeps the operation open for fetches; every
    // other combination leaves the state as it is and ends in closeOperation below.
    if ((0 == super.context.resultState) && (1 == finalType))
      super.context.resultState = 2;

    if (super.context.flushRequired)
      flushPending();

    if (2 != super.context.resultState)
      closeOperation();
  }

  /**
   * Reads two byte runs, each opening with tag 11, a short field and an int length, into
   * firstChunk and secondChunk; returns true if either length is positive. A length of 0 or less
   * leaves that array as it was.
   */
  final boolean readBlobs()
    throws SQLException
  {
    boolean hasBlobs = false;

    if (11 != reader.readByte())
      throw writer.connection.errors.create(7001);

    short blobType = reader.readShort();

    int length1 = reader.readInt();

    if (length1 > 0)
    {
      // Reallocated only on a length change, so handles of one size reuse the array.
      if ((null == firstChunk) || (firstChunk.length != length1))
      {
        firstChunk = new byte[length1];
      }

      reader.readBytes(firstChunk, 0, length1);

      hasBlobs = true;
    }

    if (11 != reader.readByte())
      throw writer.connection.errors.create(7001);

    reader.readShort();

    int length2 = reader.readInt();

    if (length2 > 0)
    {
      if ((null == secondChunk) || (secondChunk.length != length2))
      {
        secondChunk = new byte[length2];
      }

      reader.readBytes(secondChunk, 0, length2);

      hasBlobs = true;
    }

    return hasBlobs;
  }

  /**
   * Assembles statementBytes from the two runs, the update count and the final type in the same
   * tagged layout the server sent, then sets pendingFlush. Both runs must already exist, and each
   * is copied with its current length.
   */
  final void buildBindPacket(int updateCount, int finalType)
  {
    // 13 bytes precede the first run (two 3-byte group openers, then tag, field and 4-byte
    // length), 7 precede the second, and 13 follow it (group end, 7-byte count field, 4-byte type
    // field, final zero); two 16-byte runs give 65.
    int bufferSize = 13 + firstChunk.length + 3 + 4 + secondChunk.length + 13;

    if ((null == statementBytes) || (statementBytes.length != bufferSize))
    {
      statementBytes = new byte[bufferSize];
    }

    int bufferOffset = 0;
    statementBytes[bufferOffset++] = 12;
    statementBytes[bufferOffset++] = 0;
    statementBytes[bufferOffset++] = 1;
    statementBytes[bufferOffset++] = 12;
    statementBytes[bufferOffset++] = 0;
    statementBytes[bufferOffset++] = 1;

    // first chunk length
    statementBytes[bufferOffset++] = 11;
    statementBytes[bufferOffset++] = 0;
    statementBytes[bufferOffset++] = 1;
    // Lengths are written big-endian: 300 becomes 0, 0, 1, 44.
    statementBytes[bufferOffset++] = (byte)(firstChunk.length >> 24);
    statementBytes[bufferOffset++] = (byte)(firstChunk.length >> 16);
    statementBytes[bufferOffset++] = (byte)(firstChunk.length >> 8);
    statementBytes[bufferOffset++] = (byte)(firstChunk.length);

    // first chunk
    System.arraycopy(firstChunk, 0,
                     statementBytes, bufferOffset,
                     firstChunk.length);
    bufferOffset += firstChunk.length;

    // second chunk length
    statementBytes[bufferOffset++] = 11;
    statementBytes[bufferOffset++] = 0;
    statementBytes[bufferOffset++] = 2;
    statementBytes[bufferOffset++] = (byte)(secondChunk.length >> 24);
    statementBytes[bufferOffset++] = (byte)(secondChunk.length >> 16);
    statementBytes[bufferOffset++] = (byte)(secondChunk.length >> 8);
    statementBytes[bufferOffset++] = (byte)(secondChunk.length);

    // second chunk
    System.arraycopy(secondChunk, 0,
                     statementBytes, bufferOffset,
                     secondChunk.length);
    bufferOffset += secondChunk.length;

    // updateCount
    statementBytes[bufferOffset++] = 0;
    // The zero written just before closes the inner group; the count follows as tag 8, field 2 and
    // a big-endian int.
    statementBytes[bufferOffset++] = 8;
    statementBytes[bufferOffset++] = 0;
    statementBytes[bufferOffset++] = 2;
    statementBytes[bufferOffset++] = (byte)(updateCount >> 24);
    statementBytes[bufferOffset++] = (byte)(updateCount >> 16);
    statementBytes[bufferOffset++] = (byte)(updateCount >> 8);
    statementBytes[bufferOffset++] = (byte)(updateCount);

    // finalType
    statementBytes[bufferOffset++] = 2;
    statementBytes[bufferOffset++] = 0;
    statementBytes[bufferOffset++] = 3;
    statementBytes[bufferOffset++] = (byte)(finalType);

    // The last zero closes the outer group.
    statementBytes[bufferOffset++] = (byte)0;

    pendingFlush = true;
  }

  /**
   * Reads the packet length and the leading word, then accepts the reply only when its tag is 2,
   * its name equals id and its sequence number matches the last request; tag 3 carries an error
   * packet. Any rejection discards the rest of the packet and throws.
   */
  protected void checkResponseHeader(byte[] id)
    throws SQLException
  {
    readPacketHeader();

    /*
     *  verify the correct header
     */
    if (-32767 != reader.readShort())
      sqlError = writer.connection.errors.create(7001);

    // A wrong leading word only records sqlError; if name and sequence still match, the method
    // returns and the caller throws that error after reading the body.
    short checkTag = reader.readShort();

    if (3 == checkTag)
    {
      // For tag 3 the name, given by an int length, and the 4-byte sequence are skipped before the
      // error fields.
      reader.skipBytes(reader.readInt()+4);

      readErrorPacket();
    }
    else if (2 == checkTag)
    {
      // The sequence check ties the reply to the request that writeSequence numbered.
      if ((id.length == reader.readInt()) && reader.matchBytes(id, id.length) &&
          (reader.readInt() == writer.connection.sequence))
        return;

      sqlError = writer.connection.errors.create(7001);
    }

    skipToPacketEnd();

    throw sqlError;
  }

  /**
   * Reads fields until a zero tag, taking the message from field 1 and the code from field 2, and
   * stores error 6001 whose SQLState sqlStateFor derives from the message; the caller throws it.
   */
  protected void readErrorPacket()
    throws SQLException
  {
    String SQLState = "HY000";
    String message = null;
    int code = 0;

    for (byte t = reader.readByte(); 0 != t; t = reader.readByte())
    {
      switch (reader.readShort())
      {
      case 1: // error message
        message = reader.readString();
        break;
      case 2: // error code
        code = reader.readInt();
        break;
      case 3:
        if (reader.readString().equals("08S01"))
          SQLState = "01000";
        break;
      default:
        break;
      }
    }

    sqlError =
      writer.connection.errors.create(6001, new String[] {message},
                      sqlStateFor((SparkSQLImplConnection) super.context.connection, message),
                      code);
  }

  /**
   * Reads columnCount column entries into a new super.context.columnList, each holding the
   * unqualified name, a type from the type index, the JDBC type and optional length and scale. Any
   * layout mismatch skips the packet and throws 7001.
   */
  private final void readColumnMetadata(int columnCount) throws SQLException
  {
    int typeIndex = 0;

    // These twelve bytes are the fixed sequence each column entry must carry right after its name;
    // buffer is reused for them, so its earlier contents are lost.
    buffer[0] = 12;
    buffer[1] = 0;
    buffer[2] = 2;
    buffer[3] = 15;
    buffer[4] = 0;
    buffer[5] = 1;
    buffer[6] = 12;
    buffer[7] = buffer[8] = buffer[9] = 0;
    buffer[10] = 1;
    buffer[11] = 12;

    super.context.columnList = new ColumnList();

    for (int i = 0; i < columnCount; ++i)
    {
      byte fieldType = 0;
      int columnLength = -1;
      int columnScale = -1;

      if ( (11 == reader.readByte()) &&
           (1 == reader.readShort()))
      {
        String columnName = reader.readString();

        // "t.price" becomes "price"; a name whose only dot is its first character keeps it,
        // because placeAt must be above 0.
        int placeAt = columnName.lastIndexOf(".");

        if (0 < placeAt) // strip any qualifier from the column name
          columnName = columnName.substring(placeAt+1);

        if (!reader.matchBytes(buffer, 12))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        // Field 1 carries the type index; fields 2 to 6 are skipped up to their zero tag and set
        // typeIndex to -1, so such a column is not added to the list.
        switch (reader.readShort())
        {
        case 1:
          if ( (8 == reader.readByte()) &&
               (1 == reader.readShort()))
          {
            typeIndex = reader.readInt();
            // The byte after the index decides the rest: 12 opens qualifiers and 0 ends the entry.
            fieldType = reader.readByte();
            break;
          }

          skipToPacketEnd();

          throw writer.connection.errors.create(7001);

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          for (fieldType = reader.readByte(); 0 != fieldType;
               fieldType = reader.readByte())
          {
            reader.skipValue(false, fieldType);
          }
          typeIndex = -1;
          break;

        default:
          break;
        }

        // next byte is 12, possibly followed by qualifiers
        if (12 == fieldType)
        {
          // After tag 12, two bytes are skipped and tag 13 must follow, then two more bytes, key
          // tag 11, value tag 12 and the element count.
          reader.skipBytes(2);

          if (13 != reader.readByte())
          {
            skipToPacketEnd();

            throw writer.connection.errors.create(7001);
          }

          reader.skipBytes(2);

          byte keyType = reader.readByte();
          byte valueType = reader.readByte();

          if ((11 != keyType) || (12 != valueType))
          {
            skipToPacketEnd();

            throw writer.connection.errors.create(7001);
          }

          int elementCount = reader.readInt();

          for (int mdC = 0; mdC < elementCount; ++mdC)
          {
            int lengthNameLength = reader.readInt();

            // A name equal to characterMaximumLengthName or precisionName sets columnLength and
            // scaleName sets columnScale; any other name is rejected. Each value must be tag 8
            // with field 1, then a zero byte.
            if ((lengthNameLength == ProtocolConstants.characterMaximumLengthName.length &&
                 reader.matchBytes(ProtocolConstants.characterMaximumLengthName,
                                ProtocolConstants.characterMaximumLengthName.length)) ||
                (lengthNameLength == ProtocolConstants.precisionName.length &&
                 reader.matchBytes(ProtocolConstants.precisionName,
                                ProtocolConstants.precisionName.length)))
            {
              if ((8 != reader.readByte()) ||
                  (1 != reader.readShort()))
              {
                skipToPacketEnd();

                throw writer.connection.errors.create(7001);
              }

              columnLength = reader.readInt();
            }
            else if (lengthNameLength == ProtocolConstants.scaleName.length &&
                     reader.matchBytes(ProtocolConstants.scaleName,
                                    ProtocolConstants.scaleName.length))
            {
              if ((8 != reader.readByte()) ||
                  (1 != reader.readShort()))
              {
                skipToPacketEnd();

                throw writer.connection.errors.create(7001);
              }

              columnScale = reader.readInt();
            }
            else
            {
              skipToPacketEnd();

              throw writer.connection.errors.create(7001);
            }

            if (0 != reader.readByte())
            {
              skipToPacketEnd();

              throw writer.connection.errors.create(7001);
            }
          } // for (...)

          // Four bytes after the last element close the qualifier part.
          reader.skipBytes(4);
        }
        else if ((0 != fieldType) || (0 != reader.readByte()) ||
                 (0 != reader.readByte()))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        // Field 3 with tag 8 gives the JDBC type; an optional length-prefixed string may follow
        // before the entry's zero byte.
        if ((8 != reader.readByte()) ||
            (3 != reader.readShort()))
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        int jdbcType = reader.readInt();

        byte typeIndicator = reader.readByte();

        // skip over an optional string
        if (11 == typeIndicator)
        {
          reader.skipBytes(2);
          int stringLength = reader.readInt();
          reader.skipBytes(stringLength);

          typeIndicator = reader.readByte();
        }

        // must end the object now
        if (0 != typeIndicator)
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        try
        {
          // Under protocolV6 the index picks a TypeIndex enum constant; otherwise a name from
          // typeNames together with its length.
          if (-1 != typeIndex)
          {
            if (!protocolV6)
              super.context.columnList.add(
                new ColumnType(jdbcType, columnName,
                               ProtocolConstants.typeNames[typeIndex],
                               ProtocolConstants.typeNames[typeIndex].length,
                               super.context, columnLength, columnScale));
            else
              super.context.columnList.add(
                new ColumnType(jdbcType, columnName,
                               ProtocolConstants.TypeIndex.values()[typeIndex],
                               super.context, columnLength, columnScale));
          }
        }
        catch (SQLException failedType)
        {
          // A rejected type still skips the packet before the exception is rethrown.
          skipToPacketEnd();

          throw failedType;
        }
      }
      else
      {
        skipToPacketEnd();

        throw writer.connection.errors.create(7001);
      }
    } // for (all columns)
  }

  @Override
  public int readRows(QueryResult queryResult, int rowLimit)
    throws SQLException
  {
    return 0;
  }

  private final int readStreamBlock
    (byte[] stream, int start, int limit, int maxLength)
    throws SQLException
  {
    return 0;
  }

  @Override
  public int skipRows(QueryResult queryResult, int maxRows)
    throws SQLException
  {
    return maxRows;
  }

  /**
   * Copies exactly limit bytes from the reader's buffer into stream at start, refilling through
   * ensureAvailable as needed, and returns limit; limit is a byte count, not an end index.
   */
  private final int readFromBuffer(byte[] stream, int start, int limit)
    throws SQLException
  {
    // An empty buffer is refilled with at most buffer.length bytes.
    if (reader.limit == reader.position)
      reader.ensureAvailable(
      (limit < reader.buffer.length)? limit : reader.buffer.length);

    // When enough bytes are already buffered one copy suffices.
    if (limit <= (reader.limit - reader.position))
    {
      System.arraycopy(reader.buffer, reader.position, stream, start, limit);

      reader.position += limit;
    }
    else
    {
      int totalLength = 0;
      int writeLength = 0;

      // With limit 5000 and 1000 buffered, 1000 are copied, 4000 requested (under a 4096 buffer),
      // and the remaining 4000 copied on the next pass.
      while (totalLength < limit)
      {
        writeLength = limit - totalLength;

        int readLength = reader.limit - reader.position;

        if (writeLength > readLength)
        {
          System.arraycopy(reader.buffer, reader.position,
                           stream, start+totalLength, readLength);

          totalLength += readLength;

          reader.position += readLength;

          reader.ensureAvailable(
            (writeLength < reader.buffer.length)?
            writeLength: reader.buffer.length);
        }
        else
        {
          System.arraycopy(reader.buffer, reader.position,
                           stream, start + totalLength, writeLength);

          totalLength += writeLength;

          reader.position += writeLength;
        }
      }
    }

    return limit;
  }

  /**
   * Restarts the one shared ResultStream with numberRows as its byte limit in unchunked mode, so a
   * stream handed out earlier shares the same position.
   */
  @Override
  public ResultStream openResultStream(int numberRows)
  {
    if (null == resultStream)
      resultStream = new ResultStream();

    resultStream.start(numberRows, false);

    return resultStream;
  }

  /**
   * Sends plainMessage and then a length-prefixed block of a zero byte, the user, a zero byte and
   * the password in the connection's encoding; a null or empty user or password each become
   * "anonymous".
   */
  @Override
  public void sendCredentials(ConnectionProperties connectionProperties)
    throws SQLException
  {
    flushPendingRows();

    writer.writeBytes
      (ProtocolConstants.plainMessage.length, ProtocolConstants.plainMessage);

    char[] charUser = connectionProperties.getUser();
    char[] charPassword = connectionProperties.getPassword();

    // anonymous login if no user or password is given
    if ((null == charUser) || (0 == charUser.length))
      charUser = "anonymous".toCharArray();
    if ((null == charPassword) || (0 == charPassword.length))
      charPassword = "anonymous".toCharArray();

    // Upper bound: characters times maxBytesPerChar plus the two zero bytes.
    int length = (charUser.length + charPassword.length) *
                 writer.connection.maxBytesPerChar + 2;
    int bytesWritten = 0;

    if (buffer.length < length)
    {
      length += 32; // block align buffer and allow some headroom

      // Adding 32 and clearing the low four bits gives a multiple of 16 at least 16 above the
      // bound: 2102 becomes 2128.
      buffer = new byte[length & ~15];
    }

    buffer[0] = 0;

    try
    {
      // bytesWritten starts at 1, past the leading zero in buffer[0].
      ++bytesWritten;
      bytesWritten +=
        writer.connection.converter.encode(charUser, 0, charUser.length, buffer, bytesWritten);
      buffer[bytesWritten++] = 0;
      bytesWritten +=
        writer.connection.converter.encode(charPassword, 0, charPassword.length, buffer,
                            bytesWritten);
    }
    catch (Exception e)
    {
      throw writer.connection.errors.create(e);
    }

    // The real encoded size is sent, not the estimate.
    writer.writeInt(bytesWritten);
    writer.writeBytes(bytesWritten, buffer);

    writer.flush();
  }

  /**
   * Writes the identifier, an int length and binaryLength bytes of binary, then flushes; no reply
   * is read here.
   */
  public void sendBinary(byte[] binaryId, int binaryLength, byte[] binary)
    throws SQLException
  {
    flushPendingRows();

    writer.writeBytes(binaryId.length, binaryId);
    writer.writeInt(binaryLength);
    writer.writeBytes(binaryLength, binary);

    writer.flush();
  }

  /**
   * Reads a tag and an int count; a positive count skips that many bytes and reports false,
   * otherwise the end is reported only when the tag is 5.
   */
  @Override
  public boolean isEndOfStream()
    throws SQLException
  {
    byte t = reader.readByte();
    int numberBytes = reader.readInt();

    if (0 < numberBytes)
    {
      reader.skipBytes(numberBytes);
      return false;
    }

    return (5 == t);
  }

  /**
   * Reads one int and discards the rest of the packet; any exception is swallowed and 0 returned,
   * so 0 is also what a failure yields.
   */
  public int readInt()
  {
    int i = 0;

    try
    {
      i = reader.readInt();

      skipToPacketEnd();
    }
    catch (Exception e) {}

    return i;
  }

  /**
   * Reads one byte without skipping; an SQLException is swallowed and 0 returned.
   */
  public byte readByte()
  {
    byte b = 0;

    try
    {
      b = reader.readByte();
    }
    catch (SQLException e) {}

    return b;
  }

  /**
   * Sends the protocol version and stores the server's session handle in writer.scratch, which
   * executeStatement, getString, getTables, getColumns and closeSession all send, so it must
   * succeed before them.
   */
  @Override
  public void openSession() throws SQLException
  {
    buffer[0] = 12;
    buffer[1] = 0;
    buffer[2] = 1;
    buffer[3] = 8;
    buffer[4] = 0;
    buffer[5] = 1;
    // The version ordinal is written big-endian into bytes 6 to 9, with bytes 0 to 5 and 10 to 11
    // as the fixed framing around it.
    int version = writer.connection.connection.protocolVersion.ordinal();

    buffer[6] = (byte)(version >> 24);
    buffer[7] = (byte)(version >> 16);
    buffer[8] = (byte)(version >> 8);
    buffer[9] = (byte)version;
    buffer[10] = 0;
    buffer[11] = 0;

    // Message, 4 for the sequence, and the 12 body bytes.
    int length =
      ProtocolConstants.openSessionMessage.length + 4 +
      12;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes
          (ProtocolConstants.openSessionMessage.length,
           ProtocolConstants.openSessionMessage);
    writer.writeSequence();
    writer.writeBytes(12, buffer);

    writer.flush();
    checkResponseHeader(ProtocolConstants.openSessionName);

    while (true)
    {
      byte t = reader.readByte();

      if (0 == t)
      {
        if (null != sqlError)
          throw sqlError;

        return;
      }

      if ((0 == reader.readShort()) && (12 == t))
      {
        // Up to four fields are read, and each is acted on only when its id equals its position,
        // so field 3 is handled only as the third field.
        for (int i = 1; i <= 4; ++i)
        {
          byte t2 = reader.readByte();

          if (0 == t2)
            break;

          short fieldId = reader.readShort();

          if (i == fieldId)
          {
            switch (fieldId)
            {
            case 1:
              if (12 == t2)
                readServerError();
              break;

            case 2:
              if (8 == t2)
                reader.readInt();
              break;

            case 3: // session handle
              if (12 == t2)
              {
                // The 54-byte copy starts with 12, 0, 1 and then 50 bytes from the reply, leaving
                // the last byte 0; the whole array is sent as the session field later, and one
                // reply byte is skipped after the copy.
                writer.scratch = new byte[54];

                writer.scratch[0] = 12;
                writer.scratch[1] = 0;
                writer.scratch[2] = 1;

                reader.readBytes(writer.scratch, 3, 50);

                reader.skipBytes(1);
              }
              break;

            case 4:
              if (13 == t2)
                reader.skipValue(true, t2);
              break;

            default:
              break;
            }
          }
        }

        continue;
      }

      reader.skipValue(false, t);
    }
  }

  /**
   * Reads a status group until its zero tag: field 1 is the status checked below, field 2 is
   * skipped (as a list when tag 15), 3 the state, 4 the code and 5 the message; state "08S01" is
   * turned into "01000".
   */
  protected void readServerError() throws SQLException
  {
    byte t = reader.readByte();
    int errorTypes = 0;
    int errorCode = 0;
    String sqlState = null;
    String message = null;

    for (; 0 != t; t = reader.readByte())
    {
      switch (reader.readShort())
      {
      case 1:
        errorTypes = reader.readInt();
        break;

      case 2:
        reader.skipValue(t == 15, t);
        break;

      case 3:
        sqlState = reader.readString();
        if (sqlState.equals("08S01"))
          sqlState = "01000";
        break;

      case 4:
        errorCode = reader.readInt();
        break;

      case 5:
        message = reader.readString();
        break;

      default:
        break;
      }
    }

    // Only error types 3 and 4 set sqlError. Any other status leaves sqlError as it was. The
    // server's SQLState is kept; without one it is told from the message.
    if (3 == errorTypes || 4 == errorTypes)
    {
      sqlError =
        writer.connection.errors.create(6001, new String[] {message},
                        null != sqlState ? sqlState :
                        sqlStateFor((SparkSQLImplConnection) super.context.connection, message),
                        errorCode);
    }
  }

  /**
   * Sends the session handle with a close message and reads the reply; a recorded server error is
   * thrown after the body is consumed.
   */
  @Override
  public void closeSession()
    throws SQLException
  {
    flushPendingRows();

    // Message, sequence, tag and field id plus the handle, and two closing zeros.
    int length = ProtocolConstants.closeSessionMessage.length + 4 +
                 1 + 2 + writer.scratch.length +
                 1 + 1;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes(ProtocolConstants.closeSessionMessage.length,
                      ProtocolConstants.closeSessionMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(writer.scratch.length, writer.scratch);
    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();

    checkResponseHeader(ProtocolConstants.closeSessionName);

    result: while (true)
    {
      byte t = reader.readByte();

      if (0 == t)
      {
        if (null != sqlError)
          throw sqlError;

        return;
      }

      if ((0 == reader.readShort()) && (12 == t))
      {
        while (true)
        {
          byte t2 = reader.readByte();

          if (0 == t2)
            continue result;

          if ((1 == reader.readShort()) && (12 == t2))
          {
            readServerError();
            continue;
          }

          reader.skipValue(false, t);
        }
      }

      reader.skipValue(false, t);
    }
  }

  /**
   * Drops what remains of the current packet so the next reply starts aligned: buffered bytes are
   * discarded and, if the connection has counted fewer bytes than packetEnd, the rest is skipped;
   * packetEnd 204 with 150 counted skips 54. Under protocolV6 with a non-zero updateCount it does
   * nothing.
   */
  protected void skipToPacketEnd()
    throws SQLException
  {
    if (protocolV6 && (0 != updateCount))
      return;

    // The count is taken before the buffer is discarded.
    int consumed = reader.connection.bytesTransferred;

    reader.position = reader.limit; // skip buffer

    if (consumed < packetEnd) // skip the rest of the packet
      reader.skipBytes(packetEnd - consumed);
  }

  /**
   * Writes 9 bytes: tag 13, the given field id, tags 11 and 11 and an int 0, the 9 counted in
   * executeStatement's length.
   */
  protected void writeShortRequest(short extension)
    throws SQLException
  {
    writer.writeByte((byte) 13);
    writer.writeShort(extension);
    writer.writeByte((byte) 11);
    writer.writeByte((byte) 11);
    writer.writeInt(0);
  }

  /**
   * Without V6, copies numberRows rows from the socket into a BufferedInput, checking each
   * column's field id and tag against its type code, then makes the copy the reader so column
   * readers parse from memory. Under protocolV6 it reads nothing; it returns numberRows, or 0 when
   * asked for none.
   */
  @Override
  public int fetchRowsFromCursor
    (RowCursor cursor, int numberRows)
    throws SQLException
  {
    if (protocolV6)
      return numberRows;

    if (0 == numberRows)
      return 0;

    byte[] buffer = new byte[256];
    int totalBytes = 0;
    ColumnList columnMetadata = cursor.columns;
    int columnCount = columnMetadata.count(0);
    int valueLength = 0;
    int fieldId = 0;
    int valueType = 0;
    BufferedInput bufferedInput;
    SparkSQLImplConnection spconn =
      (SparkSQLImplConnection) super.context.connection;

    // A cached BufferedInput is taken and the cache cleared, so only this call holds it; otherwise
    // a new one sized like the reader's buffer is made.
    if (null == spconn.cachedInput)
      bufferedInput = new BufferedInput(writer.connection, reader.buffer.length);
    else
    {
      bufferedInput = (BufferedInput) spconn.cachedInput;
      // reuse the cached buffer
      spconn.cachedInput = null;
    }

    int rowLimit;

    try
    {
    rowLimit = numberRows;
    // The same packed row header as in validateColumnTypes, also written unchanged to the copy.
    long row_e = 0xf00010c00000000L | columnCount;

    for (int i = 0; i < numberRows; ++i)
    {
      if (row_e != reader.readLong())
      {
        skipToPacketEnd();

        throw writer.connection.errors.create(7001);
      }

      bufferedInput.chunk.writeLong(row_e);

      for (int columnID = 1; columnID <= columnCount; ++columnID)
      {
        int typeCode = ((ColumnType)columnMetadata.get(columnID)).reader.typeCode();

        // Same type-code mapping as validateColumnTypes.
        switch (typeCode)
        {
        case 160:
        case 170:
          fieldId = 7;
          valueType = 11;
          valueLength = -1;
          break;

        case 161:
          fieldId = 4;
          valueType = 8;
          valueLength = 8;
          break;

        case 162:
          fieldId = 5;
          valueType = 10;
          valueLength = 12;
          break;

        case 163:
          fieldId = 3;
          valueType = 6;
          valueLength = 6;
          break;

        case 164:
          fieldId = 2;
          valueType = 3;
          valueLength = 5;
          break;

        case 165:
        case 166:
          fieldId = 6;
          valueType = 4;
          valueLength = 12;
          break;

        case 167:
          fieldId = 1;
          valueType = 2;
          valueLength = 5;
          break;

        case 168:
          fieldId = 7;
          valueType = 11;
          valueLength = -1;
          break;

        default:
          break;
        }

        if (12 != reader.readByte())
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }

        short savedType = reader.readShort();

        // Same rule for type code 163 arriving as field 4; fieldId is rewritten too, so the copy
        // records field 4.
        if (fieldId != savedType)
        {
          if ((typeCode != 163) ||
              (savedType != 4))
          {
            skipToPacketEnd();

            throw writer.connection.errors.create(7001);
          }
          fieldId = 4;
          valueType = 8;
          valueLength = 8;
        }

        // Each copied value is rebuilt as byte 12, the 2-byte field id and the tag, followed by
        // the value bytes.
        buffer[0] = 12;
        buffer[1] = (byte)(fieldId >> 8);
        buffer[2] = (byte) fieldId;

        byte t = reader.readByte();

        buffer[3] = t;

        if (valueType == t)
        {
          if (0 < valueLength)
          {
            // Fixed values are at most 12 bytes, so with the 4 header bytes they fit the 256-byte
            // buffer.
            reader.readBytes(buffer, 4, valueLength);

            bufferedInput.chunk.write
                ( buffer, 0, valueLength + 4 );
          }
          else // fetch length of this value
          {
            // Variable values copy a 10-byte header and then length plus 2 bytes in 256-byte
            // pieces: a 600-byte value goes as 256, 256 and 90.
            short prefix = reader.readShort();
            buffer[4] = (byte)(prefix >> 8);
            buffer[5] = (byte) prefix;
            valueLength = reader.readInt();
            buffer[6] = (byte)(valueLength >> 24);
            buffer[7] = (byte)(valueLength >> 16);
            buffer[8] = (byte)(valueLength >> 8);
            buffer[9] = (byte) valueLength;

            bufferedInput.chunk.write
              ( buffer, 0, 10 );

            int chunkSize;
            valueLength += 2;
            for (; 0 < valueLength; valueLength -= chunkSize)
            {
              chunkSize = (valueLength < 256)?
                valueLength : 256;

              reader.readBytes(buffer, 0, chunkSize);
              bufferedInput.chunk.write(buffer, 0, chunkSize);
            }
          }
        }
        else if (0 == t)
        {
          // A NULL is an empty value struct; the union's end byte follows it.
          buffer[4] = reader.readByte();
          bufferedInput.chunk.write(buffer, 0, 5);
        }
        else // bogus type tag
        {
          skipToPacketEnd();

          throw writer.connection.errors.create(7001);
        }
      }

      ByteChunk chunk = bufferedInput.chunk;
      // The row's closing byte is written at the chunk's current position.
      chunk.writeAt(chunk.position(), reader.readByte());
    }

    // The three closing zero bytes are checked and then written to the copy, so readers of the
    // copy see the same ending.
    if ( (0 != reader.readByte()) || (0 != reader.readByte()) || (0 != reader.readByte()))
    {
      skipToPacketEnd();

      throw writer.connection.errors.create(7001);
    }

    buffer[0] = 0;
    buffer[1] = 0;
    buffer[2] = 0;

    bufferedInput.chunk.write( buffer, 0, 3 );
    }
    catch (ErrorMessage em)
    {
      // Write failures in the chunk become error 6017 with SQLState HY000.
      throw writer.connection.errors.create(6017, "HY000");
    }

    // new reader is BufferedInput
    reader = bufferedInput;

    // Reads stay on the copy until fetchResults switches back to the socket reader.
    return rowLimit;
  }

  /**
   * Sends an info request for id and returns the string at field 1 of the reply's field 2 group,
   * or null when the reply has none; a server error is thrown after the body.
   */
  public String getString(int id)
    throws SQLException
  {
    String string = null;

    flushPendingRows();

    // Message, sequence, session field 1 + 2 plus the handle, info id field 1 + 2 + 4, and two
    // closing zeros.
    int length =
      ProtocolConstants.getInfoMessage.length + 4 +
      1 + 2 + writer.scratch.length +
      1 + 2 + 4 +
      1 + 1;

    sqlError = null;

    beginPacket(length);
    writer.writeBytes(ProtocolConstants.getInfoMessage.length,
                      ProtocolConstants.getInfoMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(writer.scratch.length, writer.scratch);
    writer.writeByte((byte) 8);
    writer.writeShort((short)2); // infoID
    writer.writeInt(id);
    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);
    writer.flush();

    checkResponseHeader(ProtocolConstants.getInfoName);

    result: while (true)
    {
      byte t = reader.readByte();

      if (0 == t)
      {
        if (null != sqlError)
          throw sqlError;

        return string;
      }

      if ((0 == reader.readShort()) && (12 == t))
      {
        response: while (true)
        {
          byte t2 = reader.readByte();

          if (0 == t2)
            continue result;

          switch (reader.readShort())
          {
          case 1:
            if (12 == t2)
            {
              readServerError();
              continue response;
            }
            break;

          case 2:
            if (12 == t2)
            {
              while (true)
              {
                byte t3 = reader.readByte();

                if (0 == t3)
                  continue response;

                if ((1 == reader.readShort()) && (11 == t3))
                {
                  int strLength1 = reader.readInt();
                  string = reader.readString(strLength1);
                  continue;
                }

                reader.skipValue(false, t);
              }
            }
            break;

          default:
            break;
          }
          reader.skipValue(false, t);
        }
      }
      reader.skipValue(false, t);
    }
  }

  /**
   * Sends a table listing request with schema and table patterns and the requested type words,
   * then reads the reply through readResponse, which handles the returned operation handle as for
   * a statement. Returns false without sending anything when a catalog is given or no requested
   * type is recognised.
   */
  public boolean getTables
    (Arguments qualifier)
    throws SQLException
  {
    flushPendingRows();

    SparkSQLImplConnection connection = (SparkSQLImplConnection)
                                   super.context.connection;
    String catalogs = (String) qualifier.get(1);

    if ((null != catalogs) && (0 != catalogs.length()))
    {
      // catalogs not supported by this server
      return false;
    }

    String schemas = (String) qualifier.get(2);
    String tables = (String) qualifier.get(3);
    String[] tableTypes = (String[]) qualifier.get(4);

    // A null or empty pattern becomes "%".
    if ((null == schemas) || (0 == schemas.length()))
      schemas = "%";

    if ((null == tables) || (0 == tables.length()))
      tables = "%";

    int length = -1;
    boolean asTable = false;
    boolean asView = false;
    boolean asSystemTable = false;
    boolean asUserSpace = false;
    boolean asTemporary = false;
    boolean asAlias = false;
    boolean asSynonym = false;
    int wordCount = 0;

    // Under compactMetadata the length is left unsummed and -1 is passed to beginPacket.
    if (!connection.compactMetadata)
    {
      length = ProtocolConstants.getTablesMessage.length + 4 +
               1 + 2 + writer.scratch.length +
               1 + 2 + 4 +
               1 + 2 + 4 + schemas.length() +
               1 + 2 + 4 + tables.length() +
               1 + 2 + 1 + 4 +
               1 + 1;
    }

    sqlError = null;

    // A null type array selects all seven kinds: 7 words in compact mode and 11 otherwise, where
    // table, view and system table also send their extra words.
    if (null == tableTypes) // all supported types
    {
      asTable = asView = asSystemTable = asUserSpace = true;
      asTemporary = asAlias = asSynonym = true;

      if (connection.compactMetadata)
      {
        wordCount = 7;
      }
      else
      {
        wordCount = 11;
        length += 4 + ProtocolConstants.tableWord.length +
                  4 + ProtocolConstants.managedTableWord.length +
                  4 + ProtocolConstants.externalTableWord.length +
                  4 + ProtocolConstants.viewWord.length +
                  4 + ProtocolConstants.virtualViewWord.length +
                  4 + ProtocolConstants.systemTableWord.length +
                  4 + ProtocolConstants.indexTableWord.length +
                  4 + ProtocolConstants.globalTemporaryWord.length +
                  4 + ProtocolConstants.localTemporaryWord.length +
                  4 + ProtocolConstants.aliasWord.length +
                  4 + ProtocolConstants.synonymWord.length;
      }
    }
    else
    {
      // Names are compared exactly. Non-compact {"TABLE", "VIEW"} gives 3 words for TABLE (table,
      // managed, external) and 2 for VIEW (view, virtual view), so wordCount is 5; compact mode
      // gives 2. "LOCAL TEMPORARY" sets asUserSpace, and unrecognised names are ignored.
      for (int i = 0; i < tableTypes.length; ++i)
      {
        if (tableTypes[i].equals("TABLE"))
        {
          asTable = true;
          ++wordCount;
          if (!connection.compactMetadata)
          {
            wordCount += 2;
            length += 4 + ProtocolConstants.tableWord.length +
                      4 + ProtocolConstants.managedTableWord.length +
                      4 + ProtocolConstants.externalTableWord.length;
          }
        }
        else if (tableTypes[i].equals("VIEW"))
        {
          asView = true;
          ++wordCount;
          if (!connection.compactMetadata)
          {
            wordCount += 1;
            length += 4 + ProtocolConstants.viewWord.length +
                      4 + ProtocolConstants.virtualViewWord.length;
          }
        }
        else if (tableTypes[i].equals("SYSTEM") ||
                 tableTypes[i].equals("SYSTEM TABLE"))
        {
          asSystemTable = true;
          ++wordCount;
          if (!connection.compactMetadata)
          {
            wordCount += 1;
            length += 4 + ProtocolConstants.systemTableWord.length +
                      4 + ProtocolConstants.indexTableWord.length;
          }
        }
        else if (tableTypes[i].equals("GLOBAL TEMPORARY"))
        {
          asTemporary = true;
          ++wordCount;
          if (!connection.compactMetadata)
            length += 4 + ProtocolConstants.globalTemporaryWord.length;
        }
        else if (tableTypes[i].equals("LOCAL TEMPORARY"))
        {
          asUserSpace = true;
          ++wordCount;
          if (!connection.compactMetadata)
            length += 4 + ProtocolConstants.localTemporaryWord.length;
        }
        else if (tableTypes[i].equals("ALIAS"))
        {
          asAlias = true;
          ++wordCount;
          if (!connection.compactMetadata)
            length += 4 + ProtocolConstants.aliasWord.length;
        }
        else if (tableTypes[i].equals("SYNONYM"))
        {
          asSynonym = true;
          ++wordCount;
          if (!connection.compactMetadata)
            length += 4 + ProtocolConstants.synonymWord.length;
        }
      }
    }

    if (!asTable && !asView && !asSystemTable && !asTemporary &&
        !asUserSpace && !asAlias && !asSynonym)
    {
      // invalid request, server has nothing to do.
      return false;
    }

    beginPacket(length);
    writer.writeBytes(ProtocolConstants.getTablesMessage.length,
                      ProtocolConstants.getTablesMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(writer.scratch.length, writer.scratch);
    writer.writeByte((byte) 11); // catalogs
    writer.writeShort((short)2);
    writer.writeInt(0);
    writer.writeByte((byte) 11); // schemas
    writer.writeShort((short)3);
    writer.writeInt(schemas.length());
    // Each char is cast to one byte, so the int written before it equals the character count.
    for (int i = 0; i < schemas.length(); ++i)
      writer.writeByte((byte) schemas.charAt(i));
    writer.writeByte((byte) 11); // tables
    writer.writeShort((short)4);
    writer.writeInt(tables.length());
    for (int i = 0; i < tables.length(); ++i)
      writer.writeByte((byte) tables.charAt(i));
    // Field 5 is a list with element tag 11 and wordCount entries, each written below as an int
    // length and its bytes.
    writer.writeByte((byte) 15); // tableTypes
    writer.writeShort((short)5);
    writer.writeByte((byte) 11);
    writer.writeInt(wordCount);

    if (asTable)
    {
      writer.writeInt(ProtocolConstants.tableWord.length);
      writer.writeBytes(ProtocolConstants.tableWord.length,
                        ProtocolConstants.tableWord);

      if (!connection.compactMetadata)
      {
        writer.writeInt(ProtocolConstants.managedTableWord.length);
        writer.writeBytes(ProtocolConstants.managedTableWord.length,
                          ProtocolConstants.managedTableWord);
        writer.writeInt(ProtocolConstants.externalTableWord.length);
        writer.writeBytes(ProtocolConstants.externalTableWord.length,
                          ProtocolConstants.externalTableWord);
      }
    }
    if (asView)
    {
      writer.writeInt(ProtocolConstants.viewWord.length);
      writer.writeBytes(ProtocolConstants.viewWord.length,
                        ProtocolConstants.viewWord);

      if (!connection.compactMetadata)
      {
        writer.writeInt(ProtocolConstants.virtualViewWord.length);
        writer.writeBytes(ProtocolConstants.virtualViewWord.length,
                          ProtocolConstants.virtualViewWord);
      }
    }
    if (asSystemTable)
    {
      writer.writeInt(ProtocolConstants.systemTableWord.length);
      writer.writeBytes(ProtocolConstants.systemTableWord.length,
                        ProtocolConstants.systemTableWord);

      if (!connection.compactMetadata)
      {
        writer.writeInt(ProtocolConstants.indexTableWord.length);
        writer.writeBytes(ProtocolConstants.indexTableWord.length,
                          ProtocolConstants.indexTableWord);
      }
    }
    if (asTemporary)
    {
      writer.writeInt(ProtocolConstants.globalTemporaryWord.length);
      writer.writeBytes(ProtocolConstants.globalTemporaryWord.length,
                        ProtocolConstants.globalTemporaryWord);
    }
    if (asUserSpace)
    {
      writer.writeInt(ProtocolConstants.localTemporaryWord.length);
      writer.writeBytes(ProtocolConstants.localTemporaryWord.length,
                        ProtocolConstants.localTemporaryWord);
    }
    if (asAlias)
    {
      writer.writeInt(ProtocolConstants.aliasWord.length);
      writer.writeBytes(ProtocolConstants.aliasWord.length,
                        ProtocolConstants.aliasWord);
    }
    if (asSynonym)
    {
      writer.writeInt(ProtocolConstants.synonymWord.length);
      writer.writeBytes(ProtocolConstants.synonymWord.length,
                        ProtocolConstants.synonymWord);
    }

    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();

    // readResponse validates the reply and handles its operation handle.
    readResponse(ProtocolConstants.getTablesName);

    return true;
  }

  /**
   * Sends a column listing request with schema, table and column patterns, "%" when null or empty,
   * and reads the reply through readResponse; returns false without sending when a catalog is
   * given.
   */
  public boolean getColumns
    (Arguments qualifier)
    throws SQLException
  {
    flushPendingRows();

    SparkSQLImplConnection connection = (SparkSQLImplConnection)
                                   super.context.connection;
    String catalogs = (String) qualifier.get(1);

    if ((null != catalogs) && (0 != catalogs.length()))
    {
      // catalogs not supported by this server
      return false;
    }

    String schemas = (String) qualifier.get(2);
    String tables = (String) qualifier.get(3);
    String columns = (String) qualifier.get(4);

    if ((null == schemas) || (0 == schemas.length()))
      schemas = "%";

    if ((null == tables) || (0 == tables.length()))
      tables = "%";

    if ((null == columns) || (0 == columns.length()))
      columns = "%";

    int length = -1;

    // As in getTables, compactMetadata leaves the length at -1.
    if (!connection.compactMetadata)
    {
      length = ProtocolConstants.getColumnsMessage.length + 4 +
               1 + 2 + writer.scratch.length +
               1 + 2 + 4 +
               1 + 2 + 4 + schemas.length() +
               1 + 2 + 4 + tables.length() +
               1 + 2 + 4 + columns.length() +
               1 + 1;
    }

    sqlError = null;

    beginPacket(length);
    writer.writeBytes(ProtocolConstants.getColumnsMessage.length,
                      ProtocolConstants.getColumnsMessage);
    writer.writeSequence();
    writer.writeByte((byte) 12);
    writer.writeShort((short)1);
    writer.writeBytes(writer.scratch.length, writer.scratch);
    writer.writeByte((byte) 11); // catalogs
    writer.writeShort((short)2);
    writer.writeInt(0);
    writer.writeByte((byte) 11); // schemas
    writer.writeShort((short)3);
    writer.writeInt(schemas.length());
    for (int i = 0; i < schemas.length(); ++i)
      writer.writeByte((byte) schemas.charAt(i));
    writer.writeByte((byte) 11); // tables
    writer.writeShort((short)4);
    writer.writeInt(tables.length());
    for (int i = 0; i < tables.length(); ++i)
      writer.writeByte((byte) tables.charAt(i));
    writer.writeByte((byte) 11); // columns
    writer.writeShort((short)5);
    writer.writeInt(columns.length());
    for (int i = 0; i < columns.length(); ++i)
      writer.writeByte((byte) columns.charAt(i));

    writer.writeByte((byte) 0);
    writer.writeByte((byte) 0);

    writer.flush();

    readResponse(ProtocolConstants.getColumnsName);

    return true;
  }

  /**
   * InputStream over the current reply, limited to a byte count set by start; read(byte[], int,
   * int) copies data through readFromBuffer or, when chunked, readStreamBlock. Its position and
   * end flag are the outer fields streamPos and endOfStream.
   */
  public class ResultStream extends InputStream
  {
    /**
     * Total bytes this stream may return.
     */
    int limit;
    /**
     * Selects readStreamBlock over readFromBuffer.
     */
    boolean chunked;

    /**
     * Resets position and end flag for a new stream of length bytes.
     */
    final void start(int length, boolean isChunked)
    {
      limit = length;
      streamPos = 0;
      chunked = isChunked;
      endOfStream = false;
    }

    @Override
    public int available()
    {
      return 0;
    }

    @Override
    public void close()
    {
    }

    @Override
    public void mark(int readLimit)
    {
    }

    @Override
    public boolean markSupported()
    {
      return false;
    }

    @Override
    public int read()
    {
      return 0;
    }

    @Override
    public int read(byte[] b)
    {
      return 0;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public long skip(long n)
    {
      return 0L;
    }

    /**
     * Returns -1 once limit bytes have been read or endOfStream is set; otherwise the request is
     * clamped, so with limit 100 and streamPos 90 a request for 50 reads 10.
     */
    @Override
    public int read(byte[] b, int offset, int len) throws IOException
    {
      if ((streamPos == limit) || endOfStream)
        return -1;

      int length = len;

      if (streamPos+len > limit)
      {
        length = limit - streamPos;
      }

      int count;

      try
      {
        if (!chunked)
          count = readFromBuffer(b, offset, length);
        else
        {
          // In chunked mode a count of 0 is taken as the end.
          count = readStreamBlock(b, offset, len, length);

          if (0 == count)
            return -1;
        }
      }
      catch (Exception e)
      {
        // A read failure reaches the caller, so the value is not taken as complete.
        e.printStackTrace();

        throw new IOException(e);
      }

      // streamPos advances only after a successful copy.
      streamPos += count;

      return count;
    }
  }
}
