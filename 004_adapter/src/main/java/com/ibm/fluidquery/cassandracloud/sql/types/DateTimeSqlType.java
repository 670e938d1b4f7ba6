/*
 * Describes date, time and timestamp types, working out the precision as the length of the text
 * form from the kind of value and its fraction digits.
 */
package com.ibm.fluidquery.cassandracloud.sql.types;

import java.sql.Types;

/**
 * A date, time or timestamp type; its scale is the number of fractional second digits and its
 * precision the length of its text form.
 */
public class DateTimeSqlType extends TypeKind {

    private final int dateTimeCode;

    public DateTimeSqlType(int sqlType, int dateTimeCode, int fractionDigits, int nativeType) {
        super(sqlType, textLength(dateTimeCode, fractionDigits), fractionDigits, nativeType);
        this.dateTimeCode = dateTimeCode;
    }

    private static int textLength(int code, int fraction) {
        // dateTimeCode is compared with java.sql.Types codes: DATE is 10 characters, TIME is 8,
        // and anything else counts as a 19-character timestamp.
        int base = code == Types.DATE ? 10 : code == Types.TIME ? 8 : 19;
        // The fraction adds a separator plus its digits, so a timestamp with 3 digits is 19 + 1 +
        // 3 = 23 and a time with none stays 8.
        return fraction > 0 ? base + 1 + fraction : base;
    }

    public int getDateTimeCode() {
        return dateTimeCode;
    }

    @Override
    public int getKind() {
        // Kind 2 reports the column size from the scale.
        return 2;
    }
}
