/*
 * Sends a jobInfo document to a Bulk API job and reads the reply back into the BulkJob, which is
 * how a new job learns its id. jobUrl builds the job's URL and is shared with the batch requests.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Posts a jobInfo to the Bulk API: to create the job (before it has an id) or to change its
 * state; with no command, an empty post that answers the job's current jobInfo.
 */
final class BulkJobRequest extends RequestBase
{
    private final BulkJob job;

    private final String command;

    BulkJobRequest(BulkJob job, String command, ErrorFactory errorFactory)
    {
        super(errorFactory);
        this.job = job;
        this.command = command;
        usePost = true;
    }

    /** The job's URL, or the job list's before the job exists. */
    static String jobUrl(String basePath, BulkJob job)
    {
        // basePath is joined without a separator, so it must end in '/': base/ gives
        // base/services/async/NAME/job, where NAME is the static
        // ConnectionFactory.lastServiceName.
        String url = basePath + "services/async/" + ConnectionFactory.lastServiceName + "/job";
        return job.getJobId() == null ? url : url + "/" + job.getJobId();
    }

    @Override
    String requestName()
    {
        return "BULK JOB";
    }

    @Override
    String buildUrl(String basePath)
    {
        return jobUrl(basePath, job);
    }

    @Override
    void writeBody(PostMethod post) throws SforceException
    {
        try
        {
            // UTF-8 is always supported by Java, so the catch below is not expected to run.
            post.setRequestEntity(new StringRequestEntity(command == null ? "" : command,
                "application/xml", "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw errorFactory.fromException(e);
        }
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        // Updates the same BulkJob, so after the create reply jobUrl ends with the new id.
        job.parseJobInfo(reply);
    }

    @Override
    SforceException createError(int status, InputStream reply)
    {
        return sessionLost(job.buildError(status, reply));
    }
}
