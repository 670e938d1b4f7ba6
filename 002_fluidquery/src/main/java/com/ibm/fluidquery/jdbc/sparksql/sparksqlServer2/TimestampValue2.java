package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksql.MetadataFetcher;
import com.ibm.fluidquery.jdbc.sparksql.PacketReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.ValueCursor;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseTimestampData;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.ObjectValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * TimestampValue - Implements common protocol for decoding/returning TIMESTAMP
 * values from SparkSQL server(s).
 * 
 * Values are returned in the fixed format XXXX-YY-ZZ HH:MI:SS.nnnnnnnnn;
 * missing digits after the seconds separator are padded with zeros.
 */
public class TimestampValue2 extends BaseTimestampData implements ValueCursor {
	private static String revisionTag = "$Revision: #1 $";

	/**
	 * buffer - utility buffer used for character conversions
	 */
	char[] buffer;

	/*
	 * Fetcher supplying the incoming value data
	 */
	MetadataFetcher connection;

	/**
	 * The following variables are used as temps for parsing the date/time out
	 * of the character string. They are populated by parseFields(), and used by
	 * the various getXXX() methods.
	 */
	int year, month, day;
	int hour, minute, second, nanos;

	/**
	 * Root constructor for TimestampValue2 which builds a TimestampValue2
	 * from a connection context and a property set.
	 * 
	 * @param connectionContext
	 * @param _p
	 */
	public TimestampValue2(ConnectionContext connectionContext,
			ColumnInfo _p) {
		super(((SparkSQLImplConnection) connectionContext.connection),
				168,
				30);
		connection = connectionContext.fetcher;
	}

	/**
	 * constructor from SparkSQLImplConnection
	 */
	public TimestampValue2(SparkSQLImplConnection connection, ColumnInfo _p) {
		super(connection, 168,
				30);
		this.connection = connection.fetcher;
	}

	/**
	 * Copy constructor for TimestampValue2.
	 * 
	 * @param other
	 */
	public TimestampValue2(TimestampValue2 other) {
		super(other.owner, other.typeCode,
				30);
		connection = other.connection;
		try {
			copyFrom(other);
		} catch (Exception x) {
			/*
			 * Nothing can be done about a failed copy, so we swallow this
			 * exception.
			 */
			;
		}
	}

	/**
	 * copy() - creates ColumnValue-derived copy of *this*.
	 */
	@Override
	public ColumnValue copy() throws SQLException {
		return new TimestampValue2(this);
	}

	/**
	 * getLength() - returns the size of this value
	 */
	@Override
	public int getLength() {
		return typeCode;
	}

