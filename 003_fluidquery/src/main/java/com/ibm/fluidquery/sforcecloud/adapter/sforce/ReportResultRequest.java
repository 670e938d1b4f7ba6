/*
 * Fetches a report's CSV export and keeps it as a result table, which the caller reads once the
 * reply has been processed.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

/**
 * Reads a report without parameters as CSV.
 */
final class ReportResultRequest extends ReportGetRequest
{
    /**
     * Null until parseResponse has run.
     */
    ResultTable results;

    ReportResultRequest(SforceTableDefinition table, ErrorFactory errorFactory)
    {
        super(table, errorFactory);
    }

    @Override
    String requestName()
    {
        return "GET REPORT RESULT";
    }

    @Override
    String buildUrl(String basePath) throws SforceException
    {
        // The export query is appended to whichever path the base resolved: the base URL, then the
        // report's path, then the query.
        return super.buildUrl(basePath) + "?export=1&enc=UTF-8&xf=csv";
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        results = readTable(reply);
    }
}
