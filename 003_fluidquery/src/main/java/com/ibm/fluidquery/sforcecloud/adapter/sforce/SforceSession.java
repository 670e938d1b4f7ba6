/*
 * Wraps one authenticated session against the partner SOAP web service and the REST endpoints of
 * the same server. login must run first: it writes JVM proxy properties once, builds the SOAP port
 * from the bundled WSDL, optionally moves the login endpoint to a configured host, attaches
 * interceptors and timeouts to the CXF conduit, logs in, then points the port at the returned
 * server URL and keeps the session id. Each SOAP wrapper reapplies the per-call timeouts,
 * increments callCount, logs entry, consults the CallBudget, calls with the stored SessionHeader
 * and CallOptions, maps declared faults to SforceException through ErrorFactory, and logs exit.
 * The REST methods send the session id on a commons-httpclient request and hand the response to a
 * RequestBase.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.CallOptions;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.InvalidFieldFault;
import com.sforce.soap.partner.InvalidIdFault;
import com.sforce.soap.partner.InvalidQueryLocatorFault;
import com.sforce.soap.partner.InvalidSObjectFault;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.LoginFault;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.MalformedQueryFault;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SessionHeader;
import com.sforce.soap.partner.SforceService;
import com.sforce.soap.partner.Soap;
import com.sforce.soap.partner.UnexpectedErrorFault;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * SforceSession manages the SOAP connection and 
 * also manages connections for the rest services.
 */
class SforceSession 
{
  private static String revision = "$Revision: #10 $";
  /**
   * Static, so it is shared by every session loaded by this class loader: the first login writes
   * its proxy settings to system properties, and later logins skip that step even if their
   * settings differ.
   */
  static boolean proxyConfigured = false;
  /**
   * One shared empty list, handed to every caller of retrieve whose reply was null.
   */
  static ArrayList<SObject> emptyRecords = new ArrayList<SObject>();
  
  /**
   * Client identifier carried in the CallOptions of every SOAP call; the constructor sets it once.
   */
  final static String clientName = "ProgressDataDirectConnectWS/200";
  /**
   * Socket timeout in milliseconds (60 * 1000 = 60000) for the REST HttpClient until a REST call
   * replaces it with the settings' timeoutMillis.
   */
  public static int defaultTimeout = 60 * 1000;
  
  final Logger logger;
  private final ErrorFactory errorTranslator;
  /**
   * Set only in login; every SOAP wrapper dereferences it, so none may run before login has
   * succeeded.
   */
  private Soap soapPort;
  /**
   * Session credential from the login reply, sent in the SessionHeader for SOAP calls and as a
   * cookie or header for REST requests.
   */
  String sessionId;
  /**
   * Number of SOAP calls attempted, login included; it is incremented before each call, so failed
   * calls still count. It appears inside the WS_ENTER and WS_EXIT brackets.
   */
  int callCount;
  /**
   * Number of REST requests, incremented just before each HttpClient execution.
   */
  private int requestCount;
  /**
   * Reusable scratch buffer for log lines; each logging method clears it first, so two logging
   * calls must not interleave on one session.
   */
  private StringBuilder logBuffer = new StringBuilder();
  /**
   * Name recorded by logEnter so the matching logExit line can repeat it.
   */
  private String currentOperation;
  private String organizationName;
  /**
   * Protocol and host of the login reply's server URL plus a trailing slash; REST requests build
   * their URLs from it.
   */
  private String serverBaseUrl;
  private final HttpClient httpClient;  
  private Locale locale;
  private SessionHeader sessionHeader;
  /**
   * Metadata endpoint taken from the login reply.
   */
  String metadataServerUrl;
  /**
   * Endpoint address the WSDL supplied, stored before any login-host override.
   */
  String originalEndpoint;
  /**
   * HTTP policy of the SOAP conduit, captured in login and updated before every SOAP call.
   */
  private HTTPClientPolicy clientPolicy;
  /**
   * Created on the first login and kept for the session's life, so handlers added through
   * registerHandler survive a later login.
   */
  private RawResponseInterceptor headerInterceptor;
  /**
   * Built lazily by openConnection and reused afterwards.
   */
  private MetadataClient connection;
  /**
   * Holds the client name; this one instance is passed to every SOAP call.
   */
  private final CallOptions callOptions = new CallOptions();
  
  SforceSession(Logger logger) 
  {
    this.logger = logger;
    this.errorTranslator = new ErrorFactory(logger);
    // The REST client exists from construction on, before any login, with its user agent and the
    // default 60000 ms socket timeout already set.
    this.httpClient = createHttpClient();
    this.httpClient.getParams().setParameter("http.useragent", "Progress Software Salesforce Driver");
    this.httpClient.getParams().setParameter("http.socket.timeout", defaultTimeout);
    this.callOptions.setClient(clientName);
  }
  
  private final HttpClient createHttpClient() 
  {
    // The TLS factory registration runs before the client is constructed, keeping that order for
    // every session created.
    TlsSocketFactory.registerTlsFactory();
    return new HttpClient();
  }
  
