package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.sql.map.ValueMapper;
import com.ibm.fluidquery.mongodbutil.StringDecoder;

import java.math.BigDecimal;

/** Conversion to Decimal.
  */
public class DecimalAccessor extends ValueAccessor
{
  public static DecimalAccessor INSTANCE = new DecimalAccessor ();

  /** Generic getter.
    */
  @Override
  public BigDecimal getValue (byte[] row,
                              int[] offset,
                              StringDecoder context,
                              MongoDBSession session,
                              MongoColumn column,
                              String rowId) {
    // The BSON type byte selects the conversion. Type 10 (null) returns null without logging. Any
    // type not listed logs at FINE and also returns null.
    byte nativeType = row[offset[0]];
    BigDecimal data = null;
    switch (nativeType) {
    case 1: // double
      data = doubleToDecimal (row, offset);
      break;
    case 10:
      break;
    case 16: // 32 bit integer
      data = int32ToDecimal (row, offset);
      break;
    case 18: // 64 bit integer
      data = int64ToDecimal (row, offset);
      break;
    default:
      logConversionError (session, column,
                          "MongoDBAccessorToString.getValue",
                          nativeType, rowId,
                          UNSUPPORTED_CONVERSION);
      break;
    }
    return data;
  } // end of getValue ()

  /** Convert a MongoDB Int32 to Decimal.
    */
  public static final BigDecimal int32ToDecimal (byte[] row, int[] offset) {
    // readInt reads at offset[1], which is the value start, not at offset[0], the type byte.
    return ValueMapper.normalize (new BigDecimal
                                       (readInt (row, offset[1])));
  }

  /** Convert a MongoDB Int64 to Decimal.
    */
  public static final BigDecimal int64ToDecimal (byte[] row, int[] offset) {
      return ValueMapper.normalize (new BigDecimal
                                        (readLong (row, offset[1])));
  }

  /** Convert a MongoDB double to Decimal.
    */
  public static final BigDecimal doubleToDecimal (byte[] row, int[] offset) {
    // BigDecimal.valueOf(double) uses the double's shortest decimal string, so 0.1 arrives as
    // 0.1 before normalize. A NaN or infinite value has no decimal form and returns null.
    double d = Double.longBitsToDouble (readLongBits (row, offset[1]));
    if (Double.isNaN (d) || Double.isInfinite (d))
      return null;
    return ValueMapper.normalize (BigDecimal.valueOf (d));
  }

} // end of class DecimalAccessor
