/*
 * Base of the WHERE condition tree: each node names its kind by an operator constant and hands
 * itself to a ConditionVisitor through accept. Operand nodes and the nodes that pass them through
 * can report the column they compare. convert turns a literal into the Java value of a JDBC type
 * and maps any parse or range failure to an SforceException with SQL state 22018.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A node of a WHERE condition that the engine hands an adapter. The operator tells the kind of node.
 */
public abstract class QueryCondition {

    /**
     * Operand kinds are below 10, logical operators run from 10 to 15, the wrapper and comparisons
     * from 20 to 27, and bound parameters are 30.
     */
    public static final int COLUMN = 1;
    public static final int REFERENCE = 2;
    public static final int AND = 10;
    public static final int OR = 11;
    public static final int NOT = 12;
    public static final int IN = 13;
    public static final int IS_NULL = 14;
    public static final int IS_NOT_NULL = 15;
    public static final int WRAPPER = 20;
    public static final int EQUAL = 21;
    public static final int GREATER_OR_EQUAL = 22;
    public static final int GREATER = 23;
    public static final int LESS = 24;
    public static final int LESS_OR_EQUAL = 25;
    public static final int NOT_EQUAL = 26;
    public static final int LIKE = 27;
    public static final int PARAMETER = 30;

    public abstract int getOperator();

    public abstract void accept(ConditionVisitor visitor) throws SforceException;

    /** The column the node compares, or null for a node that compares none. */
    public ColumnCondition getColumnNode() {
        return null;
    }

    /** A value as the given JDBC type; a value that type cannot hold is an error. */
    public static Object convert(Object value, int dataType) throws SforceException {
        // Null stays null for every type, so a null comparand never fails conversion.
        if (value == null)
            return null;
        try {
            switch (dataType) {
            case Types.BOOLEAN:
            case Types.BIT:
                if (value instanceof Boolean)
                    return value;
                // Any non-zero number is true, so 2 and 0.5 both give TRUE.
                if (value instanceof Number)
                    return Boolean.valueOf(((Number) value).doubleValue() != 0);
                String b = value.toString().trim();
                if (b.equalsIgnoreCase("true") || b.equals("1"))
                    return Boolean.TRUE;
                if (b.equalsIgnoreCase("false") || b.equals("0"))
                    return Boolean.FALSE;
                // Text such as yes falls through to here and, being an IllegalArgumentException,
                // becomes the SforceException below.
                throw new IllegalArgumentException(b);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // intValueExact rejects a fraction or a value outside int: 12.0 gives 12, while
                // 12.5 or 3000000000 fail. SMALLINT and TINYINT are held to the int range only.
                return Integer.valueOf(decimal(value).intValueExact());
            case Types.BIGINT:
                return Long.valueOf(decimal(value).longValueExact());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return decimal(value);
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Double.valueOf(value instanceof Number ? ((Number) value).doubleValue()
                        : Double.parseDouble(value.toString().trim()));
            case Types.DATE:
                if (value instanceof java.util.Date)
                    return new Date(((java.util.Date) value).getTime());
                return Date.valueOf(value.toString().trim());
            case Types.TIME:
                if (value instanceof java.util.Date)
                    return new Time(((java.util.Date) value).getTime());
                return Time.valueOf(value.toString().trim());
            case Types.TIMESTAMP:
                if (value instanceof Timestamp)
                    return value;
                if (value instanceof java.util.Date)
                    return new Timestamp(((java.util.Date) value).getTime());
                String t = value.toString().trim();
                // Ten characters means a date alone: it becomes a timestamp at midnight, since
                // Timestamp.valueOf needs a time part.
                return t.length() == 10 ? new Timestamp(Date.valueOf(t).getTime()) : Timestamp.valueOf(t);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return value.toString();
            default:
                // Other types pass through unchanged.
                return value;
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new SforceException("Invalid value for the column type: " + value, "22018", 10025);
        }
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        // BigDecimal.valueOf goes through the double's shortest text, so 0.1 stays 0.1 instead of
        // its full binary expansion.
        if (value instanceof Double || value instanceof Float)
            return BigDecimal.valueOf(((Number) value).doubleValue());
        return new BigDecimal(value.toString().trim());
    }
}
