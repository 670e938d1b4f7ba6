/*
 * Holds a column's engine type code and converts held values into that type. convert dispatches on
 * the code and routes numeric and boolean sources through toDecimal. Any value or type it cannot
 * handle is reported as a SqlException with code 9553 and the name SqlTypes gives the target.
 * Engine codes differ from JDBC only for BIGINT and the two binary codes. A type built from a JDBC
 * code must therefore take it through indexOf, or convert treats it as unknown.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.Table;
import com.ibm.fluidquery.mongodbcloud.sql.ValueConverter;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A column type of the engine. The type code is the engine's: the JDBC code, except BIGINT (25),
 * BINARY (60) and VARBINARY (61). Values are held as String, Integer, Long, Double, BigDecimal,
 * Boolean, BinaryValue and TimestampValue.
 */
public abstract class ColumnType implements ValueType {

    public static final int SQL_BIGINT = 25;
    public static final int SQL_BINARY = 60;
    public static final int SQL_VARBINARY = 61;

    public static final ColumnType DOUBLE = new NumericTypeInfo(Types.DOUBLE, 15L, 0, 0);
    public static final ColumnType NUMERIC = new NumericTypeInfo(Types.NUMERIC, 128L, 32, 0);
    public static final ColumnType STRING = new ScalarTypeInfo(TypeCategory.create(), Types.VARCHAR, 16 * 1024 * 1024, 0);

    public final int typeCode;

    protected ColumnType(int typeCode) {
        this.typeCode = typeCode;
    }

    @Override
    public int getTypeCode() {
        return typeCode;
    }

    public boolean isDecimal() {
        return typeCode == Types.DECIMAL || typeCode == Types.NUMERIC;
    }

    /** The engine type code for a JDBC type code. */
    public static int indexOf(int jdbcType) {
        // Example: Types.BIGINT (-5) gives 25, while INTEGER (4) is returned unchanged.
        switch (jdbcType) {
        case Types.BIGINT:
            return SQL_BIGINT;
        case Types.BINARY:
            return SQL_BINARY;
        case Types.VARBINARY:
            return SQL_VARBINARY;
        default:
            return jdbcType;
        }
    }

    /** Converts a value held in the type from into a value of this type. */
    public Object convert(Table session, Object value, ColumnType from) throws SqlException {
        if (value == null) {
            return null;
        }
        try {
            // Codes with no case here, such as DATE, SMALLINT or the JDBC BIGINT code -5, break
            // out to the 9553 error.
            switch (typeCode) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                if (value instanceof BinaryValue) {
                    // The String constructor replaces malformed UTF-8 with U+FFFD instead of
                    // failing.
                    return new String(((BinaryValue) value).getBytes(), "UTF-8");
                }
                // Whole finite doubles print in full: 3.0 gives 3, and 1e20 gives
                // 100000000000000000000 rather than 1.0E20. NaN and fractions fall through to
                // toString.
                if (value instanceof Double && ((Double) value).doubleValue() == Math.rint((Double) value)
                        && !Double.isInfinite((Double) value)) {
                    return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return value.toString();
            case Types.INTEGER:
                // intValueExact rejects fractions and out-of-range values, so 2.5 or 3000000000
                // fails with 9553 rather than being truncated.
                return Integer.valueOf(toDecimal(value).intValueExact());
            case SQL_BIGINT:
                return Long.valueOf(toDecimal(value).longValueExact());
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                // Non-Double sources go through BigDecimal, so the text 0.1 gives the nearest
                // double.
                return Double.valueOf(value instanceof Double ? (Double) value : toDecimal(value).doubleValue());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return toDecimal(value);
            case Types.BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof String) {
                    // Text is matched after trimming and ignoring case; any other text, even 1 or
                    // yes, breaks out to 9553.
                    String text = ((String) value).trim();
                    if (text.equalsIgnoreCase("true")) {
                        return Boolean.TRUE;
                    }
                    if (text.equalsIgnoreCase("false")) {
                        return Boolean.FALSE;
                    }
                    break;
                }
                // Numbers count as true when non-zero: 0.0 is false and -2 is true.
                return Boolean.valueOf(toDecimal(value).signum() != 0);
            case SQL_BINARY:
            case SQL_VARBINARY:
            case Types.LONGVARBINARY:
                if (value instanceof BinaryValue) {
                    return value;
                }
                if (value instanceof String) {
                    return new BlobValue(((String) value).getBytes("UTF-8"), false);
                }
                break;
            case Types.TIMESTAMP:
                if (value instanceof TimestampValue) {
                    return value;
                }
                if (value instanceof String) {
                    return ValueConverter.parseTimestamp((String) value);
                }
                break;
            default:
                break;
            }
        } catch (ArithmeticException | NumberFormatException | java.io.UnsupportedEncodingException e) {
            throw ErrorCodes.wrap(e, 9553, SqlTypes.typeName(typeCode));
        }
        throw ErrorCodes.create(9553, SqlTypes.typeName(typeCode));
    }

    /**
     * Doubles use their shortest decimal text, so 0.1 stays 0.1 rather than its binary expansion.
     * Other Numbers go through longValue, and Booleans become 1 or 0. Anything else is parsed from
     * trimmed text, which throws NumberFormatException when it is not a number.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double) {
            return BigDecimal.valueOf((Double) value);
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
