package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

/**
 * Reads a report without parameters as CSV.
 */
final class ReportResultRequest extends RequestBase
{
    private final SforceTableDefinition table;

    ResultTable results;

    ReportResultRequest(SforceTableDefinition table, ErrorFactory errorFactory)
    {
        super(errorFactory);
        this.table = table;
    }

    @Override
    String requestName()
    {
        return "GET REPORT RESULT";
    }

    @Override
    String buildUrl(String basePath) throws SforceException
    {
        String path = table.getPrimaryPath();
        if (path == null)
            path = table.getFallbackPath();
        if (path == null)
            throw errorFactory.missingPath();
        return basePath + path + "?export=1&enc=UTF-8&xf=csv";
    }

    @Override
    boolean usesCookieSession()
    {
        return true;
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        results = readTable(reply);
    }
}
