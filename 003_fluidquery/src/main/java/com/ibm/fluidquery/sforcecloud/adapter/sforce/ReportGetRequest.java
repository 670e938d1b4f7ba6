/*
 * Shared base of the two report GETs. It resolves the report's URL from its definition, preferring
 * the primary path and falling back to the form's path, and it marks the request to carry the
 * session as a cookie.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * A GET of a report under the session's sid cookie, at the report's primary path (its id) or,
 * without one, at the fallback path of its form.
 */
abstract class ReportGetRequest extends RequestBase
{
    final SforceTableDefinition table;

    ReportGetRequest(SforceTableDefinition table, ErrorFactory errorFactory)
    {
        super(errorFactory);
        this.table = table;
    }

    @Override
    String buildUrl(String basePath) throws SforceException
    {
        String path = table.getPrimaryPath();
        if (path == null)
            path = table.getFallbackPath();
        // With neither path set there is nothing to address, so the request fails before it is
        // sent.
        if (path == null)
            throw errorFactory.missingPath();
        return basePath + path;
    }

    @Override
    boolean usesCookieSession()
    {
        return true;
    }
}
