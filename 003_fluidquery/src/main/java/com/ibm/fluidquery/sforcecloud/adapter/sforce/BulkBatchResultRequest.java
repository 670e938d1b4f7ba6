/*
 * Downloads the per-row result table of a batch through readTable and keeps it in results, which
 * stays null until a reply has been parsed.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

/**
 * Gets the result CSV of a completed batch (Id, Success, Created, Error per row).
 */
final class BulkBatchResultRequest extends RequestBase
{
    private final Batch batch;

    ResultTable results;

    BulkBatchResultRequest(Batch batch, ErrorFactory errorFactory)
    {
        super(errorFactory);
        this.batch = batch;
    }

    @Override
    String requestName()
    {
        return "BULK BATCH RESULT";
    }

    @Override
    String buildUrl(String basePath)
    {
        // Appends /result to the batch's own URL, so the batch needs its id first.
        return BulkJobRequest.jobUrl(basePath, batch.job) + "/batch/" + batch.getId() + "/result";
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        results = readTable(reply);
    }

    @Override
    SforceException createError(int status, InputStream reply)
    {
        // Errors are built by the owning job, as for the other batch requests.
        return sessionLost(batch.job.buildError(status, reply));
    }
}
