/*
 * Static helpers that bring numbers to one canonical form.
 */
package com.ibm.fluidquery.mongodbcloud.sql.map;

import java.math.BigDecimal;
import java.math.MathContext;

/** Canonical forms of numeric values. */
public final class ValueMapper {

    private ValueMapper() {
    }

    /** Rounds to 16 significant digits and drops trailing zeros, keeping a scale of at least 0. */
    public static BigDecimal normalize(BigDecimal value) {
        BigDecimal result = value.round(MathContext.DECIMAL64).stripTrailingZeros();
        // Stripping can leave a negative scale: 1200 becomes 1.2E+3 with scale -2, and setScale(0)
        // gives back 1200 without rounding.
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    public static Integer toInteger(int value) {
        return Integer.valueOf(value);
    }
}
