/*
 * Narrows the LongConverter result to Integer, so every type accepted there is accepted here and
 * any failure is already logged there. Only the range check adds an error of its own.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbutil.StringDecoder;

/** Conversion to INTEGER. Values out of range or with a fraction are reported and give null. */
public class IntConverter extends ValueAccessor
{
  public static IntConverter INSTANCE = new IntConverter ();

  @Override
  public Integer getValue (byte[] row,
                           int[] offset,
                           StringDecoder context,
                           MongoDBSession session,
                           MongoColumn column,
                           String rowId) {
    Long value = LongConverter.INSTANCE.getValue (row, offset, context, session, column, rowId);
    if (null == value) {
      return null;
    }
    // For example, 3000000000 is above 2147483647, so it is logged and gives null instead of
    // wrapping to a negative number.
    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
      logConversionError (session, column, "MongoDBAccessorToInt.getValue",
                          readByte (row, offset), rowId, "Value out of range for INTEGER.");
      return null;
    }
    return value.intValue ();
  }
}
