/*
 * Converts the located value to a Long. 32-bit integers widen, the kinds read as 64-bit longs are
 * returned directly, and a one-byte flag gives 0 or 1. Doubles pass only when they are whole and
 * in range, and text is trimmed and parsed. Every other case reaches a single log call with error
 * set and returns null.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbutil.StringDecoder;
import com.ibm.fluidquery.mongodbutil.UtilException;

/** Conversion to BIGINT. */
public class LongConverter extends ValueAccessor
{
  public static LongConverter INSTANCE = new LongConverter ();

  @Override
  public Long getValue (byte[] row,
                        int[] offset,
                        StringDecoder context,
                        MongoDBSession session,
                        MongoColumn column,
                        String rowId) {
    byte nativeType = row[offset[0]];
    String error = UNSUPPORTED_CONVERSION;
    switch (nativeType) {
    case 16:
      return (long) readInt (row, offset[1]);
    case 9:
    case 17:
    case 18:
      return readLong (row, offset[1]);
    case 8:
      return 0 == row[offset[1]] ? 0L : 1L;
    case 10:
      return null;
    case 1: {
      double d = Double.longBitsToDouble (readLongBits (row, offset[1]));
      // Comparing with rint rejects fractions such as 2.5, and also NaN because NaN never equals
      // itself; infinities fail the range test. The bounds are compared as doubles, so 2^63 passes
      // and the cast clamps it to Long.MAX_VALUE.
      if (d == Math.rint (d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
        return (long) d;
      }
      error = "Value out of range or fractional.";
      break;
    }
    case 2:
      try {
        String text = StringConverter.toText (row, nativeType, offset[1], offset[2], context, false);
        // parseLong allows a leading sign but no decimal point, so " 42 " gives 42 while "4.0" is
        // logged as an invalid number.
        return Long.parseLong (text.trim ());
      } catch (UtilException | NumberFormatException e) {
        error = "Invalid number: " + e.getMessage ();
      }
      break;
    default:
      break;
    }
    logConversionError (session, column, "MongoDBAccessorToLong.getValue",
                        nativeType, rowId, error);
    return null;
  }
}
