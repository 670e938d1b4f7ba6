/*
 * Base for the REST requests the session sends. A subclass supplies a log name, a URL relative to
 * the server's base URL, an optional POST body and a reply parser, and it can switch the session
 * to a cookie. Successful replies go through processResponse to the subclass's parseResponse. A
 * reply with an unexpected status goes to createError, which prefers the Bulk API's XML error and
 * marks an expired session so the caller can log in again. readTable is the shared CSV reader that
 * turns export replies into a ResultTable.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A REST request (Bulk API or report) that SforceSession sends: it names its URL below the
 * server's base URL, writes its body when posted, and reads the reply.
 */
abstract class RequestBase
{
    /**
     * Shared with subclasses, which build every error they throw through it.
     */
    final ErrorFactory errorFactory;

    /** Whether the request is sent as a POST. */
    boolean usePost;

    RequestBase(ErrorFactory errorFactory)
    {
        this.errorFactory = errorFactory;
    }

    /** The name of the request, for logs. */
    abstract String requestName();

    /**
     * Same value as requestName; final, so every request reports its type by its own name.
     */
    final String getType()
    {
        return requestName();
    }

    /** The full URL, given the server's base URL ending in '/'. */
    abstract String buildUrl(String basePath) throws SforceException;

    /**
     * Reads a successful reply; subclasses keep what they read on themselves or on the definition
     * they were built with.
     */
    abstract void parseResponse(InputStream reply) throws SforceException;

    /**
     * Final entry point for reading a reply; it hands the stream to parseResponse unchanged.
     */
    final void processResponse(InputStream reply) throws SforceException
    {
        parseResponse(reply);
    }

    /** Writes the body of a POST; a request without a body sets none. */
    void writeBody(PostMethod post) throws SforceException
    {
    }

    /** Reports take the session in a sid cookie; the Bulk API in the X-SFDC-Session header. */
    boolean usesCookieSession()
    {
        return false;
    }

    /**
     * The error of a reply with an unexpected HTTP status: the Bulk API's
     * &lt;error&gt;&lt;exceptionCode/&gt;&lt;exceptionMessage/&gt;&lt;/error&gt; when the reply
     * holds one, else an HTTP error with the status.
     */
    SforceException createError(int status, InputStream reply)
    {
        if (reply != null)
        {
            try
            {
                // The reply is parsed as UTF-8 XML; a body that is not XML raises
                // XMLStreamException and falls through to the status error.
                XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(reply, "UTF-8");
                String code = null, message = null;
                while (reader.hasNext())
                {
                    // Every start element at any depth is checked, so the code and message are
                    // found wherever they sit; a later element of the same name overwrites an
                    // earlier one.
                    if (reader.next() == XMLStreamReader.START_ELEMENT)
                    {
                        if (reader.getLocalName().equals(BulkJob.exceptionCodeElement))
                            code = reader.getElementText();
                        else if (reader.getLocalName().equals(BulkJob.exceptionMessageElement))
                            message = reader.getElementText();
                    }
                }
                reader.close();
                // Only the code decides that this is a Bulk API error: a message without a code is
                // ignored, and a code without a message passes a null message.
                if (code != null)
                    return sessionLost(errorFactory.bulkRequestError(code, message));
            }
            catch (XMLStreamException e)
            {
                // Not an XML error reply: reported by its status below.
            }
        }
        // Reached for a null reply, a reply that is not XML, or XML without an exceptionCode
        // element.
        return errorFactory.fromHttpStatus(status);
    }

    /** A Bulk API error; an expired session (InvalidSessionId) is 08S01, which the caller answers with a new login. */
    static SforceException sessionLost(SforceException error)
    {
        // Keeps the message and the error code but replaces the SQLSTATE with the
        // communication-link failure state; any message not starting with "InvalidSessionId:" is
        // returned as it is.
        return error.getMessage().startsWith("InvalidSessionId:") ? new SforceException(error.getMessage(),
            ErrorFactory.SQLSTATE_COMM_LINK_FAILURE, error.getErrorCode()) : error;
    }

    /**
     * Reads a CSV reply (a header row of names, then rows; fields in double quotes may hold
     * commas, line breaks and doubled quotes) into a result table.
     */
    final ResultTable readTable(InputStream reply) throws SforceException
    {
        try
        {
            // The reply is read one character at a time; the buffered reader supports the
            // one-character mark used to look past a quote.
            BufferedReader in = new BufferedReader(new InputStreamReader(reply, StandardCharsets.UTF_8));
            ArrayList<String[]> rows = new ArrayList<String[]>();
            ArrayList<String> row = new ArrayList<String>();
            StringBuilder field = new StringBuilder();
            // quoted means inside quotes; any means the current line has held a quote, comma or
            // character, so a line holding only "" or only a comma still yields a row.
            boolean quoted = false, any = false;
            int c;
            while ((c = in.read()) != -1)
            {
                if (quoted)
                {
                    if (c != '"')
                        field.append((char) c);
                    else
                    {
                        // Looks one character past a closing quote: a second quote is an escaped
                        // quote kept in the field, and anything else is put back and ends the
                        // quoted part; e.g. "a""b" reads as a"b.
                        in.mark(1);
                        if (in.read() == '"')
                            field.append('"');
                        else
                        {
                            in.reset();
                            quoted = false;
                        }
                    }
                }
                else if (c == '"')
                {
                    // A quote opens quoting anywhere in a field, not only at its start, and is not
                    // kept; e.g. x"y,z" reads as the single field xy,z.
                    quoted = true;
                    any = true;
                }
                else if (c == ',')
                {
                    row.add(field.toString());
                    field.setLength(0);
                    any = true;
                }
                else if (c == '\n')
                {
                    // A blank line adds no row; line breaks inside quotes never reach this branch
                    // because the quoted branch keeps them in the field.
                    if (any || field.length() > 0)
                    {
                        row.add(field.toString());
                        rows.add(row.toArray(new String[row.size()]));
                    }
                    row.clear();
                    field.setLength(0);
                    any = false;
                }
                else if (c != '\r')
                {
                    field.append((char) c);
                    any = true;
                }
            }
            // Adds the last line when the reply does not end in a newline.
            if (any || field.length() > 0)
            {
                row.add(field.toString());
                rows.add(row.toArray(new String[row.size()]));
            }
            // The first row gives the column names, and an empty reply gives a table with no
            // columns or rows; data rows are neither padded nor checked against the header's
            // width.
            ResultTable table = new ResultTable(rows.isEmpty() ? new String[0] : rows.get(0), errorFactory);
            for (int i = 1; i < rows.size(); i++)
                table.addRow(rows.get(i));
            // Replaces the default width of 255 with each column's longest name or value.
            table.applyMinimumWidths();
            return table;
        }
        catch (IOException e)
        {
            // A read failure is reported through the error factory, so callers see only
            // SforceException.
            throw errorFactory.fromIOException(e);
        }
    }
}
