/*
 * Sorts the Java object that carries a SQL value into one of ten small integer kinds, which
 * TypeCodes then maps to SQL type codes. typeOf tests the classes in a fixed order and folds
 * narrower types into wider kinds, so a kind tells how a value is held rather than its exact
 * class.
 */
package com.ibm.fluidquery.jdbc.mongodbbase;

import com.ibm.fluidquery.mongodbcloud.sql.types.BinaryValue;
import com.ibm.fluidquery.mongodbcloud.sql.types.TimestampValue;

import java.math.BigDecimal;

/**
 * Kinds of the Java objects that carry SQL values.
 */
public final class ObjectTypes {
	public static final int NULL = 0;
	public static final int STRING = 1;
	public static final int INTEGER = 2;
	public static final int LONG = 3;
	public static final int DOUBLE = 4;
	public static final int DECIMAL = 5;
	public static final int BOOLEAN = 6;
	public static final int BINARY = 7;
	public static final int TIMESTAMP = 8;
	public static final int OTHER = 9;

	private ObjectTypes() {
	}

	/**
	 * Short and Byte count as INTEGER, and Float counts as DOUBLE. Anything not listed, such as a
	 * Character or a BigInteger, falls through to OTHER.
	 */
	public static int typeOf(Object value) {
		if (null == value) {
			return NULL;
		} else if (value instanceof String) {
			return STRING;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return INTEGER;
		} else if (value instanceof Long) {
			return LONG;
		} else if (value instanceof Double || value instanceof Float) {
			return DOUBLE;
		} else if (value instanceof BigDecimal) {
			return DECIMAL;
		} else if (value instanceof Boolean) {
			return BOOLEAN;
		} else if (value instanceof BinaryValue) {
			return BINARY;
		} else if (value instanceof TimestampValue) {
			return TIMESTAMP;
		}
		return OTHER;
	}
}