	/**
	 * advance - utility method to advance the ColumnValue object from the next
	 * value in the stream of incoming row data
	 */
	public int advance(int columnTypeAndLength, boolean eov)
			throws SQLException {
		// skip type code
		PacketReader p = connection.reader;

		// Expects marker 12 and type 7, then indicator 0x0B for a present value or 0 for a null;
		// any other value means the stream is out of step.
		if (12 == p.readByte()
				&& 7 == p.readShort()) {
			// get null indicator; remember to skip 2nd length byte
			byte boolTest = p.readByte();
			if (0x0B == boolTest) {
				isNull = false;

				p.skipBytes(2);

				// read the character representation directly into the value
				int len = p.readInt();
				// Checked before reading so a bad length cannot overrun the value buffer; the
				// packet is skipped first so the next read starts at a packet boundary.
				if (len < 0 || len > bytes.length) { // length exceeds value buffer
					((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																				// to
																				// next
																				// packet
																				// start
					throw connection.context.connection.errorFactory
							.create(7001);
				}
				p.readBytes(bytes, 0, len);

				if (0 != p.readByte()) { // if not back at start
					((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																				// to
																				// next
																				// packet
																				// start
					throw connection.context.connection.errorFactory
							.create(7001);
				}
				// Set only after the trailer byte checks out, so a rejected value leaves the
				// previous length in place.
				length = len;
			} else if (0 == boolTest) {
				isNull = true;
			} else {
				// oops; sync error
				((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																			// to
																			// next
																			// packet
																			// start
				throw connection.context.connection.errorFactory
						.create(7001);
			}

			// A zero ends the column and, only when eov is set, a second zero ends the row.
			if (!(0 == p.readByte()
					&& (!eov || 0 == p.readByte()))) { // END of column marker
														// missing
				((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																			// to
																			// next
																			// packet
																			// start
				throw connection.context.connection.errorFactory
						.create(7001);
			}
		} else {
			((SparkSQLProtocolStatement) connection).skipToPacketEnd(); // jump
																		// to
																		// next
																		// packet
																		// start
			throw connection.context.connection.errorFactory
					.create(7001);
		}

		// we are done.
		return 1;
	}

	/**
	 * get the field value as a character string; the column index is ignored.
	 */
	@Override
	public String getString(int columnIndex, ErrorFactory errorFactory) throws SQLException {
		if (isNull)
			return null;

		if (this.buffer == null) {
			/*
			 * We use a fixed width representation of 29 characters for the
			 * timestamp.
			 */

			this.buffer = new char[29];
		}

		/*
		 * copy the received characters
		 */
		int n = Math.min(this.length, 29);
		// Characters past length are padded with '0' up to the fixed width of 29.
		for (int j = 0; j < n; j++) {
			this.buffer[j] = (char) bytes[j];
		}
		/*
		 * pad tail end of field with ascii '0'...
		 */
		for (int j = n; j < 29; j++) {
			this.buffer[j] = '0';
		}
		/*
		 * Forcibly put the period into the char buffer...
		 */
		this.buffer[19] = '.';

		// Index 19 is forced to '.', so a value of length 19 with no fraction reads ".000000000",
		// and one longer than 29 is cut to 29 characters.
		return new String(this.buffer, 0,
				29);
	}

	/**
	 * getObjectValue - get Object variant of timestamp value; the string is
	 * trimmed when the column index is -9999.
	 */
	@Override
	public ObjectValue getObjectValue(int columnIndex, ErrorFactory errorFactory)
			throws SQLException {
		if (isNull)
			return null;
		// The column index is ignored by getString; -9999 selects a plain, trimmed object instead
		// of one created with the owner.
		String s = getString(30, errorFactory);
		return (columnIndex != -9999) ? ObjectValue
				.create(s, this.owner) : ObjectValue.createPlain(s.trim());
	}

	/**
	 * parseFields - inline method to extract date/time fields from external
	 * representation into integer values.
	 */
	final void parseFields() {
		// Assumes fixed positions: year in bytes 0-3, then two-digit fields at 5, 8, 11, 14 and
		// 17; subtracting 48 turns an ASCII digit into its value. No length or digit check is made
		// here.
		int n = length;

		// Parse fields...
		year = 1000 * (this.bytes[0] - 48) + 100
				* (this.bytes[1] - 48) + 10
				* (this.bytes[2] - 48)
				+ (this.bytes[3] - 48);

		month = 10 * (this.bytes[5] - 48) + (this.bytes[6] - 48);
		day = 10 * (this.bytes[8] - 48) + (this.bytes[9] - 48);

		hour = 10 * (this.bytes[11] - 48) + (this.bytes[12] - 48);
		minute = 10 * (this.bytes[14] - 48) + (this.bytes[15] - 48);
		second = 10 * (this.bytes[17] - 48) + (this.bytes[18] - 48);

		nanos = 0;
		int ix = 19; // index of the '.'
		// A length of 19 or less means there is no fraction, and nanos stays 0.
		if (ix < n) { // if we have NANOS...
			int value = 0; // assembly variable for nanos
			// Example: length 22 gives endnanos 2; digits "12" give 12, and seven padding steps
			// make 120000000 nanoseconds.
			int endnanos = n - (1 + ix); // length of nanos (digit string)
			++ix;
			for (int j = 1; j <= endnanos; j++) {
				value = (10 * value) + this.bytes[ix++] - 48;
			}
			nanos = value;

			for (int j = 9; j > endnanos; j--) {
				// Pad right with zeros to get nine digits of nanos
				value = (10 * value);
			}
			nanos = value;
		}
	}

	/**
	 * getTimestamp(cal) - get a Timestamp in the given Calendar object;
	 */
	@Override
	public Timestamp getTimestamp(Calendar gmtcal, ErrorFactory errorFactory)
			throws SQLException {
		if (isNull)
			return null;
		parseFields();

		// the date/time fields are interpreted in the given calendar
		gmtcal.clear();
		// Clearing first resets milliseconds and fields left from earlier use, so the fraction
		// comes only from setNanos below. Calendar months are zero-based.
		gmtcal.set(year, month - 1, day, hour, minute, second);

		Timestamp rc = new Timestamp(gmtcal.getTimeInMillis());
		rc.setNanos(nanos);

		return rc;
	}

	@Override
	public Date getDate(int columnIndex, ErrorFactory errorFactory)
			throws SQLException {
		if (isNull)
			return null;
		parseFields();
		// java.sql.Date's deprecated constructor takes years since 1900 and a zero-based month,
		// and uses the default time zone, not a calendar.
		return new Date(year - 1900, month - 1, day);
	}

	@Override
	public Date getDate(int columnIndex,
			Calendar gmtcal, ErrorFactory errorFactory) throws SQLException {
		if (isNull)
			return null;
		parseFields();
		gmtcal.clear();
		gmtcal.set(year, month - 1, day, hour, minute, second);
		return new Date(gmtcal.getTimeInMillis());
	}

	@Override
	public Time getTime(int columnIndex, ErrorFactory errorFactory)
			throws SQLException {
		if (isNull)
			return null;
		// get time portion only...
		parseFields();

		// Built in the default time zone; fractional seconds are dropped.
		return new Time(hour, minute, second);
	}

	@Override
	public Time getTime(int columnIndex, Calendar gmtcal,
			ErrorFactory errorFactory) throws SQLException {
		if (isNull)
			return null;
		parseFields();
		gmtcal.clear();
		// Pinned to the epoch day so the result carries only the time of day in gmtcal's zone.
		gmtcal.set(1970, 0, 01, hour, minute, second);
		return new Time(gmtcal.getTimeInMillis());
	}
}
