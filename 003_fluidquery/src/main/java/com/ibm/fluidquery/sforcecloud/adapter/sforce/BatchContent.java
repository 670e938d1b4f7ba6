/*
 * Buffers a batch's CSV text as UTF-8 in memory; callers write the text, then flush or close, then
 * take the bytes for the request body.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The CSV content of one Bulk API batch, gathered as UTF-8 bytes until it is posted.
 */
final class BatchContent
{
    private final ErrorFactory errors;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * The writer holds encoded bytes back until flushed, so calling toByteArray before flush or
     * close can miss the latest text.
     */
    private Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);

    BatchContent(ErrorFactory errors)
    {
        this.errors = errors;
    }

    void write(CharSequence text) throws SforceException
    {
        try
        {
            writer.append(text);
        }
        catch (IOException e)
        {
            throw errors.fromIOException(e);
        }
    }

    void flush() throws SforceException
    {
        try
        {
            writer.flush();
        }
        catch (IOException e)
        {
            throw errors.fromIOException(e);
        }
    }

    void close() throws SforceException
    {
        // Only flushes: the byte stream stays usable, and a later write would still append to it.
        flush();
    }

    byte[] toByteArray()
    {
        return bytes.toByteArray();
    }
}
