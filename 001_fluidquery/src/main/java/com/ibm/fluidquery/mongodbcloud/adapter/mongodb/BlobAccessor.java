/*
 * Converts one MongoDB value in a raw row buffer into a BlobValue, choosing a copy routine by the
 * type byte at offset[0]. The helpers read the value starting at offset[1] with length offset[2]
 * and copy it into a new array. getValue can then cut the result to the column's described length.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.sql.types.BlobValue;
import com.ibm.fluidquery.mongodbutil.StringDecoder;

/** Conversion to BLOB.
  */
public class BlobAccessor extends ValueAccessor
{
  // Shared instance.
  public static BlobAccessor INSTANCE = new BlobAccessor ();

  /** Generic binary conversion.
    */
  @Override
  public BlobValue getValue (byte[] row,
                             int[] offset,
                             StringDecoder context,
                             MongoDBSession session,
                             MongoColumn column,
                             String rowId) {
    byte nativeType = row[offset[0]];
    BlobValue data = null;
    // Unlisted type bytes are logged and give null; type 10 gives null without a log.
    switch (nativeType) {
    case 1:
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    case 16:
    case 17:
    case 18:
      data = objectIdToBlob (row, offset);
      break;
    case 2: // string
      data = stringToBlob (row, offset);
      break;
    case 5: // binary data
      data = binDataToBlob (row, offset, session, column, rowId);
      break;
    case 10:
      break;
    default:
      logConversionError (session, column,
                          "MongoDBAccessorToBlob.getValue",
                          nativeType, rowId,
                          UNSUPPORTED_CONVERSION);
      break;
    }
    // Truncate to the described length if the session asks for it.
    if (session.hasFlag() && null != data && null != column) {
      int describedLength = column.getDescribedLength();
      long actualLength = data.getLength (null);
      if (actualLength > describedLength) {
        byte[] max = new byte[describedLength];
        System.arraycopy (data.getBytes(), 0,
                          max, 0, describedLength);
        data = new BlobValue (max, false);
        logTruncation (session, column,
                       "MongoDBAccessorToBlob.getValue",
                       rowId, actualLength, describedLength);
      }
    }
    return data;
  } // end of getValue ()

  /** Convert a MongoDB string to a BLOB.
    */
  public static final BlobValue stringToBlob (byte[] row, int[] offset) {
    // Skips the 4-byte length prefix and drops 5 bytes in all, so with offset[2] of 7 it copies 2
    // bytes starting at offset[1]+4.
    byte[] copy = new byte[offset[2]-5];
    System.arraycopy (row, offset[1]+4, copy, 0, offset[2]-5);
    return new BlobValue (copy, false);
  }

  /** Convert a MongoDB bin data to a BLOB.
    */
  public static final BlobValue binDataToBlob (byte[] row,
                                               int[] offset,
                                               MongoDBSession session,
                                               MongoColumn column,
                                               String rowId) {
    // The byte after the 4-byte length is the subtype, and the payload starts one byte later;
    // unlisted subtypes log the type byte from offset[0] and return null.
    byte binaryType = row[offset[1]+4];
    switch (binaryType) {
    case -128:
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      byte[] copy = new byte[offset[2]-5];
      System.arraycopy (row, offset[1]+5, copy, 0, offset[2]-5);
      return new BlobValue (copy, false);

    default:
      logConversionError (session, column,
                          "MongoDBAccessorToBlob.nativeBinDataToBlob",
                          readByte (row, offset),
                          rowId,
                          "Unhandled native binary type: " + binaryType);
      break;
    }
    return null;
  } // end of binDataToBlob ()

  /** Copy the raw value bytes to a BLOB.
    */
  public static final BlobValue objectIdToBlob (byte[] row, int[] offset) {
    // Copies the whole value span, prefixes included, with no interpretation.
    byte[] copy = new byte[offset[2]];
    System.arraycopy (row, offset[1], copy, 0, offset[2]);
    return new BlobValue (copy, false);
  }

} // end of class BlobAccessor