  final MetadataClient openConnection(String metadataServerUrl, SforceSettings settings, CallBudget budget)
     throws SforceException 
  {
    // Only the first call builds and connects a MetadataClient; later calls return that same
    // client and ignore their arguments, including a different URL or budget.
    if (connection == null) 
    {
      connection = new MetadataClient(this);
      connection.connect(metadataServerUrl, settings, budget);
    }
    
    return connection;
  }
  
  final int getCallCount() 
  {
    return this.callCount;
  }
  
  final int getRequestCount() 
  {
    return this.requestCount;
  }
  
  final String getOrganizationName() 
  {
    return this.organizationName;
  }
  
  final String getServerBaseUrl() 
  {
    return this.serverBaseUrl;
  }
  
  final Locale getLocale() 
  {
    return this.locale;
  } 
 
  /**
   * Writes JVM heap figures at FINER in whole mebibytes, truncated by integer division: a maximum
   * of 536870912 bytes prints as 512. INUSE is total minus free.
   */
  private final void logMemoryUsage() 
  {
    Runtime rt = Runtime.getRuntime();
    long mem = rt.maxMemory();
    long total = rt.totalMemory();
    long free = rt.freeMemory();

    logBuffer.setLength(0);
    logBuffer.append("MEMORY USAGE # MAX: ");
    logBuffer.append(mem / (1024 * 1024));
    logBuffer.append(" TOTAL: ");
    logBuffer.append(total / (1024 * 1024));
    logBuffer.append(" FREE: ");
    logBuffer.append(free / (1024 * 1024));
    logBuffer.append(" INUSE: ");
    logBuffer.append((total - free) / (1024 * 1024));
    logger.finer(logBuffer.toString());
  }
 
  /**
   * Starts a log pair: at FINER it first writes heap usage, then records the operation for logExit
   * and writes WS_ENTER[callCount] operation # arguments at FINE. A null argument string leaves
   * the text after '#' empty.
   */
  final void logEnter(String operation, String arguments) 
  {
    if (logger.isLoggable(Level.FINER)) 
    {
      logMemoryUsage();
    }
    
    this.currentOperation = operation;
    logBuffer.setLength(0);
    logBuffer.append("WS_ENTER[");
    logBuffer.append(callCount);
    logBuffer.append("] ");
    logBuffer.append(operation);
    logBuffer.append(" # ");
    
    if (arguments != null) 
    {
      logBuffer.append(arguments);
    }
    logger.fine(logBuffer.toString());  
  }
  
  /**
   * Ends the pair begun by logEnter, naming whichever operation logEnter recorded last; the
   * bracketed count matches the entry line because nothing between the two increments callCount.
   */
  final void logExit(String arguments) 
  {
    logBuffer.setLength(0);
    logBuffer.append("WS_EXIT[");
    logBuffer.append(callCount); 
    logBuffer.append("] ");
    logBuffer.append(currentOperation);
    logBuffer.append(" # ");
    
    if (arguments != null) 
    {
      logBuffer.append(arguments);
    }
    logger.fine(logBuffer.toString());   
  } 
 
  /**
   * Converts the calendar to epoch milliseconds through GregorianCalendar and formats them with
   * DateTimeUtil; the callers here use it only for log text.
   */
  static String formatCalendar(XMLGregorianCalendar date) 
  {
    long ts = date.toGregorianCalendar().getTimeInMillis(); 
    return DateTimeUtil.formatMillis(ts);
  }

  /**
   * login must have run first, because headerInterceptor is only created there.
   */
  final void registerHandler(ResponseHandler handler) 
  {
    this.headerInterceptor.addHandler(handler);
  }
  
  /**
   * Synchronized on the class so concurrent first logins write the JVM-wide properties once. An
   * empty string or port 0 leaves the matching property untouched, so any value already present
   * remains.
   */
  private synchronized static void configureProxy(SforceSettings settings) 
  {
    if (!proxyConfigured) 
    {
      String proxyHost = settings.getProxyHost();
      int proxyPort = settings.getProxyPort();
      String proxyUser = settings.getProxyUser();
      String proxyPassword = settings.getProxyPassword();
      
      if (proxyHost.length() > 0) 
      {
        System.setProperty("http.proxyHost", proxyHost);
      }

      if (proxyPort != 0) 
      {
        System.setProperty("http.proxyPort", Integer.toString(proxyPort));
      }

      if (proxyUser.length() > 0) 
      {
        System.setProperty("http.proxyUser", proxyUser);
      }

      if (proxyPassword.length() > 0) 
      {
        System.setProperty("http.proxyPassword", proxyPassword);
      }

      // Set even when every setting was empty, so no later login revisits the properties.
      proxyConfigured = true;      
    }
  }
  
