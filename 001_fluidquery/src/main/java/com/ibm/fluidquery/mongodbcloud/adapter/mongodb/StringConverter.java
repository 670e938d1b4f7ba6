/*
 * Turns one BSON value into text. getValue reads the type byte at offset[0], renders the value
 * through toText, logs any type it cannot render, and cuts the text to the column's described
 * length when the session's flag is set. toText handles scalars directly and passes embedded
 * documents and arrays to json. json walks their elements with its own DocumentReader and calls
 * toText again in quoted mode, so nested values come out as JSON literals.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.DocumentReader;
import com.ibm.fluidquery.mongodbutil.HexCodec;
import com.ibm.fluidquery.mongodbutil.StringDecoder;
import com.ibm.fluidquery.mongodbutil.UtilException;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

/** Conversion to text. Embedded documents and arrays are written as JSON text. */
public class StringConverter extends ValueAccessor
{
  public static StringConverter INSTANCE = new StringConverter ();

  @Override
  public String getValue (byte[] row,
                          int[] offset,
                          StringDecoder context,
                          MongoDBSession session,
                          MongoColumn column,
                          String rowId) {
    byte nativeType = row[offset[0]];
    String data;
    try {
      data = toText (row, nativeType, offset[1], offset[2], context, false);
    } catch (UtilException e) {
      logConversionError (session, column, "MongoDBAccessorToString.getValue",
                          nativeType, rowId, e.getMessage());
      return null;
    }
    // A null value produces null text without a log entry; any other null means toText has no case
    // for that type.
    if (null == data && 10 != nativeType) {
      logConversionError (session, column, "MongoDBAccessorToString.getValue",
                          nativeType, rowId, UNSUPPORTED_CONVERSION);
    }
    // Truncate to the described length if the session asks for it.
    if (null != data && null != session && null != column && session.hasFlag()) {
      int describedLength = column.getDescribedLength();
      // Length is counted in Java chars: with a described length of 5, "abcdefg" is logged and
      // becomes "abcde".
      if (data.length() > describedLength) {
        logTruncation (session, column, "MongoDBAccessorToString.getValue",
                       rowId, data.length(), describedLength);
        data = data.substring (0, describedLength);
      }
    }
    return data;
  }

  /** Text of the value of the given type at pos; quoted marks a value inside JSON text. */
  static String toText (byte[] row, byte type, int pos, int length,
                        StringDecoder context, boolean quoted) throws UtilException {
    switch (type) {
    case 1:
      return Double.toString (Double.longBitsToDouble (readLongBits (row, pos)));
    case 2:
    case 13:
    case 14: {
      // Skips a 4-byte prefix and leaves out one trailing byte: a value of length 7 decodes the 2
      // bytes starting at pos+4. Without a decoder the bytes are read as UTF-8.
      String s = null == context
          ? new String (row, pos + 4, length - 5, StandardCharsets.UTF_8)
          : context.decode (row, pos + 4, length - 5);
      return quoted ? quote (s) : s;
    }
    case 3:
    case 4:
      return json (row, type, pos, length, context);
    case 5: {
      // Skips 5 bytes at pos and hex-encodes the rest; a length of 9 gives 4 bytes, which is 8 hex
      // digits.
      String s = HexCodec.encode (copy (row, pos + 5, length - 5), length - 5);
      return quoted ? quote (s) : s;
    }
    case 7: {
      // Always takes 12 bytes at pos and lowercases the hex, giving 24 digits.
      String s = HexCodec.encode (copy (row, pos, 12), 12).toLowerCase ();
      return quoted ? quote (s) : s;
    }
    case 8:
      return 0 == row[pos] ? "false" : "true";
    case 9: {
      // Reads milliseconds since the epoch and prints them in ISO-8601 UTC form; 0 gives
      // 1970-01-01T00:00:00Z.
      String s = Instant.ofEpochMilli (readLong (row, pos)).toString ();
      return quoted ? quote (s) : s;
    }
    case 10:
      // Inside JSON text a null must be the literal null; at the top level it is Java null.
      return quoted ? "null" : null;
    case 16:
      return Integer.toString (readInt (row, pos));
    case 17:
    case 18:
      return Long.toString (readLong (row, pos));
    // Unknown types give null, which getValue logs and json writes as null.
    default:
      return null;
    }
  }

  /**
   * Builds JSON text: brackets for type 4, and braces for type 3, which is the only one that also
   * writes each element's name.
   */
  private static String json (byte[] row, byte type, int pos, int length,
                              StringDecoder context) throws UtilException {
    StringBuilder sb = new StringBuilder ();
    sb.append (4 == type ? '[' : '{');
    DocumentReader elements = new DocumentReader ();
    // The reader is given this value's own position and length inside row, so it walks only the
    // nested elements.
    elements.setDocument (row, pos, length);
    int[] field = new int[3];
    while (elements.advance (field)) {
      // Anything beyond the opening bracket means an element was already written, so the length
      // check replaces a first-element flag.
      if (1 < sb.length ()) {
        sb.append (',');
      }
      if (3 == type) {
        // The name lies between the type byte and its NUL.
        String name = new String (row, field[0] + 1, field[1] - field[0] - 2, StandardCharsets.UTF_8);
        sb.append (quote (name)).append (':');
      }
      // Recursing with quoted set renders strings in quotes and null as the literal null, so a
      // document with a = "x" and b = null becomes {"a":"x","b":null}.
      String value = toText (row, row[field[0]], field[1], field[2], context, true);
      sb.append (null == value ? "null" : value);
    }
    return sb.append (4 == type ? ']' : '}').toString ();
  }

  private static String quote (String s) {
    // Backslashes are escaped before double quotes so that the backslash added for a quote is not
    // doubled again: a"b becomes "a\"b". Other characters, including control characters, are kept
    // as they are.
    return '"' + s.replace ("\\", "\\\\").replace ("\"", "\\\"") + '"';
  }

  /**
   * Copies length bytes starting at pos into a new array for hex encoding.
   */
  private static byte[] copy (byte[] row, int pos, int length) {
    byte[] bytes = new byte[length];
    System.arraycopy (row, pos, bytes, 0, length);
    return bytes;
  }
}
