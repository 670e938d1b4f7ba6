/*
 * Requests a report's data export. The URL carries fixed export options plus each supplied
 * argument, and the POST body carries the report's own parameters. The reply is read into a
 * ResultTable and kept in the result field for the caller.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.InputStream;

public class ReportRequest extends RequestBase {
   static String revision = "$Revision: #1 $";

   private final SforceTableDefinition report;

   private final ArgumentMetadata[] columns;
   private final Object[] values;

   private final SforceAdapter config;

   /**
    * Stays null until parseResponse has read a reply.
    */
   ResultTable result;

   ReportRequest(SforceTableDefinition report, ArgumentMetadata[] columns, Object[] values, SforceAdapter conn) {
      super(conn.errors);
      this.usePost = true;

      this.report = report;
      this.columns = columns;
      this.values  = values;
      this.config  = conn;
   }

   @Override
   final String requestName() {
      return "POST REPORT";
   }

   @Override
   final String buildUrl(final String basePath) throws SforceException {

      StringBuilder url = new StringBuilder();
      url.append(basePath);

      // first see if the report knows about a better path
      String path = report.getPrimaryPath();
      // The primary path is preferred and the fallback path is used only when it is null; if
      // neither is set, the request fails.
      if(path == null) {
	 path = report.getFallbackPath();
	 if (path == null)
	    throw errorFactory.missingPath();
	 else url.append(path);
      } else url.append(path);

      url.append('?');

      // Because the query string starts with fixed options, every argument below can be joined
      // with a leading '&'.
      url.append("export=1&enc=UTF-8&xf=csv");

      // now append the variables
      if(columns != null && columns.length > 0) {
	 for(int i = 0; i < columns.length; i++) {
	    // values is read in step with columns, so it must be at least as long. A null value drops
	    // the argument entirely: for columns A and B with values null and 5, only "&B=" is added,
	    // followed by 5 as formatted by B's handler.
	    Object value = values[i];
	    if(value == null)
	       continue;

	    ProcedureParameter column = (ProcedureParameter) columns[i];
	    url.append('&');
	    url.append(column.getName());
	    url.append('=');

	    // A parameter with lookups expects a String, which is replaced by its looked-up value
	    // before formatting. An input with no match fails with invalidValue, naming the column and
	    // the input.
	    if(column.getLookupCount() > 0) {
	       String input = (String) value;
	       String lookupValue = column.lookup(input);
	       if (lookupValue == null)
		  throw errorFactory.invalidValue(column.getColumnName(), input);
	       column.handler.appendFormattedValue(config, url, lookupValue);
	    } else column.handler.appendFormattedValue(config, url, value);
	 }
      }

      return url.toString();
   }

   @Override
   final void parseResponse(InputStream reply) throws SforceException {
      this.result = readTable(reply);
   }

   @Override
   final void writeBody(PostMethod post) throws SforceException {
      post.setParameter("format", "t");

      ProcedureParameter[] parameters = report.getParameters(true);
      if (parameters != null) {
	 for (int i = 0; i < parameters.length; i++) {
	    ProcedureParameter parameter = parameters[i];
	    post.addParameter(parameter.getName(), parameter.getValue());
	 }
      }
   }

   /** Reports take the session in the sid cookie. */
   @Override
   boolean usesCookieSession() {
      return true;
   }
}
