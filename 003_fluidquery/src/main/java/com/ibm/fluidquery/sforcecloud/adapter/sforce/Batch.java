/*
 * Tracks one Bulk API batch by reading the server's batchInfo XML into its id, state, state
 * message and failed record count. The create, status and result requests share one Batch. The
 * create reply gives it its id, later status replies refresh the same fields, and the status and
 * result URLs are built from that id and the owning job.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.ErrorUtil;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A batch of a Bulk API job, as last reported by the server's batchInfo.
 */
final class Batch
{
    /**
     * Package-visible so the batch requests can build URLs and errors from the owning job.
     */
    final BulkJob job;

    private String id;

    private BulkBatchState state;

    private String stateMessage;

    private int failedCount;

    Batch(BulkJob job)
    {
        this.job = job;
    }

    String getId()
    {
        return id;
    }

    BulkBatchState getState()
    {
        return state;
    }

    String getErrorMessage()
    {
        return stateMessage;
    }

    int getFailedCount()
    {
        return failedCount;
    }

    /** Reads a batchInfo reply into this batch. */
    void parseBatchInfo(InputStream is) throws SforceException
    {
        try
        {
            XMLStreamReader reader = AdapterConnection.xmlInputFactory().createXMLStreamReader(is, "UTF-8");
            while (reader.hasNext())
            {
                // Every start element is checked at any depth, so the order and nesting of the
                // elements do not matter.
                if (reader.next() != XMLStreamReader.START_ELEMENT)
                    continue;
                String name = reader.getLocalName();
                // A field whose element is missing keeps its value from an earlier reply; an
                // unknown state text sets state to null.
                if (name.equals(BulkJob.idElement))
                    id = reader.getElementText();
                else if (name.equals(BulkJob.stateElement))
                    state = BulkBatchState.fromString(reader.getElementText());
                else if (name.equals(BulkJob.stateMessageElement))
                    stateMessage = reader.getElementText();
                else if (name.equals(BulkJob.numberRecordsFailedElement))
                    failedCount = Integer.parseInt(reader.getElementText().trim());
            }
            reader.close();
        }
        catch (XMLStreamException e)
        {
            throw ErrorUtil.toSforceException(e);
        }
    }
}
