/*
 * Renders any value as text for a JDBC type of fixed size: ColumnType.STRING's conversion produces
 * the text, then padding and trimming adjust it.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

import com.ibm.fluidquery.mongodbcloud.sql.Parameters;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.sql.Types;

/** A JDBC type with the conversion of values into it. */
public class DataTypeDescriptor {

    public static final DataTypeDescriptor CHAR = new DataTypeDescriptor(Types.CHAR, 0);

    public final int jdbcType;

    public final int size;

    public DataTypeDescriptor(int jdbcType, int size) {
        this.jdbcType = jdbcType;
        this.size = size;
    }

    /**
     * Converts the value to the text of this type. With pad set, the text is padded with padChar up
     * to the size; with trim set, trailing padChar characters are removed.
     */
    public Object convertValue(Parameters context, Object value, char padChar, boolean pad, boolean trim)
            throws SqlException {
        if (value == null) {
            return null;
        }
        String text = (String) ColumnType.STRING.convert(context, value, null);
        StringBuilder result = new StringBuilder(text);
        if (pad) {
            // Padding never cuts: text already longer than size is kept whole.
            while (result.length() < size) {
                result.append(padChar);
            }
        }
        if (trim) {
            // Trim runs after pad, so with both set the added padding is removed again, along with
            // any pad characters the value itself ended with. For example, 'ab ' with size 5 and
            // space padding gives 'ab'.
            int end = result.length();
            while (end > 0 && result.charAt(end - 1) == padChar) {
                end--;
            }
            result.setLength(end);
        }
        return result.toString();
    }
}
