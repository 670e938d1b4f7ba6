/*
 * Converts the located value to a Double. The 32- and 64-bit integer kinds are widened, a one-byte
 * flag maps to 0.0 or 1.0, and text is trimmed and parsed with Double.parseDouble. Every failure
 * falls through to the single log call at the end, with error set, and returns null.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbutil.StringDecoder;
import com.ibm.fluidquery.mongodbutil.UtilException;

/** Conversion to DOUBLE. */
public class DoubleConverter extends ValueAccessor
{
  public static DoubleConverter INSTANCE = new DoubleConverter ();

  @Override
  public Double getValue (byte[] row,
                          int[] offset,
                          StringDecoder context,
                          MongoDBSession session,
                          MongoColumn column,
                          String rowId) {
    byte nativeType = row[offset[0]];
    String error = UNSUPPORTED_CONVERSION;
    switch (nativeType) {
    case 1:
      return Double.longBitsToDouble (readLongBits (row, offset[1]));
    case 16:
      return (double) readInt (row, offset[1]);
    case 18:
      // Values beyond 2^53 can lose precision: 9007199254740993 becomes 9007199254740992.0.
      return (double) readLong (row, offset[1]);
    case 8:
      return 0 == row[offset[1]] ? 0.0 : 1.0;
    case 10:
      // A null value gives null with no log entry.
      return null;
    case 2:
      try {
        String text = StringConverter.toText (row, nativeType, offset[1], offset[2], context, false);
        // parseDouble also accepts forms such as NaN, Infinity and 1e3.
        return Double.parseDouble (text.trim ());
      } catch (UtilException | NumberFormatException e) {
        error = "Invalid number: " + e.getMessage ();
      }
      break;
    default:
      break;
    }
    logConversionError (session, column, "MongoDBAccessorToDouble.getValue",
                        nativeType, rowId, error);
    return null;
  }
}
