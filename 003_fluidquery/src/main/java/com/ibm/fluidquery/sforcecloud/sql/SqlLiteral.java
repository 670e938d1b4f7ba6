/*
 * Holds one parsed literal as a kind code, its text and, for constants, a constant code.
 * LiteralParser creates it, and getValue converts it to the Java object a JDBC type expects at the
 * moment it is used. Every conversion failure from the JDK parsers maps to the single code
 * ERR_INVALID_LITERAL.
 */
package com.ibm.fluidquery.sforcecloud.sql;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.error.ErrorFactory;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A literal of SQL text: a string, a number, a boolean, a constant such as TODAY, or NULL.
 */
public class SqlLiteral {

    public static final int NULL = 0;
    public static final int STRING = 1;
    public static final int NUMBER = 4;
    public static final int BOOLEAN = -4;
    public static final int CONSTANT = 7;

    /** Constant codes, as conditions flag them. */
    public static final int TODAY = 9;
    public static final int NOW = 42;

    /** Error code of a literal that does not fit its column. */
    static final int ERR_INVALID_LITERAL = 46;

    private final int literalType;
    private final String text;
    /**
     * Holds TODAY or NOW for a CONSTANT literal and zero for every other kind.
     */
    private final int constant;

    SqlLiteral(int literalType, String text, int constant) {
        this.literalType = literalType;
        this.text = text;
        this.constant = constant;
    }

    /** The kind of literal: NULL, STRING, NUMBER, BOOLEAN or CONSTANT. */
    public int getLiteralType() {
        return literalType;
    }

    /** True for the constant of the given code. */
    public boolean isConstant(int code) {
        return literalType == CONSTANT && constant == code;
    }

    /** The literal's text: a string without quotes, a number or boolean as written. */
    public String getText() {
        return text;
    }

    /**
     * The literal as a value of the given JDBC type; null for NULL. A value the type cannot hold is
     * an error.
     */
    public Object getValue(AdapterConnection connection, int sqlType) throws SforceException {
        if (literalType == NULL)
            return null;
        if (literalType == CONSTANT) {
            // Constants are evaluated on each call rather than at parse time, and the column type
            // is ignored: TODAY gives a java.sql.Date and NOW a Timestamp of the current time.
            long now = System.currentTimeMillis();
            return constant == TODAY ? (Object) new Date(now) : new Timestamp(now);
        }
        try {
            switch (sqlType) {
            case Types.BOOLEAN:
            case Types.BIT:
                if (literalType == BOOLEAN)
                    return Boolean.valueOf(text);
                if (literalType == NUMBER)
                    return Boolean.valueOf(new BigDecimal(text).signum() != 0);
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // intValueExact throws ArithmeticException on a fraction or an overflow, so 2.5 or
                // 3000000000 fail instead of being truncated. SMALLINT and TINYINT are checked
                // only against the int range.
                return Integer.valueOf(new BigDecimal(text).intValueExact());
            case Types.BIGINT:
                return Long.valueOf(new BigDecimal(text).longValueExact());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(text);
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Double.valueOf(text);
            case Types.DATE:
                // trim tolerates spaces around the text, and Date.valueOf throws
                // IllegalArgumentException on any other form.
                return Date.valueOf(text.trim());
            case Types.TIME:
                return Time.valueOf(text.trim());
            case Types.TIMESTAMP:
                return Timestamp.valueOf(text.trim());
            // Character and other types get the text unchanged, so a number or boolean literal
            // becomes its written text.
            default:
                return text;
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw ErrorFactory.create(ERR_INVALID_LITERAL);
        }
        // This is reached only from the BOOLEAN case, when the literal is neither a boolean nor a
        // number.
        throw ErrorFactory.create(ERR_INVALID_LITERAL);
    }
}
