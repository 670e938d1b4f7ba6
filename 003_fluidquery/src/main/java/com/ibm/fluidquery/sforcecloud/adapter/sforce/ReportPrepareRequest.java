/*
 * Fetches a report's page and stores what its form declares on the report definition. The form
 * action becomes the fallback path, which stays unchanged when the page has no action; the input
 * and output parameters are stored next, and the prepared flag is set last. The URL and cookie
 * session come from the base class.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

/**
 * Reads a report's page: the action of its form becomes the report's fallback path, and the
 * form's parameters its own. A report with a follow-up then reads its parameters from the form.
 */
final class ReportPrepareRequest extends ReportGetRequest
{
    ReportPrepareRequest(SforceTableDefinition table, ErrorFactory errorFactory)
    {
        super(table, errorFactory);
    }

    @Override
    String requestName()
    {
        return "GET REPORT";
    }

    @Override
    void parseResponse(InputStream reply) throws SforceException
    {
        ParameterInfoParser page = ParameterInfoParser.read(reply, errorFactory);
        if (page.getAction() != null)
            table.setFallbackPath(page.getAction());
        table.setInputParameters(page.getInputParams());
        table.setOutputParameters(page.getOutputParams());
        // Reached only after the page was parsed, so a failed read leaves the report unprepared
        // and its parameters unchanged.
        table.setPrepared();
    }
}
