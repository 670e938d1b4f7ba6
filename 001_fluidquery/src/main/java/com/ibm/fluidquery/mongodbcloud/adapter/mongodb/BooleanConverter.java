/*
 * Converts the value whose type byte is at offset[0] and whose data starts at offset[1] into a
 * Boolean. Numeric kinds are false only at zero. Text is trimmed and passed to Boolean.valueOf, so
 * any text other than a case-insensitive "true" gives false. Unreadable text and any other type
 * are logged and give null.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbutil.StringDecoder;
import com.ibm.fluidquery.mongodbutil.UtilException;

/** Conversion to BOOLEAN: numbers are true when not zero, text when it reads "true". */
public class BooleanConverter extends ValueAccessor
{
  public static BooleanConverter INSTANCE = new BooleanConverter ();

  @Override
  public Boolean getValue (byte[] row,
                           int[] offset,
                           StringDecoder context,
                           MongoDBSession session,
                           MongoColumn column,
                           String rowId) {
    byte nativeType = row[offset[0]];
    switch (nativeType) {
    case 8:
      return 0 != row[offset[1]];
    case 16:
      return 0 != readInt (row, offset[1]);
    case 18:
      return 0L != readLong (row, offset[1]);
    case 1:
      // Negative zero compares equal to 0.0 and gives false; NaN gives true.
      return 0.0 != Double.longBitsToDouble (readLongBits (row, offset[1]));
    case 10:
      // A null value gives null with no log entry.
      return null;
    case 2:
      try {
        return Boolean.valueOf (StringConverter.toText (row, nativeType, offset[1], offset[2], context, false).trim ());
      } catch (UtilException e) {
        logConversionError (session, column, "MongoDBAccessorToBoolean.getValue",
                            nativeType, rowId, e.getMessage ());
        return null;
      }
    default:
      logConversionError (session, column, "MongoDBAccessorToBoolean.getValue",
                          nativeType, rowId, UNSUPPORTED_CONVERSION);
      return null;
    }
  }
}
