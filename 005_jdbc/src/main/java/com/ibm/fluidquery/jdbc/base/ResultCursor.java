/*
 * Gives a driver's result rows to JDBC getters, numbering columns from 1. Every typed getter here
 * reads the raw value through getObject and converts it: numbers go through BigDecimal, dates
 * through Timestamp, and text is parsed when it is not already of the asked type. A subclass only
 * has to supply the column count, the column descriptions, next and getObject; it overrides a
 * getter when it has a cheaper typed path. A caller moves with next before reading, and close
 * releases what the rows came from.
 */
package com.ibm.fluidquery.jdbc.base;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The rows a part hands to BaseResultSet. Columns are numbered from 1. A part whose values are plain
 * Java objects implements getObject and keeps the conversions here; a part with typed value classes
 * overrides the typed getters with them.
 */
public abstract class ResultCursor {

    public abstract int getColumnCount();

    public abstract BaseColumnInfo getColumnInfo(int column);

    /** Moves to the next row; false after the last. */
    public abstract boolean next() throws SQLException;

    public abstract Object getObject(int column) throws SQLException;

    /** Whether the value of the column in the current row is SQL NULL. */
    public boolean isNull(int column) throws SQLException {
        // A subclass that stores typed values may override this, so that testing for NULL does not
        // build the object.
        return getObject(column) == null;
    }

    public void close() throws SQLException {
    }

    public String getString(int column) throws SQLException {
        Object value = getObject(column);
        // Byte arrays are shown as lowercase hex with two digits per byte, so {0x0a, 0xff} gives
        // "0aff". Every other non-null value gives its toString.
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(int column) throws SQLException {
        Object value = getObject(column);
        // NULL reads as false, in the same way that the numeric getters below read NULL as 0.
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any nonzero number is true, 0.5 included. Other values are true only for the trimmed
        // text "true" in any case or "1", so "yes" or "on" read as false.
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    public long getLong(int column) throws SQLException {
        Object value = getObject(column);
        // The value goes through BigDecimal, so the text "12.9" and the Double 12.9 both give 12,
        // because longValue drops the fraction. Text that is no number throws an SQLException with
        // state 22018.
        return value == null ? 0 : toBigDecimal(value).longValue();
    }

    public int getInt(int column) throws SQLException {
        return (int) getLong(column);
    }

    public short getShort(int column) throws SQLException {
        return (short) getLong(column);
    }

    public byte getByte(int column) throws SQLException {
        return (byte) getLong(column);
    }

    public double getDouble(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) {
            return 0;
        }
        // Numbers convert directly, which keeps a Double exact. Only text and booleans are parsed
        // through toBigDecimal.
        return value instanceof Number ? ((Number) value).doubleValue() : toBigDecimal(value).doubleValue();
    }

    public float getFloat(int column) throws SQLException {
        return (float) getDouble(column);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        Object value = getObject(column);
        return value == null ? null : toBigDecimal(value);
    }

    public byte[] getBytes(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        // A value that is not a byte array gives the UTF-8 bytes of its text.
        return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public Date getDate(int column, Calendar calendar) throws SQLException {
        // Date and Time are both built from the timestamp's milliseconds, so the time of day or
        // the date part stays in them.
        Timestamp timestamp = getTimestamp(column, calendar);
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public Time getTime(int column, Calendar calendar) throws SQLException {
        Timestamp timestamp = getTimestamp(column, calendar);
        return timestamp == null ? null : new Time(timestamp.getTime());
    }

    public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException {
        Object value = getObject(column);
        // Timestamp is a subclass of java.util.Date, so it is checked first and returned as the
        // same object, which keeps its nanoseconds.
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        String text = value.toString().trim();
        try {
            return parseTimestamp(text);
        } catch (IllegalArgumentException e) {
            // A parse failure becomes an SQLException with SQLSTATE 22018, as the numeric
            // conversion also does.
            throw new SQLException("Cannot convert '" + text + "' to a timestamp", "22018");
        }
    }

    /** A date (yyyy-mm-dd) or timestamp text; IllegalArgumentException when it is neither. */
    public static Timestamp parseTimestamp(String text) {
        // Text of ten characters or fewer is read as a yyyy-mm-dd date at local midnight. Longer
        // text must be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss[.fraction]. Both throw
        // IllegalArgumentException on any other form. SqlExpr uses this method too, for its date
        // comparisons.
        return text.length() <= 10 ? new Timestamp(Date.valueOf(text).getTime()) : Timestamp.valueOf(text);
    }

    /**
     * BigDecimal values are passed through and Boolean maps to 1 or 0. Everything else is parsed
     * from its trimmed toString, so a Double is read through its decimal text.
     */
    private static BigDecimal toBigDecimal(Object value) throws SQLException {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Cannot convert '" + value + "' to a number", "22018");
        }
    }
}
