/*
 * Creates the Salesforce adapter's connections, metadata adapters, name filters, type specs and
 * table adapters. Class loading sets the level of four library loggers from the
 * DDTEK.cxfLoggerLevel system property (OFF by default), reads the build id from
 * sforce.properties, and applies the TLS protocol property once. Connection properties and
 * settings are cached per data-source string in static tables that all factories share. Login
 * sessions are cached per factory instance, keyed by the settings' full connection key, and a
 * login is made only the first time a key is seen.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.jdbc.sforce.SforceDriver;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterBase2;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterContext;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterSettings;
import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionContext;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.sforcecloud.adapter.TypeSpec;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataFilter;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforceutil.PropertiesLoader;
import com.ibm.fluidquery.sforceutil.ResourceException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionFactory extends ConnectionContext {
    static String revision = "$Revision: #4 $";
    
    /**
     * Set after each new login to the last path segment of that session's original endpoint.
     * Because the field is static, the most recent login made by any factory wins.
     */
    public static String lastServiceName = null;
    
    public static final String PRODUCT_NAME = "Salesforce";

    /**
     * Holds the "buildid" value from sforce.properties, or "????" when the resource cannot be
     * loaded or has no such key.
     */
    public static final String buildId;
    
    final Logger logger;
    final ErrorFactory errorFactory;
    
    /**
     * Keyed by the data-source string with null turned into "". The table is static, so every
     * factory shares one ConnectionProperties object per data source.
     */
    private static Hashtable<String, ConnectionProperties> propertiesCache = new Hashtable<String, ConnectionProperties>();
    private static Hashtable<String, SforceSettings> settingsCache = new Hashtable<String, SforceSettings>();
    /**
     * Unlike the two caches above, this map belongs to the instance, so each factory logs in on
     * its own.
     */
    private HashMap<String, SforceSession> sessions = new HashMap<String, SforceSession>();
    
    
    /**
     * In java.util.logging the LogManager holds loggers only weakly. These strong static
     * references keep each logger, and the level set on it below, from being collected.
     */
    static final Logger reflectionLogger;
    static final Logger sforceServiceLogger;
    static final Logger metadataServiceLogger;
    static final Logger phaseLogger;

    static {
    	// Unless the system property names a level, the SOAP and CXF loggers below are switched
    	// off.
    	Level cxfLoggerLevel = Level.OFF;
    	
    	try {
    		String setting = System.getProperty("DDTEK.cxfLoggerLevel");
    		
    		if (setting != null)
    			cxfLoggerLevel = Level.parse(setting);
		} catch (Throwable t) {
			Logger log = Logger.getLogger("datadirect.cloud.adapter");
			log.log(Level.CONFIG, "Unable to process DDTEK.cxfLoggerLevel", t);
		}
		
    	reflectionLogger = Logger.getLogger("org.apache.cxf.service.factory.ReflectionServiceFactoryBean");
    	reflectionLogger.setLevel(cxfLoggerLevel);
    	
    	sforceServiceLogger = Logger.getLogger("com.sforce.soap.partner.SforceService");
    	sforceServiceLogger.setLevel(cxfLoggerLevel);
    	
    	metadataServiceLogger = Logger.getLogger("com.sforce.soap._2006._04.metadata.MetadataService");
    	metadataServiceLogger.setLevel(cxfLoggerLevel);
    	
		phaseLogger = Logger.getLogger("org.apache.cxf.phase.PhaseInterceptorChain");
    	phaseLogger.setLevel(cxfLoggerLevel);

    	String tmpBuildId = "????";
		try {
			PropertiesLoader cache = new PropertiesLoader(new SforceDriver().getClass(), "sforce.properties");
	        tmpBuildId = cache.getProperties().getProperty("buildid", tmpBuildId);
		} catch (ResourceException e) {
			tmpBuildId = "????";
		}
		buildId = tmpBuildId;
		
		// This runs once, during class initialisation, before any instance of this factory can
		// make a connection.
		TlsSocketFactory.applyProtocolsProperty();
    }
    
    public ConnectionFactory(String id) {
        // The logger name comes from the id; for example, "sforce" gives
        // "com.ibm.fluidquery.sforcecloud.adapter.sforce". The ErrorFactory logs through this same
        // logger.
        logger = Logger.getLogger("com.ibm.fluidquery.sforcecloud.adapter." + id);
        errorFactory = new ErrorFactory(logger);
    }

    @Override
    public AdapterConnection createConnection(AdapterContext appContext,
		AdapterSettings sourceSettings, MetadataContext metadataContext) throws SforceException 
    {
        // The cast requires the settings to be an SforceSettings, which is the type getSettings
        // returns; any other type throws ClassCastException.
        return new SforceAdapter(this, appContext, (SforceSettings) sourceSettings, metadataContext);
    }
    
    @Override
    public ConnectionInfo getConnectionInfo(String dsValue) throws SforceException
    {
    	// Hashtable rejects null keys, so null is mapped to "". As a result, null and the empty
    	// string share one cache entry.
    	if (dsValue == null)
    		dsValue = "";
    	
		// Only the first call for a data source parses its properties; every later call returns
		// that same object.
		ConnectionProperties properties = propertiesCache.get(dsValue);
		
		if (properties == null)
		{
			properties = new ConnectionProperties(dsValue, errorFactory);
			propertiesCache.put(dsValue, properties);
		}
		
		return properties;
    }
   
    @Override
    public AdapterSettings getSettings(String dsValue) throws SforceException
    {
    	if (dsValue == null)
    		dsValue = "";
    	
		SforceSettings settings = settingsCache.get(dsValue);
		
		if (settings == null)
		{
			settings = new SforceSettings(dsValue, errorFactory);
			settingsCache.put(dsValue, settings);
		}
		
		return settings;
    }
    
    final SforceSession getSession(Logger logger, SforceSettings settings, CallBudget callBudget) throws SforceException {
    	SforceSession session = sessions.get(settings.fullConnectionKey);
    	
    	if (session == null)
    	{
    		session = new SforceSession(logger);
    		// If login throws, the put below is skipped, so nothing is cached and the next call
    		// tries to log in again.
    		session.login(settings, callBudget);
    		sessions.put(settings.fullConnectionKey, session);
    		String endPoint = session.originalEndpoint;
    		lastServiceName = endPoint.substring(endPoint.lastIndexOf('/')+1);
    	}
    	
    	return session;
	}

@Override
public BaseMetadataAdapter createMetadataAdapter(ConnectionInfo info) throws SforceException {
	// The info must be the ConnectionProperties object that getConnectionInfo returns; the cast
	// fails for any other ConnectionInfo.
	ConnectionProperties properties = (ConnectionProperties) info;
	// The adapter reads the settings of the same data source as the properties.
	return new SforceMetadataAdapter((SforceSettings) getSettings(properties.getDataSource()), properties);
}

/** The filter that names the tables and columns of the schema as the connection's schema options say. */
public MetadataFilter createMetadataFilter(ConnectionInfo info) {
	// As in createMetadataAdapter, the info must be a ConnectionProperties. The filter shares this
	// factory's ErrorFactory and therefore its logger.
	return new SforceNameFilter((ConnectionProperties) info, errorFactory);
}

@Override
public TypeSpec createTypeSpec() throws SforceException {
	return new SforceFieldDefinition();
}

@Override
public AdapterBase2 createTableAdapter(MetadataContext context)
		throws SforceException {
	return new CustomObjectTable(context);
}

}
