/*
 * Sends one session's metadata (DDL) calls over a JAX-WS port whose runtime is Apache CXF. connect
 * must run first, because it builds the port and takes the CXF HTTP client policy; until then
 * every call meets a null port. Each create, read, update, delete and list call passes through
 * beforeCall, which applies the caller's timeout, counts the call, copies the session's current id
 * into the shared header and charges the budget. A web service failure from any call becomes an
 * SforceException through error. getOrganizationNamespace works apart from that path: it caches
 * its answer and logs in again itself, once, when the session has expired.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap._2006._04.metadata.CallOptions;
import com.sforce.soap._2006._04.metadata.DeleteResult;
import com.sforce.soap._2006._04.metadata.FileProperties;
import com.sforce.soap._2006._04.metadata.ListMetadataQuery;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.MetadataPortType;
import com.sforce.soap._2006._04.metadata.MetadataService;
import com.sforce.soap._2006._04.metadata.ReadResult;
import com.sforce.soap._2006._04.metadata.SaveResult;
import com.sforce.soap._2006._04.metadata.SessionHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * The session's client of the Metadata SOAP API (DDL): it sends the create, read, update,
 * delete and list calls to the metadata server URL that login returned, under the session id.
 */
final class MetadataClient
{
    /** The API version the list call asks for. */
    private static final double API_VERSION = 30.0;

    /** The Metadata API takes at most this many components in one call. */
    private static final int COMPONENTS_PER_CALL = 10;

    /**
     * Supplies the logger, the session id, the call counter and the login this client uses; the id
     * may change between calls.
     */
    private final SforceSession session;

    private final ErrorFactory errors;

    private MetadataPortType port;

    /**
     * The HTTP client policy of the port's conduit. beforeCall sets its timeouts, and they stay in
     * force for any later send until the next beforeCall.
     */
    private HTTPClientPolicy policy;

    /**
     * One header serves every call. Its id is copied from the session just before each send,
     * because a login can replace the id.
     */
    private final SessionHeader sessionHeader = new SessionHeader();

    private final CallOptions callOptions = new CallOptions();

    /**
     * Null means the server has not been asked yet; an empty string means it was asked and there
     * is no namespace.
     */
    private String organizationNamespace;

    /** The settings and budget the client was opened with, for a new login before its first call. */
    private SforceSettings settings;

    private CallBudget budget;

    MetadataClient(SforceSession session)
    {
        this.session = session;
        this.errors = new ErrorFactory(session.logger);
        this.callOptions.setClient(SforceSession.clientName);
    }

