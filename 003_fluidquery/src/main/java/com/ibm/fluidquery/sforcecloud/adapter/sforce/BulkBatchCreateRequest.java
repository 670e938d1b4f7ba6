/*
 * Creates a batch by posting buffered CSV to an existing job, then reads the reply so the new
 * Batch gets its id and state for the status and result requests.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Posts the CSV content of a new batch to its job; the reply's batchInfo fills the batch.
 */
final class BulkBatchCreateRequest extends RequestBase
{
    private final BulkJob job;

    private final BatchContent content;

    final Batch batch;

    BulkBatchCreateRequest(BulkJob job, BatchContent content, ErrorFactory errorFactory)
    {
        super(errorFactory);
        this.job = job;
        this.content = content;
        // A fresh Batch with no id; parseResponse gives it one.
        this.batch = new Batch(job);
        usePost = true;
    }

    @Override
    String requestName()
    {
        return "BULK CREATE BATCH";
    }

    @Override
    String buildUrl(String basePath)
    {
        // The job must already have an id, or jobUrl gives the job list URL instead.
        return BulkJobRequest.jobUrl(basePath, job) + "/batch";
    }

    @Override
    void writeBody(PostMethod post)
    {
        // Takes the bytes at send time, so the content must be flushed or closed before the
        // request runs.
        post.setRequestEntity(new ByteArrayRequestEntity(content.toByteArray(), "text/csv; charset=UTF-8"));
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        batch.parseBatchInfo(reply);
    }

    @Override
    SforceException createError(int status, InputStream reply)
    {
        return sessionLost(job.buildError(status, reply));
    }
}
