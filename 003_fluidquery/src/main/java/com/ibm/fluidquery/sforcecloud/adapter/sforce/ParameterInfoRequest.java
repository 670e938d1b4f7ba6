/*
 * Posts the report's current parameter values to the report's fallback path and reads the reply
 * through a TagSoup SAX parser. The parser's handler collects the input and output parameters,
 * which are then set on the report. The class fills in the URL, the form body and the reply
 * handling as overrides of its request base class, and asks for the session to be sent as a
 * cookie.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;
import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Fetches the parameter descriptions and stores the input and output parameters on the report.
 */
public class ParameterInfoRequest extends RequestBase {
   static String revision = "$Revision: #1 $";

   private final SforceTableDefinition report;

   ParameterInfoRequest(SforceTableDefinition report, ErrorFactory errorFactory) {
      super(errorFactory);
      this.report = report;
      // Marks the request as a POST, so the form fields added in writeBody carry the parameter
      // values.
      usePost = true;
   }

   @Override
   final String requestName() {
      return "GET PARAMETER INFO2";
   }

   @Override
   final String buildUrl(final String basePath) throws SforceException {

      StringBuilder url = new StringBuilder();
      url.append(basePath);

      String path = report.getFallbackPath();
      // Without a fallback path there is nowhere to send the request, so it fails with a
      // missing-path error instead of using the bare base path.
      if (path == null) throw errorFactory.missingPath();
      else url.append(path);

      return url.toString();
   }

   @Override
   final void parseResponse(InputStream reply) throws SforceException {

      ParameterInfoParser pipr = new ParameterInfoParser();
      // TagSoup's factory lets the reply be parsed even when it is not well-formed XML.
      SAXParserFactory factory = new SAXFactoryImpl();

      try {
	 SAXParser parser = factory.newSAXParser();
	 parser.parse(reply, pipr);

	 // The report is updated only after the whole reply has parsed, so a parse failure leaves its
	 // parameters as they were.
	 ProcedureParameter[] ins = pipr.getInputParams();
	 report.setInputParameters(ins);
	 ProcedureParameter[] outs = pipr.getOutputParams();
	 report.setOutputParameters(outs);

      } catch (SAXException e) {
	 // Each checked failure is turned into an SforceException through the error factory, since
	 // that is the only exception this method declares.
	 throw errorFactory.fromSaxException(e);
      } catch (ParserConfigurationException e) {
	 throw errorFactory.fromParserConfigurationException(e);
      } catch (IOException e) {
	 throw errorFactory.fromIOException(e);
      }

   }

   @Override
   final void writeBody(PostMethod post) throws SforceException {
      post.setParameter("format", "t");

      ProcedureParameter[] parameters = report.getParameters(false);
      // When the report has no parameters to give, only the format field is sent.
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
