/*
 * Holds one JDBC type and renders values of that type in each form the adapter sends to
 * Salesforce, all built from the text form made by toText. isQuoted decides whether a type needs
 * quoting; appendPlain escapes for SOQL and appendFormatted for CSV. parse reverses the text form
 * for values read from SOAP replies and keeps the raw text when it cannot be read.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts the values of one JDBC type between Java objects and the forms Salesforce takes:
 * SOQL literals, SOAP field elements, Bulk API CSV cells and report URL parameters; and reads
 * the text of SOAP field elements back into values.
 */
final class FieldHandler
{
    /**
     * Namespace of the SObject field elements that toElement creates.
     */
    static final String SOBJECT_NS = "urn:sobject.partner.soap.sforce.com";

    private final int jdbcType;

    FieldHandler(int jdbcType)
    {
        this.jdbcType = jdbcType;
    }

    /**
     * Each call builds a new formatter fixed to UTC, so no instance is shared between calls.
     */
    private static SimpleDateFormat utcFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The value as Salesforce writes it in XML and CSV, unquoted. */
    private String toText(Object value)
    {
        // Date, time and binary types get their own text when the value has the matching Java
        // class; anything else falls through to the generic rules below.
        switch (jdbcType)
        {
            case Types.DATE:
                // Unlike TIME and TIMESTAMP, DATE is formatted without a UTC zone, so it uses the
                // JVM's default zone.
                if (value instanceof Date)
                    return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
                break;
            case Types.TIME:
                if (value instanceof Date)
                    return utcFormat("HH:mm:ss.SSS'Z'").format((Date) value);
                break;
            case Types.TIMESTAMP:
                if (value instanceof Date)
                    return DateTimeUtil.formatMillis(((Date) value).getTime());
                break;
            case Types.LONGVARBINARY:
                if (value instanceof byte[])
                    return Base64.getEncoder().encodeToString((byte[]) value);
                break;
            default:
                break;
        }
        // toPlainString avoids exponent notation: 1E+3 is written 1000.
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        // value.toString() means value must not be null here.
        return value.toString();
    }

    private boolean isQuoted()
    {
        // Booleans, integers, doubles and date-time types are bare; every other type, including
        // BIGINT, DECIMAL and binary, is quoted.
        switch (jdbcType)
        {
            case Types.BOOLEAN:
            case Types.INTEGER:
            case Types.DOUBLE:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return false;
            default:
                return true;
        }
    }

    /**
     * Append the value as a SOQL literal: text in single quotes with quotes and backslashes
     * escaped, dates and numbers bare.
     */
    void appendPlain(StringBuilder buffer, Object value)
    {
        String text = toText(value);
        if (!isQuoted())
        {
            buffer.append(text);
            return;
        }
        buffer.append('\'');
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // For a text value it's, the literal becomes 'it\'s'; a backslash likewise becomes
            // two.
            if (c == '\'' || c == '\\')
                buffer.append('\\');
            buffer.append(c);
        }
        buffer.append('\'');
    }

    /** Append the value for a log line; null shows as &lt;NULL&gt;. */
    void appendValue(StringBuilder buffer, Object value)
    {
        if (value == null)
            buffer.append("<NULL>");
        else
            appendPlain(buffer, value);
    }

    /**
     * Append the value as a Bulk API CSV cell: text in double quotes with quotes doubled.
     */
    void appendFormatted(SforceAdapter adapter, SforceColumnInfo column, StringBuilder buffer, Object value)
    {
        String text = toText(value);
        if (!isQuoted())
        {
            buffer.append(text);
            return;
        }
        // Quotes are doubled instead of escaped: a"b becomes "a""b".
        buffer.append('"').append(text.replace("\"", "\"\"")).append('"');
    }

    /**
     * Append the value as a report URL parameter: dates in the session's locale format, all
     * URL-encoded.
     */
    void appendFormattedValue(SforceAdapter adapter, StringBuilder buffer, Object value)
        throws SforceException
    {
        // Only java.util.Date values of DATE and TIMESTAMP use the adapter's date format; other
        // values use toText.
        String text = (jdbcType == Types.DATE || jdbcType == Types.TIMESTAMP) && value instanceof Date ?
            adapter.getDateFormat().format((Date) value) : toText(value);
        try
        {
            // URLEncoder writes a space as + and escapes reserved characters, so the value fits
            // one query parameter.
            buffer.append(URLEncoder.encode(text, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw adapter.errors.fromException(e);
        }
    }

    /** The field element of an SObject to create or update. */
    Element toElement(SforceAdapter adapter, SforceColumnInfo column, Object value, Document document)
    {
        // The column name becomes the element's local name in SOBJECT_NS; the value is its only
        // text child.
        Element element = document.createElementNS(SOBJECT_NS, column.getName());
        element.appendChild(document.createTextNode(toText(value)));
        return element;
    }

    /** Read the text of a SOAP field element into a value of this type. */
    Object parse(String text)
    {
        // NumberFormatException and Base64's decoding errors are IllegalArgumentExceptions, so bad
        // numbers and bad Base64 also come back as text.
        try
        {
            switch (jdbcType)
            {
                case Types.BOOLEAN:
                    // Boolean.valueOf never fails: only true, in any case, gives TRUE, and any
                    // other text gives FALSE.
                    return Boolean.valueOf(text);
                case Types.INTEGER:
                    // intValue truncates instead of rejecting: 12.7 gives 12.
                    return Integer.valueOf(new BigDecimal(text).intValue());
                case Types.DOUBLE:
                    return Double.valueOf(text);
                case Types.DATE:
                    // Read in the default zone, matching how toText writes DATE.
                    return new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime());
                case Types.TIME:
                    return new Time(utcFormat("HH:mm:ss.SSS'Z'").parse(text).getTime());
                case Types.TIMESTAMP:
                    // Expects exactly the millisecond form written by DateTimeUtil; text without
                    // milliseconds does not parse and stays text.
                    return new Timestamp(utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(text).getTime());
                case Types.LONGVARBINARY:
                    return Base64.getDecoder().decode(text);
                default:
                    return text;
            }
        }
        catch (ParseException | IllegalArgumentException e)
        {
            // A value not in the type's form is kept as the text the server sent.
            return text;
        }
    }
}