    /** Builds the port on the metadata WSDL and points it at the metadata server URL. */
    void connect(String metadataServerUrl, SforceSettings settings, CallBudget budget) throws SforceException
    {
        port = new MetadataService(session.getResource("metadata.wsdl")).getMetadata();
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, metadataServerUrl);
        // Reaches through the CXF client to its HTTP conduit and keeps the conduit's policy
        // object, so timeouts can be changed per call.
        policy = ((HTTPConduit) ((ClientImpl) ClientProxy.getClient(port)).getConduit()).getClient();
        // Kept only for the login in getOrganizationNamespace; the other calls take settings and
        // budget as arguments.
        this.settings = settings;
        this.budget = budget;
    }

    int getComponentsPerCall()
    {
        return COMPONENTS_PER_CALL;
    }

    /**
     * The organization's namespace prefix, asked once; empty when it has none. The adapter sends no
     * retry of this call, so an expired session logs in again here and the call is sent once more.
     */
    String getOrganizationNamespace() throws SforceException
    {
        // The loop stops as soon as a namespace is cached. Trace: an expired session fails attempt
        // 0 with 08S01, the session logs in, and attempt 1 is sent. Any failure on attempt 1, or
        // any other SQLSTATE on attempt 0, is thrown. This call skips beforeCall, so it is not
        // counted, not charged to the budget and runs under the timeouts the policy last had.
        for (int attempt = 0; organizationNamespace == null; attempt++)
        {
            try
            {
                session.logEnter("DESCRIBE METADATA", null);
                // Set here because this call does not pass through beforeCall; after a login it
                // picks up the new id.
                sessionHeader.setSessionId(session.sessionId);
                organizationNamespace = port.describeMetadata(API_VERSION, sessionHeader, callOptions)
                    .getOrganizationNamespace();
                // A null answer is stored as empty, so the loop ends and later calls return it
                // without asking again.
                if (organizationNamespace == null)
                    organizationNamespace = "";
            }
            catch (WebServiceException we)
            {
                SforceException error = error(we);
                if (attempt > 0 || !error.getSqlState().equals(ErrorFactory.SQLSTATE_COMM_LINK_FAILURE))
                    throw error;
                session.login(settings, budget);
            }
        }
        return organizationNamespace;
    }

    /** A web service error; an expired session is 08S01, which the adapter answers with a new login. */
    private SforceException error(WebServiceException we)
    {
        SforceException error = errors.fromWebServiceException(we, false);
        // Only a SOAP fault whose code has the local part INVALID_SESSION_ID is rewritten. It
        // keeps its message and error code but takes the comm-link-failure SQLSTATE; any other
        // error is returned as built.
        return we instanceof SOAPFaultException && "INVALID_SESSION_ID".equals(
            ((SOAPFaultException) we).getFault().getFaultCodeAsQName().getLocalPart())
            ? new SforceException(error.getMessage(), ErrorFactory.SQLSTATE_COMM_LINK_FAILURE, error.getErrorCode())
            : error;
    }

    /** Counts the call and applies the settings' timeout before it is sent. */
    private void beforeCall(String operation, SforceSettings settings, CallBudget budget) throws SforceException
    {
        policy.setReceiveTimeout(settings.timeoutMillis);
        policy.setConnectionTimeout(settings.timeoutMillis);
        // The call is counted before the budget is charged, so if budget.beforeCall throws, the
        // call is counted though never sent.
        session.callCount++;
        // A failover login gives the session a new id.
        sessionHeader.setSessionId(session.sessionId);
        session.logEnter(operation, null);
        budget.beforeCall();
    }

    List<FileProperties> listMetadata(String componentType, String endpoint, SforceSettings settings,
        CallBudget budget) throws SforceException
    {
        beforeCall("LIST METADATA", settings, budget);
        // Each list call holds one query, for a single component type.
        ListMetadataQuery query = new ListMetadataQuery();
        query.setType(componentType);
        try
        {
            return port.listMetadata(Collections.singletonList(query), API_VERSION, sessionHeader, callOptions);
        }
        catch (WebServiceException we)
        {
            throw error(we);
        }
    }

    List<SaveResult> createMetadata(List<? extends Metadata> components, SforceSettings settings,
        CallBudget budget) throws SforceException
    {
        beforeCall("CREATE METADATA", settings, budget);
        try
        {
            // The wildcard list is copied into a List of Metadata so it fits the port's parameter.
            // Nothing here splits the list; callers use getComponentsPerCall to send at most that
            // many components.
            return port.createMetadata(new ArrayList<Metadata>(components), sessionHeader, callOptions);
        }
        catch (WebServiceException we)
        {
            throw error(we);
        }
    }

    ReadResult readMetadata(String componentType, List<String> fullNames, SforceSettings settings,
        CallBudget budget) throws SforceException
    {
        beforeCall("READ METADATA", settings, budget);
        try
        {
            return port.readMetadata(componentType, fullNames, sessionHeader, callOptions);
        }
        catch (WebServiceException we)
        {
            throw error(we);
        }
    }

    List<SaveResult> updateMetadata(List<? extends Metadata> components, SforceSettings settings,
        CallBudget budget) throws SforceException
    {
        beforeCall("UPDATE METADATA", settings, budget);
        try
        {
            return port.updateMetadata(new ArrayList<Metadata>(components), sessionHeader, callOptions);
        }
        catch (WebServiceException we)
        {
            throw error(we);
        }
    }

    List<DeleteResult> deleteMetadata(String componentType, List<String> fullNames, SforceSettings settings,
        CallBudget budget) throws SforceException
    {
        beforeCall("DELETE METADATA", settings, budget);
        try
        {
            return port.deleteMetadata(componentType, fullNames, sessionHeader, callOptions);
        }
        catch (WebServiceException we)
        {
            throw error(we);
        }
    }
}
