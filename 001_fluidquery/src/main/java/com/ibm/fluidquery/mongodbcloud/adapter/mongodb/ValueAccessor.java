package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireTypes;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.StringDecoder;

import java.util.logging.Level;

/** This class provides conversion of MongoDB data to
  *  more useful formats.
  */
public abstract class ValueAccessor
{
  static String revision = "$Revision: #3 $";

  // Error messages for conversion.
  protected static final String UNSUPPORTED_CONVERSION =
      "Unsupported conversion.";

  /**
   * A null value is written as the literal text <NULL>.
   */
  final void appendValue (StringBuilder sb,
                          Object value,
                          MongoColumn column) {
    if (value == null) {
      sb.append ("<NULL>");
    } else {
      sb.append (value.toString());
    }
  }

  /** Generic value getter.  Subclasses return an object according
    * to the type they convert to.
    * @param row Bytes of the MongoDB record.
    * @param offset Current offset into the bytes array.
    * @param context Value context.
    * @param session Current session.
    * @param column Description of the source value.
    * @param rowId Current row tracking ID.
    * @return Value mapped to specifed type.
    */
  public Object getValue (byte[] row,
                          int[] offset,
                          StringDecoder context,
                          MongoDBSession session,
                          MongoColumn column,
                          String rowId)
                                throws SqlException { return null; }

  /** Read a byte from the byte array.
    * @param row Row to read from.
    * @param offset Offsets; the first one is the location to read from.
    * @return Byte at specified offset.
    */
  public static byte readByte (byte[] row, int[] offset) {
    // offset[0] is the position of the type byte, and it is not advanced here. Subclasses read the
    // value starting at offset[1] and take offset[2] as its total byte size.
    return row[offset[0]];
  }

  /** Log a conversion error (if FINE logging enabled).
    */
  protected static void logConversionError (MongoDBSession session,
                                            MongoColumn column,
                                            String functionName,
                                            byte nativeType,
                                            String rowId,
                                            String message) {
    AdapterErrors ae = null == session ? null : session.getErrors();
    // The message is built only when FINE is enabled, so conversion errors cost nothing otherwise.
    // A null rowId is shown as "rowid unavailable".
    if (null != ae && ae.logger.isLoggable (Level.FINE)) {
      String stdMessage =
          "Row ObjectID: \""
          + (null == rowId ? "rowid unavailable" : rowId)
          + "\": Error converting native data type \""
          + WireTypes.getTypeName (nativeType)
          + "\"";
      if (column == null) {
        stdMessage += "\" to specified type. ";
      } else {
        stdMessage +=" found in \"" + column.getTable().getName()
                      + "." + column.getFieldName()
                      + "\" to specified type \""
                      + column.getTypeName()
                      + "\": ";
      }
      stdMessage += message;
      ae.logger.logp (Level.FINE, ae.logger.getName(),
                      functionName, stdMessage);
    }
  }

  /** Log a truncation message (if FINE logging enabled).
    * @param functionName Name of calling class and method.
    * @param rowId MongoDB ObjectID in hexadecimal form.
    * @param actual Actual length of the data.
    * @param described Expected length of the data.
    */
  protected static void logTruncation (MongoDBSession session,
                                       MongoColumn column,
                                       String functionName,
                                       String rowId,
                                       long actual,
                                       int described) {
    AdapterErrors ae = session.getErrors();
    // As with conversion errors, nothing is built unless FINE is enabled. When column is null, the
    // table and field name are omitted.
    if (ae.logger.isLoggable (Level.FINE)) {
      String message =
          "Row ObjectID: \""
          + (null == rowId ? "rowid unavailable" : rowId);
      if (column != null) {
        message +=
            "\": Column "
            + column.getTable().getName()
            + "."
            + column.getFieldName();
      }
      message +=
          ": Actual data length: " + actual
          + ": Data truncated to described length: "
          + described;
      ae.logger.logp (Level.FINE, ae.logger.getName(),
                      functionName, message);
    }
  } // end of logTruncation ()

  /** Read a signed integer from the array.
    * @param b Array to read.
    * @param pos Offset to read at.
    * @return Integer at offset.
    */
  protected static final int readInt (byte[] b, int pos ) {
      // Little-endian, low byte first. Only the top byte is left unmasked, so its sign carries
      // into the result while the masks stop the lower bytes from sign-extending. For example, FF
      // FF FF FF gives -1 and 01 00 00 00 gives 1. The bytes at pos through pos+3 must exist.
      return (((int)b[pos+3]) << 24) |
             ((b[pos+2] & 0xFF) << 16) |
             ((b[pos+1] & 0xFF) << 8) |
             (b[pos] & 0xFF);
  }

  /** Read a signed long at the specified location.
    * @param b Array to read.
    * @param pos Offset to read at.
    * @return Long at offset.
    */
  protected static final long readLong (byte[] b, int pos) {
      // This uses the same little-endian layout over eight bytes, pos through pos+7. Only the top
      // byte sets the sign.
      return (((long)b[pos+7]) << 56) |
             ((long)(b[pos+6] & 0xFF) << 48) |
             ((long)(b[pos+5] & 0xFF) << 40) |
             ((long)(b[pos+4] & 0xFF) << 32) |
             ((long)(b[pos+3] & 0xFF) << 24) |
             ((long)(b[pos+2] & 0xFF) << 16) |
             ((long)(b[pos+1] & 0xFF) << 8) |
             (b[pos] & 0xFF);
  }

  /** Read the bits of an IEEE Double as a 64 bit value.
    * @param b Array to read.
    * @param pos Offset to read at.
    * @return BitMap of the Java double at specified location.
    */
  public static final long readLongBits (byte[] b, int pos) {
    // The bytes are the same as readLong; callers pass the result to Double.longBitsToDouble.
    return (((long)b[pos+7]) << 56) |
           ((long)(b[pos+6] & 0xFF) << 48) |
           ((long)(b[pos+5] & 0xFF) << 40) |
           ((long)(b[pos+4] & 0xFF) << 32) |
           ((long)(b[pos+3] & 0xFF) << 24) |
           ((long)(b[pos+2] & 0xFF) << 16) |
           ((long)(b[pos+1] & 0xFF) << 8) |
           (b[pos] & 0xFF);
  }

} // end of abstract class ValueAccessor
