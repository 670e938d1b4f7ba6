/*
 * Converts one BSON element in a raw document buffer into a TimestampValue. getValue reads the
 * element's type byte at columnLoc[0] and hands the buffer to a converter for that type. Each
 * converter reads the value starting at location[1]; the string and binary paths also use
 * location[2] as the element's size. Integer, date, double and binary values are taken as
 * milliseconds and turned into seconds and nanoseconds by fromMillis. Strings are parsed as
 * timestamp text. BSON null and any value that cannot be converted yield null, and a failed
 * conversion is also logged on the session.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.ValueConverter;
import com.ibm.fluidquery.mongodbcloud.sql.types.TimestampValue;
import com.ibm.fluidquery.mongodbutil.StringDecoder;
import com.ibm.fluidquery.mongodbutil.UtilException;

public class TimestampAccessor extends ValueAccessor {

	public static TimestampAccessor INSTANCE = new TimestampAccessor();

	public static final int NANOS_PER_MILLI = 1000000;

	@Override
	public TimestampValue getValue(byte tableData[],
			int columnLoc[],
			StringDecoder converter,
			MongoDBSession session,
			MongoColumn column,
			String path) {
		// The codes follow the BSON spec: 16 int32, 9 UTC datetime, 18 int64, 1 double, 5 binary,
		// 2 string, 10 null.
		byte actualType = tableData[columnLoc[0]];

		// BSON element type codes
		switch (actualType) {
		case 16:
			return int32ToTimestamp(tableData, columnLoc);
		case 9:
			return dateToTimestamp(tableData, columnLoc);
		case 18:
			return int64ToTimestamp(tableData, columnLoc, session, column, path);
		case 1:
			return doubleToTimestamp(tableData, columnLoc, session, column, path);
		case 5:
			return binDataToTimestamp(tableData, columnLoc, session, column, path);
		case 2:
			return stringToTimestamp(tableData, columnLoc, converter, session, column, path);
		case 10:
			return null;
		default:
			logConversionError(session, column,
					"MongoDBAccessorToTimestamp.getValue", actualType, path, "Unsupported conversion.");
		}
		return null;
	}

	public static final TimestampValue stringToTimestamp(byte[] tableData, int[] location, StringDecoder converter, MongoDBSession session,
			MongoColumn column, String path) {
		try {
			// Skips the 4-byte length prefix of a BSON string; the 5 subtracted from the size
			// covers that prefix and the trailing NUL byte.
			return ValueConverter.parseTimestamp(converter.decode(tableData, location[1] + 4, location[2] - 5));
		} catch (UtilException e) {
			logConversionError(session, column,
					"MongoDBAccessorToTimestamp.nativeStringToTimestamp", (byte) 2, path,
					"Error converting string to timestamp: " + e.getMessage());
		} catch (SqlException e) {
			logConversionError(session, column,
					"MongoDBAccessorToTimestamp.nativeStringToTimestamp", (byte) 2, path,
					"Error converting string to timestamp: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			logConversionError(session, column,
					"MongoDBAccessorToTimestamp.nativeStringToTimestamp", (byte) 2, path,
					"Error converting string to timestamp: " + e.getMessage());
		}
		return null;
	}

	public static final TimestampValue doubleToTimestamp(byte tableData[], int location[],
			MongoDBSession session, MongoColumn column, String path) {
		double value = Double.longBitsToDouble(readLongBits(tableData, location[1]));

		// A double outside the long range cannot become milliseconds, so it is logged and
		// rejected.
		if ((value > (double)Long.MAX_VALUE) || (value < (double)Long.MIN_VALUE)) {
			logConversionError(session,
					column,
					"MongoDBAccessorToTimestamp.nativeDoubleToTimestamp",
					readByte(tableData, location), path, "Value out of range for conversion to Timestamp.");
			return null;
		}

		long tmpValue = (long)value;

		// Only whole values pass. 1500.5 casts to 1500, and 1500.0 != 1500.5, so it is rejected.
		// NaN also lands here, because it casts to 0 and never compares equal.
		if ((double)tmpValue != value) {
			logConversionError(session, column,
					"MongoDBAccessorToTimestamp.nativeDoubleToTimestamp", readByte(tableData, location),
					path, "Fractional truncation.");
			return null;
		}

		return fromMillis(tmpValue);
	}

	public static final TimestampValue binDataToTimestamp(byte tableData[], int location[],
			MongoDBSession session, MongoColumn column, String path) {
		// BSON binary is laid out as a 4-byte length, a subtype byte, and then the data, so the
		// data starts at offset +5 and is 5 bytes shorter than the element.
		int subtype = tableData[(location[1] + 4)];

		switch (subtype) {
		case 0:
			// Only generic subtype 0 holding exactly 4 or 8 bytes is read as milliseconds. Any
			// other length is logged and gives null.
			int length = location[2] - 5;

			if (4 == length)
				return fromMillis(readInt(tableData, location[1] + 5));
			if (8 == length)
				return fromMillis(readLong(tableData, location[1] + 5));

			logConversionError(session, column,
					"MongoDBAccessorToTimestamp.nativeBinDataToTimestamp", readByte(tableData, location),
					path, "Unexpected length for conversion"
					);
			break;
		default:
			logConversionError(session, column,
					"MongoDBAccessorToString.nativeBinDataToString", readByte(tableData, location),
					path, "Unhandled native binary type: " + subtype);
			break;
		}

		return null;
	}

	public static final TimestampValue int32ToTimestamp(byte[] tableData, int[] location) {
		// The int32 is widened to long milliseconds.
		return fromMillis(readInt(tableData, location[1]));
	}

	public static final TimestampValue int64ToTimestamp(byte[] tableData, int[] location,
			MongoDBSession session, MongoColumn column, String path) {
		// An int64 has the same 8-byte layout as a BSON datetime, so it is read as milliseconds
		// too.
		return dateToTimestamp(tableData, location);
	}

	public static final TimestampValue dateToTimestamp(byte[] tableData, int[] location) {
		return fromMillis(readLong(tableData, location[1]));
	}

	public static final TimestampValue fromMillis(long timestamp) {
		// Java division and % truncate toward zero, so negative inputs need the adjustment below.
		// For -1500, seconds is -1 and nanos is -500000000. The fix then makes seconds -2 and
		// nanos 500000000, which is still -1.5 s.
		long seconds = timestamp / 1000;
		// The remainder lies between -999 and 999, so multiplying by 1000000 stays within int
		// range.
		int nanos = (int)((timestamp % 1000) * NANOS_PER_MILLI);

		if (nanos < 0) {
			nanos = 1000000000 + nanos;
			seconds -= 1;
		}

		return new TimestampValue(seconds, nanos);
	}
}
