/*
 * Fetches a batch's current batchInfo and parses it into the same Batch object, so polling repeats
 * this request and reads the updated state.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

/**
 * Gets the batchInfo of a batch, to follow its state.
 */
final class BulkBatchRequest extends RequestBase
{
    final Batch batch;

    BulkBatchRequest(Batch batch, ErrorFactory errorFactory)
    {
        super(errorFactory);
        this.batch = batch;
    }

    @Override
    String requestName()
    {
        return "BULK BATCH STATUS";
    }

    @Override
    String buildUrl(String basePath)
    {
        // Uses the id from the create reply, so the batch must have been created first.
        return BulkJobRequest.jobUrl(basePath, batch.job) + "/batch/" + batch.getId();
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        batch.parseBatchInfo(reply);
    }

    @Override
    SforceException createError(int status, InputStream reply)
    {
        return sessionLost(batch.job.buildError(status, reply));
    }
}