  /**
   * Reads the property inside doPrivileged so the read uses this code's own permissions rather
   * than the caller's; a PrivilegedActionException yields null and a CONFIG message.
   */
  final String getSystemProperty(final String property) 
  {
    String value = null;
    
    try 
    {
      value = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() 
      {
          public String run() 
          {
            return System.getProperty(property);
          }
        }
      );
    } 
    catch (PrivilegedActionException pe) 
    {
      if (logger.isLoggable(Level.CONFIG)) 
      {
        logger.config("Unable to get system property: " + property);
      }
    }
    return value;
  }  
  
  /**
   * Looks up a classpath resource inside doPrivileged. The anonymous action class lives in this
   * package, so a relative name such as partner.wsdl resolves beside these classes; a missing
   * resource gives null rather than an exception.
   */
  final URL getResource(final String name) throws SforceException 
  {
    URL url = null;
    
    try 
    {
      url = (URL)AccessController.doPrivileged(new PrivilegedExceptionAction() 
      {
        public Object run()
        {
          return this.getClass().getResource(name);
        }
      }
      );
    } 
    
    catch (PrivilegedActionException pe)
    {
      // Privilege failures reach callers as SforceException through the shared translator.
      throw this.errorTranslator.fromPrivilegedAction(pe);
    }
    
    return url;
  }
  
  /**
   * Builds CXF proxy credentials: user and password each come from the settings when non-empty,
   * otherwise from the matching system property. If both are still empty it returns null and login
   * leaves the conduit without proxy authorization; if only one is found, the other is sent as an
   * empty string.
   */
  final ProxyAuthorizationPolicy createProxyPolicy(SforceSettings settings)
     throws SforceException 
  {
    // If username or password specified from connect string, go with that value
    // Otherwise pick up system properties
    String proxyUser = settings.getProxyUser();
    String proxyPassword = settings.getProxyPassword();
    
    if (proxyUser.length() == 0) 
    {
      String value = this.getSystemProperty("http.proxyUser");
      if (value != null) 
      {
        proxyUser = value;
      }
    }

    if (proxyPassword.length() == 0) 
    {
      String value = this.getSystemProperty("http.proxyPassword");
      if (value != null) 
      {
        proxyPassword = value;
      }
    }
    
    if ((proxyUser.length() > 0) || (proxyPassword.length() > 0)) 
    {
      ProxyAuthorizationPolicy result = new ProxyAuthorizationPolicy();
      result.setUserName(proxyUser);
      result.setPassword(proxyPassword);
      return result;      
    }
    
    return null;
  }

  /**
   * Prepares and authenticates the SOAP port, filling soapPort, clientPolicy, sessionHeader,
   * sessionId and serverBaseUrl, which every other call in this class depends on.
   */
  final void login(SforceSettings settings, CallBudget budget)
    throws SforceException 
  {
    // Proxy properties are written before the service and conduit are created, so the first
    // connection can see them.
    configureProxy(settings);
    
    SforceService service = null;
    boolean enableCompression = false;
    
    // Only the value 1 turns on gzip; any other value leaves compression off.
    if (settings.getCompressData() == 1) 
    {
      enableCompression = true;
    }
    
    // The WSDL comes from the classpath, and its service address becomes the initial login
    // endpoint.
    URL url = getResource("partner.wsdl");
    service = new SforceService(url);
    soapPort = service.getSoap();
       
    // If the user set a login host then override the host of the
    // default endpoint with this value
    Map context = ((BindingProvider)soapPort).getRequestContext();
    // The endpoint lives in the JAX-WS request context; writing this key later redirects the port.
    String endpoint = (String)context.get("javax.xml.ws.service.endpoint.address");
    originalEndpoint = endpoint;
    
    String loginHost = settings.getLoginHost();
    
    // Only the host changes: the rebuilt URL keeps the protocol and file part (path and query),
    // but the three-argument URL constructor drops any explicit port, so the protocol default
    // applies. When the hosts already match, the address is left alone.
    if (loginHost != null) 
    {
      try 
      {  
        URL currentEndpoint = new URL(endpoint);
        String currentHost = currentEndpoint.getHost();
        
        if (!currentHost.equals(loginHost)) 
        {
          currentEndpoint = new URL(currentEndpoint.getProtocol(), loginHost, currentEndpoint.getFile());
          endpoint = currentEndpoint.toString();
          context.put("javax.xml.ws.service.endpoint.address", endpoint);
        }
      } 
      catch (MalformedURLException me) 
      {
        throw this.errorTranslator.fromMalformedUrl(me);
      }
    }
    
    // The CXF client behind the JAX-WS proxy exposes the HTTP conduit, whose policy object is kept
    // in clientPolicy for the per-call changes below.
    Client client = ClientProxy.getClient(soapPort);
    HTTPConduit conduit = (HTTPConduit) ((ClientImpl) client).getConduit();
    clientPolicy = (HTTPClientPolicy)conduit.getClient();
    ProxyAuthorizationPolicy proxyAuthorization = this.createProxyPolicy(settings);
    
    if (proxyAuthorization != null) 
    {
      conduit.setProxyAuthorization(proxyAuthorization);
    }

    List inFiltList = client.getInInterceptors();
    List outFiltList = client.getOutInterceptors();
    
    if (headerInterceptor == null) 
    {
      // Allocate the interceptor so that it lasts for the lifetime of the connection
      headerInterceptor = new RawResponseInterceptor();
    }
    
    // The interceptor is added to this port's chain on every login, while the object itself is
    // shared across logins.
    inFiltList.add(headerInterceptor);
    
    // Any non-zero logSoap adds CXF message logging in both directions.
    if (settings.getLogSoap() != 0) 
    {
      inFiltList.add(new LoggingInInterceptor());
      outFiltList.add(new LoggingOutInterceptor());
    }
    
    if (enableCompression) 
    {
      inFiltList.add(new GZIPInInterceptor());
      outFiltList.add(new GZIPOutInterceptor());
    }
    
    // The receive and connection timeouts both take the same millisecond value from settings.
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    // This only ever turns chunking off; when settings enable chunking, the policy keeps whatever
    // value it already has.
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    LoginResult lr = null;    
    boolean logFiner = logger.isLoggable(Level.FINE);
    
    try 
    {
      String userId = settings.getUserId();
      String passwd = settings.getPassword();
      String secToken = settings.getSecurityToken();
      // The password and security token are sent concatenated as one credential string.
      String passToken = passwd + secToken;
      callCount++;
      
      if (logFiner) 
      {
        logEnter("LOGIN", "SOAPADDRESS: " + endpoint + " | USERID: " + userId);
      }
      
      // The budget is consulted right before the remote call; if it throws, nothing is sent,
      // though callCount has already been incremented.
      budget.beforeCall();
      lr = soapPort.login(userId, passToken, null, this.callOptions);            
      GetUserInfoResult info = lr.getUserInfo();
      this.organizationName = info.getOrganizationName();
      
      // A sandbox organization gets " Sandbox" appended to its name.
      if (lr.isSandbox()) 
      {
        this.organizationName += " Sandbox";
      }
      
      String localeString = info.getUserLocale();
      // The locale string is split at its first underscore: "en_US" gives language "en" and
      // country "US", while "fr" gives a language-only locale. An empty string, or any exception
      // while building the Locale, falls back to the JVM default.
      boolean localeIsValid = localeString.length() > 0;
      
      if (localeIsValid) 
      {
        int nLeft = localeString.indexOf('_');
        boolean oneLang = nLeft < 0;
        
        try 
        {
          if (oneLang) 
          {
            this.locale = new Locale(localeString);
          } 
          else 
          {
            String lang = localeString.substring(0, nLeft);
            String country = localeString.substring(nLeft + 1);
            this.locale = new Locale(lang, country);
          }
        } 
        catch (Exception e ) 
        { 
          localeIsValid = false; 
        }
      }
      
      if (!localeIsValid) 
      {
        this.locale = Locale.getDefault();
      }
      
      if (logger.isLoggable(Level.CONFIG)) 
      {
        logger.config("locale init) string from login: " + localeString);
        logger.config("locale settings) language: " + this.locale.getLanguage() + 
          ", country: " + this.locale.getCountry());
      }
      
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    } 
    
    catch (LoginFault le) 
    {
      throw this.errorTranslator.fromLoginFault(le);
    } 
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    }
    
    catch (WebServiceException we)
    {
      // Only login passes true here; every other wrapper in this class that catches
      // WebServiceException passes false.
      throw this.errorTranslator.fromWebServiceException(we, true);
    }
    
    this.sessionId = lr.getSessionId();
    String serverUrl = lr.getServerUrl();
    this.metadataServerUrl = lr.getMetadataServerUrl();
    
    // From here on the port talks to the server URL from the login reply instead of the login
    // endpoint.
    context.put("javax.xml.ws.service.endpoint.address", serverUrl);
    // This header carries the session id on every later SOAP call.
    sessionHeader = new SessionHeader();
    sessionHeader.setSessionId(this.sessionId);
    URL serverEndpoint = null;

    try 
    {
      serverEndpoint = new URL(serverUrl);
    } 
    catch (MalformedURLException me) 
    {
      throw this.errorTranslator.fromMalformedUrl(me);
    }
    
    // Keeps only protocol and host, joined by "://" and closed with "/"; port, path and query are
    // dropped. Protocol "https" and host "h" give "https" + "://" + "h" + "/".
    this.serverBaseUrl = serverEndpoint.getProtocol();
    this.serverBaseUrl += "://";
    this.serverBaseUrl += serverEndpoint.getHost();
    this.serverBaseUrl += "/";

    if (logFiner) 
    {
      // the session id is a credential and is not written to the log
      logExit("ENDPOINT: " + serverUrl + " | SESSIONID: ********");
    }
  }
  
  /**
   * Runs a SOQL query. Like every SOAP wrapper below, it needs login to have run, reapplies this
   * call's timeouts to the shared conduit policy, counts the call before making it, and turns each
   * caught fault into an SforceException.
   */
  final QueryResult query(SforceSettings settings, CallBudget budget, String soql)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    QueryResult result = null;
    
    if (logFiner) 
    {
      logEnter("QUERY", "SOQL: " + soql);
    }
    
    try 
    {
      budget.beforeCall();
      // The trailing nulls leave the remaining optional headers unset; only the session header,
      // call options and the settings' query options are sent.
      result = soapPort.query(soql, sessionHeader, this.callOptions, settings.queryOptions, null, null, null);
    } 
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    }
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (MalformedQueryFault iq) 
    {
      throw this.errorTranslator.fromMalformedQueryFault(iq);
    } 
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    } 
    
    catch (InvalidQueryLocatorFault iql) 
    {
      throw this.errorTranslator.fromInvalidQueryLocatorFault(iql);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      String queryLocator = result.getQueryLocator();
      List<SObject> records = result.getRecords();
      // The exit line reports the batch size, counting a null record list as 0, plus the locator
      // that queryMore accepts to fetch the next batch.
      int objectCount = records == null ? 0 : records.size();
      logExit("SOBJECTS COUNT:" + objectCount + " LOCATOR: " + queryLocator);
    }

    return result;
  }
  
  /**
   * Same flow as query, but issues the service's queryAll operation and logs as QUERYALL.
   */
  final QueryResult queryAll(SforceSettings settings, CallBudget budget, String soql)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    QueryResult result = null;
    
    if (logFiner) 
    {
      logEnter("QUERYALL", "SOQL: " + soql);
    }
    
    try 
    {
      budget.beforeCall();
      result = soapPort.queryAll(soql, sessionHeader, this.callOptions, settings.queryOptions, null);
    } 
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    } 
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (MalformedQueryFault iq) 
    {
      throw this.errorTranslator.fromMalformedQueryFault(iq);
    } 
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    } 
    
    catch (InvalidQueryLocatorFault iql) 
    {
      throw this.errorTranslator.fromInvalidQueryLocatorFault(iql);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      String queryLocator = result.getQueryLocator();
      List<SObject> records = result.getRecords();
      int objectCount = records == null ? 0 : records.size();
      logExit("SOBJECTS COUNT:" + objectCount + " LOCATOR: " + queryLocator);
    }

    return result;
  }  
  
  /**
   * Fetches the next batch for a locator from query, queryAll or an earlier queryMore;
   * InvalidIdFault and InvalidSObjectFault are not among the faults caught here.
   */
  final QueryResult queryMore(SforceSettings settings, CallBudget budget, String locator)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    QueryResult result = null;
    
    if (logFiner) 
    {
      logEnter("QUERYMORE", "LOCATOR: " + locator);
    }
    
    try 
    {
      budget.beforeCall();
      result = soapPort.queryMore(locator, sessionHeader, this.callOptions, settings.queryOptions, null);
    } 
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    } 
    
    catch (InvalidQueryLocatorFault iql) 
    {
      throw this.errorTranslator.fromInvalidQueryLocatorFault(iql);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }
    
    catch (MalformedQueryFault iq) 
    {
      throw this.errorTranslator.fromMalformedQueryFault(iq);
    }

    if (logFiner) 
    {
      String queryLocator = result.getQueryLocator();
      List<SObject> records = result.getRecords();
      int objectCount = records == null ? 0 : records.size();
      logExit("SOBJECTS COUNT:" + objectCount + " LOCATOR: " + queryLocator);
    }

    return result;
  }
  
  /**
   * Fetches the given ids of one object type with the fields named in fieldList, in a single call.
   */
  final List<SObject> retrieve(SforceSettings settings, CallBudget budget, String fieldList, String sObjectType, List<String> ids)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<SObject> result = null;
    
    if (logFiner) 
    {
      // Only the number of ids is logged, not the ids themselves.
      logEnter("RETRIEVE", "OBJECT: " + sObjectType + " FIELDS: " + fieldList + " IDs length: " + ids.size());
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.retrieve(fieldList, sObjectType, ids, this.sessionHeader, this.callOptions, settings.queryOptions, null, null, null);
      // A null reply becomes the shared empty list, so callers and the exit log can call size()
      // without a null check.
      if (result == null) 
      {
        result = emptyRecords;
      }
    } 
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    } 
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (MalformedQueryFault iq) 
    {
      throw this.errorTranslator.fromMalformedQueryFault(iq);
    } 
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit("SOBJECTS COUNT: " + result.size());
    }

    return result;
  }
  
  /**
   * Sends all lead conversions in one call; only unexpected faults and transport exceptions are
   * translated here.
   */
  final List<LeadConvertResult> convertLead(SforceSettings settings, CallBudget budget, List<LeadConvert> leadConverts)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<LeadConvertResult> result = null;
    
    if (logFiner) 
    {
      logEnter("CONVERTLEAD",  "LeadConverts length: " + leadConverts.size());
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.convertLead(leadConverts, this.sessionHeader, this.callOptions, null, null, null, null, null, null, null, null, null);
    }
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit("CONVERTLEAD RESULT COUNT: " + result.size());
    }

    return result;
  }
  
  /**
   * Lists the objects available to the session; the exit log counts the entries from
   * getSobjects().
   */
  final DescribeGlobalResult describeGlobal(SforceSettings settings, CallBudget budget)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    DescribeGlobalResult result = null;
    
    if (logFiner) 
    {
      logEnter("DESCRIBEGLOBAL", null);
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.describeGlobal(this.sessionHeader, this.callOptions, null, null);
    }
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit("OBJECTCOUNT: " + result.getSobjects().size());
    }

    return result;
  }
  
  /**
   * Describes all named objects in a single call.
   */
  final List<DescribeSObjectResult> describeSObjects(SforceSettings settings, CallBudget budget, List<String> objectNames)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<DescribeSObjectResult> result = null;
    
    if (logFiner) 
    {
      StringBuilder sb = new StringBuilder();
      sb.append("OBJECTCOUNT: ");
      sb.append(objectNames.size());
      // At most 20 names go into the log line: with 25 names, the first 20 are joined by ", " and
      // ", ..." stands for the 5 left out.
      int maxToLog = Math.min(20, objectNames.size());
      sb.append(" Names: ");
      
      for (int i = 0; i < maxToLog; i++) 
      {
        if (i != 0) 
        {
          sb.append(", ");
        }
        sb.append(objectNames.get(i));
      }
      if (maxToLog < objectNames.size()) 
      {
        sb.append(", ...");
      }
      logEnter("DESCRIBESOBJECTS", sb.toString());
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.describeSObjects(objectNames, this.sessionHeader, this.callOptions, null,  null, null);
    }
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    }
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    } 
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }
    
    if (logFiner) 
    {
      logExit("Descriptions returned: " + result.size());
    }

    return result;
  }
  
  /**
   * Creates the records in one call and returns the service's save results; the exit line carries
   * no details.
   */
  final List<SaveResult> create(SforceSettings settings, CallBudget budget, List<SObject> records)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<SaveResult> result = null;
    
    if (logFiner) 
    {
      logEnter("CREATE", "ROWCOUNT: " + records.size());
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.create(records, this.sessionHeader, this.callOptions, null, null, null, null, null, null, 
          null, null, null, null, null, null, null);
    }
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    }
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit(null);
    }

    return result;
  }
  
  /**
   * Sends the records with externalIdFieldName as the match field; the field name and row count
   * are logged.
   */
  final List<UpsertResult> upsert(SforceSettings settings, CallBudget budget, String externalIdFieldName, List<SObject> records)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);  
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<UpsertResult> result = null;

    if (logFiner) 
    {
      logEnter("UPSERT", "EXTERNAL ID: " + externalIdFieldName + " ROWCOUNT: " + records.size());
    }

    try 
    {
      budget.beforeCall();
      result = this.soapPort.upsert(externalIdFieldName, records, this.sessionHeader, this.callOptions, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    } 
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    }
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit(null);
    }

    return result;
  }
  
  /**
   * Updates the records in one call, with the same fault mapping as create.
   */
  final List<SaveResult> update(SforceSettings settings, CallBudget budget, List<SObject> records)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<SaveResult> result = null;
    
    if (logFiner) 
    {
      logEnter("UPDATE", "ROWCOUNT: " + records.size());
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.update(records, this.sessionHeader, this.callOptions, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    } 
    
    catch (InvalidIdFault ie) 
    {
      throw this.errorTranslator.fromInvalidIdFault(ie);
    }
    
    catch (InvalidFieldFault iff) 
    {
      throw this.errorTranslator.fromInvalidFieldFault(iff);
    } 
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit(null);
    }

    return result;
  }
  
  /**
   * Deletes by id in one call; only unexpected faults and transport exceptions are translated, and
   * the exit line carries no details.
   */
  final List<DeleteResult> delete(SforceSettings settings, CallBudget budget, List<String> ids)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    List<DeleteResult> result = null;
    
    if (logFiner) 
    {
      logEnter("DELETE", "ROWCOUNT: " + ids.size());
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.delete(ids, this.sessionHeader, this.callOptions, null, null, null, null, null, null, null, null, null, null, null, null);
    }
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {
      logExit(null);
    }

    return result;
  }
  
  /**
   * Asks the server for its current time; at FINE the returned timestamp is formatted with
   * formatCalendar for the exit line.
   */
  final GetServerTimestampResult getServerTimestamp(SforceSettings settings, CallBudget budget)
    throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    GetServerTimestampResult result = null;
    
    if (logFiner) 
    {
      logEnter("GETSERVERTIMESTAMP", null);
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.getServerTimestamp(this.sessionHeader, this.callOptions, null);
    }
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (WebServiceException we) 
    {
      throw this.errorTranslator.fromWebServiceException(we, false);
    }

    if (logFiner) 
    {  
      String ts = SforceSession.formatCalendar(result.getTimestamp());
      logExit("TIMESTAMP: " + ts);
    }
    
    return result;
  }

  /**
   * Requests the ids of objectType records changed between start and end. Both bounds are
   * formatted for the entry log, and the exit log adds the id count and the latest date covered;
   * UnexpectedErrorFault and InvalidSObjectFault are mapped through the translator.
   */
  final GetUpdatedResult getUpdated(String objectType, XMLGregorianCalendar start,
    XMLGregorianCalendar end, SforceSettings settings, CallBudget budget) throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    GetUpdatedResult result = null;
    
    if (logFiner) 
    {
      String startD = SforceSession.formatCalendar(start);
      String endD = SforceSession.formatCalendar(end);
      logEnter("GETUPDATED", "OBJECT TYPE: " + objectType + " START DATE: " + startD + " END DATE: " + endD);
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.getUpdated(objectType, start, end, this.sessionHeader, this.callOptions, null);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    }
    
    if (logFiner) 
    {
      String latestDate = SforceSession.formatCalendar(result.getLatestDateCovered());
      logExit("ID COUNT: " + result.getIds().size() + " LATEST DATE COVERED: " + latestDate);
    }
    
    return result;
  }
  
  /**
   * Like getUpdated but for deleted records; the exit log adds the deleted-record count, the
   * latest date covered and the earliest date available.
   */
  final GetDeletedResult getDeleted(String objectType, XMLGregorianCalendar start,
    XMLGregorianCalendar end, SforceSettings settings, CallBudget budget) throws SforceException 
  {
    boolean logFiner = logger.isLoggable(Level.FINE);
    clientPolicy.setReceiveTimeout(settings.timeoutMillis);
    clientPolicy.setConnectionTimeout(settings.timeoutMillis);
    
    if (!settings.isHttpChunkingEnabled()) 
    {
      clientPolicy.setAllowChunking(false);
    }
    
    callCount++;
    GetDeletedResult result = null;
    
    if (logFiner) 
    {
      String startD = SforceSession.formatCalendar(start);
      String endD = SforceSession.formatCalendar(end);
      logEnter("GETDELETED", "OBJECT TYPE: " + objectType + " START DATE: " + startD + " END DATE: " + endD);
    }
    
    try 
    {
      budget.beforeCall();
      result = this.soapPort.getDeleted(objectType, start, end, this.sessionHeader, this.callOptions, null);
    } 
    
    catch (UnexpectedErrorFault use) 
    {
      throw this.errorTranslator.fromUnexpectedFault(use);
    }
    
    catch (InvalidSObjectFault iso) 
    {
      throw this.errorTranslator.fromInvalidSObjectFault(iso);
    }
    
    if (logFiner) 
    {
      String latestDate = SforceSession.formatCalendar(result.getLatestDateCovered());
      String earliestDate = SforceSession.formatCalendar(result.getEarliestDateAvailable());
      logExit("DELETED ROW COUNT: " + result.getDeletedRecords().size() + " LATEST DATE COVERED: " + latestDate + " EARLIEST DATE AVAILABLE: " + earliestDate);
    }
    
    return result;
  }
  
  /**
   * Reads the list of reports into the loader's tables.
   */
  final void loadTables(TypeSpecLoader loader, SforceSettings settings)
    throws SforceException 
  {
    // The loader is passed as the request object, so it builds the URL and consumes the response
    // body itself.
    executeRestGet(loader, settings);
  }
  
  /**
   * Performs one authenticated GET described by the RequestBase, which supplies the URL from
   * serverBaseUrl and the label for logs, chooses how the session is passed, builds the error for
   * a non-200 status, and parses a successful body. login must have run, since serverBaseUrl and
   * sessionId come from it.
   */
  final void executeRestGet(RequestBase request, SforceSettings settings)
    throws SforceException 
  {
    GetMethod rawRequest = null;
    // The timeout goes into the shared client parameters, so it stays in force for later REST
    // calls until one of them sets it again.
    this.httpClient.getParams().setParameter("http.socket.timeout", settings.timeoutMillis);
    String server = request.buildUrl(this.serverBaseUrl);
    String type = request.getType();
    
    if (logger.isLoggable(Level.FINE)) 
    {
      if (logger.isLoggable(Level.FINER)) 
      {
        logMemoryUsage();
      }
      logger.fine("REST " + type + ": " + server);
    }
    
    try 
    {
      rawRequest = new GetMethod(server);
      
      // The request decides whether the session id travels in a sid cookie or in the
      // X-SFDC-Session header.
      if (request.usesCookieSession()) 
      {
        rawRequest.setRequestHeader("Cookie", "sid=" + this.sessionId);
      } 
      else 
      {
        rawRequest.setRequestHeader("X-SFDC-Session", this.sessionId);
      }
      
      // Incremented before execution, so failed requests are counted too.
      this.requestCount++;
      InputStream in = null;
      int statusCode = this.httpClient.executeMethod(rawRequest);
      
      if (logger.isLoggable(Level.FINE)) 
      {
        logger.fine("REST " + type + " RETURNED: " + statusCode);
      }
      
      // At FINEST the whole body is read into memory, logged as UTF-8, and replayed through a
      // ByteArrayInputStream, because the response stream can be consumed only once.
      if (logger.isLoggable(Level.FINEST)) 
      {
        Header h = rawRequest.getResponseHeader("Content-Type");
        
        if (h != null)
        {
          logger.finest("REPORT " + type + " RESPONSE CONTENT TYPE: " + h.getValue());
        }
        
        byte[] bytes = rawRequest.getResponseBody();
        String body = new String(bytes, "UTF-8");
        logger.finest("REPORT " + type + " RESPONSE: \n" + body);
        in = new ByteArrayInputStream(bytes);
      } 
      
      else 
      {
        in = rawRequest.getResponseBodyAsStream();
      }
      
      // Any status other than 200 goes to the request to build the exception, with the body stream
      // passed along so it can read error details.
      if (statusCode != 200) 
      {
        throw request.createError(statusCode, in);
      }

      // The stream is closed only after processResponse returns normally; the finally block
      // releases the connection on every path, including error statuses and exceptions.
      if (in != null) 
      {
        request.processResponse(in);
        in.close();
      }
    } 
    
    catch (HttpException he) 
    {
      throw this.errorTranslator.fromHttpException(he);
    } 
    
    catch (IOException ie) 
    {
      throw this.errorTranslator.fromIOException(ie);
    } 
    
    finally 
    {
      if (rawRequest != null) 
      {
        rawRequest.releaseConnection();
      }
    }
  }
  
  /**
   * Same flow as executeRestGet for a POST: the request writes its own body, and both 200 and 201
   * count as success.
   */
  final void executeRestPost(RequestBase postRequest, SforceSettings settings)
    throws SforceException 
  {
    PostMethod rawRequest = null;
    this.httpClient.getParams().setParameter("http.socket.timeout", settings.timeoutMillis);
    String server = postRequest.buildUrl(this.serverBaseUrl);
    String type = postRequest.getType();
    
    if (logger.isLoggable(Level.FINE)) 
    {
      if (logger.isLoggable(Level.FINER)) 
      {
        logMemoryUsage();
      }
      logger.fine("HTTP POST " + type + ": " + server);
    }
    
    try 
    {
      rawRequest = new PostMethod(server);
      
      if (postRequest.usesCookieSession()) 
      {
        rawRequest.setRequestHeader("Cookie", "sid=" + this.sessionId);
      } 
      
      else 
      {
        rawRequest.setRequestHeader("X-SFDC-Session", this.sessionId);
      }
      
      // The body has to be in place before executeMethod sends the request.
      postRequest.writeBody(rawRequest);      
      this.requestCount++;
      InputStream in = null;
      int statusCode = this.httpClient.executeMethod(rawRequest);
      
      if (logger.isLoggable(Level.FINE)) 
      {
        logger.fine("HTTP POST " + type + " RETURNED: " + statusCode);
      }
      
      if (logger.isLoggable(Level.FINEST)) 
      {
        Header h = rawRequest.getResponseHeader("Content-Type");
        
        if (h != null) 
        {
          logger.finest("REPORT " + type + " RESPONSE CONTENT TYPE: " + h.getValue());
        }
        
        byte[] bytes = rawRequest.getResponseBody();
        
        // A null body leaves in null, so the status check hands null to createError and
        // processResponse is skipped.
        if (bytes != null) 
        {
          String body = new String(bytes, "UTF-8");
          logger.finest("HTTP POST " + type + " RESPONSE: \n" + body);
          in = new ByteArrayInputStream(bytes);
        }
      } 
      else 
      {
        in = rawRequest.getResponseBodyAsStream();
      }
      
      if (statusCode != 201 && statusCode != 200) 
      {
        throw postRequest.createError(statusCode, in);
      }
      
      if (in != null) 
      {
        postRequest.processResponse(in);
        in.close();
      }
    } 
    
    catch (HttpException he) 
    {
      throw this.errorTranslator.fromHttpException(he);
    } 
    
    catch (IOException ie) 
    {
      throw this.errorTranslator.fromIOException(ie);
    } 
    
    finally 
    {
      if (rawRequest != null) 
      {
        rawRequest.releaseConnection();
      }
    }
  }
  
  /**
   * Reports whether both the proxy host and proxy port system properties are non-empty, read
   * inside doPrivileged; a missing property counts as empty, and a privileged-action failure gives
   * false. Proxy user and password are not considered.
   */
  final boolean isProxyConfigured() 
  {
    boolean isProxyEnabled = false;
    
    try 
    {
      isProxyEnabled = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() 
      {
          public Boolean run() throws IOException 
          {
            boolean proxyHostIsDefined = System.getProperty("http.proxyHost", "").length() > 0;
            boolean proxyPortIsDefined = System.getProperty("http.proxyPort", "").length() > 0;
            return Boolean.valueOf(proxyHostIsDefined && proxyPortIsDefined);
          }
      }).booleanValue();
    } 
    catch (PrivilegedActionException pe)
    {
      isProxyEnabled = false;
    }
    
    return isProxyEnabled;
  }
}
