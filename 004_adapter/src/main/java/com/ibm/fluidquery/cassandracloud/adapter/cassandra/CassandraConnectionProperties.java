/*
 * Reads the Cassandra connection settings out of a connection URL and stores them as typed fields.
 * The static block registers each accepted property name in KNOWN_PROPERTIES before any instance
 * can exist. The constructor passes that map, the URL and the error handler to ConfigurableBase,
 * then calls loadProperties, which reads each value with its default, turns the authentication
 * method and the read/write consistency into internal codes, and checks the fetch size. After that
 * the object is read through getters, and setKeyspaceName is the one setter declared here.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.DriverContext;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.jdbc.cassandrabase.CassandraConnectionInfo;

import java.util.HashMap;

public class CassandraConnectionProperties
	extends com.ibm.fluidquery.cassandracloud.adapter.ConfigurableBase
{   
	
    private static String revisionTag = "$Revision: #12 $";
    
    // The cassandra driver name
    public static final String DRIVER_NAME                      = "cassandra";

    // Our default port
    public static final int DEFAULT_PORT                        = 9042;

    // Names for our properties.
    public static final String SERVER_NAME_PROPERTY             = "servername";  
    /**
     * Property names are all lowercase and are registered in KNOWN_PROPERTIES under these exact
     * strings.
     */
    public static final String PORT_NUMBER_PROPERTY             = "portnumber";
    public static final String TCP_SOCKET_LINGER_PROPERTY       = "tcpsocketlinger";
    public static final String KEYSPACE_NAME_PROPERTY           = "keyspacename";
    public static final String USER_ID_PROPERTY                 = "userid";
    public static final String PASSWORD_PROPERTY                = "password";
    public static final String DATABASE_NAME_PROPERTY           = "databasename";
    public static final String ENABLE_TEST_PROCS_PROPERTY       = "enabletestprocs";
    /**
     * Used as the row fetch size when the URL has no nativefetchsize value.
     */
    public static final int DEFAULT_FETCH_SIZE                  = 10000;
    public static final String NATIVE_FETCH_SIZE_PROPERTY       = "nativefetchsize";

    // The system keyspace name.
    public static final String SYSTEM_KEYSPACE                  = "system";
    /**
     * Both consistency properties default to QUORUM_CONSISTENCY in loadProperties, which holds the
     * same text as this constant.
     */
    public static final String DEFAULT_CONSISTENCY              = "quorum";
    public static final short DEFAULT_CONSISTENCY_CODE          = 4;
	public static final String QUORUM_CONSISTENCY               = "quorum";
    public static final String READ_CONSISTENCY_PROPERTY        = "readconsistency";
    public static final String WRITE_CONSISTENCY_PROPERTY       = "writeconsistency";
    
    // Our set of known properties
    static HashMap<String,String>KNOWN_PROPERTIES               = new HashMap<String,String>();
    
    /**
     * Its value is parsed case-insensitively by parseAuthenticationMethod into one of the
     * AUTH_METHOD_* codes below.
     */
    public static final String AUTHENTICATION_METHOD_PROPERTY   = "authenticationmethod";

    // Recognized values for the authentication method.
    public static final String AUTH_NONE                        = "none";
    public static final String AUTH_USER_ID_PASSWORD            = "useridpassword";
    public static final String AUTH_ENCRYPTED_USER_ID_PASSWORD  = "encrypteduseridpassword";
    
    // Internal values of the authentication method.
    public static final int AUTH_METHOD_NONE                    = 0;
    /**
     * This is the default code, both before loadProperties runs and for any value that is empty or
     * not recognized.
     */
    public static final int AUTH_METHOD_USER_ID_PASSWORD        = 1;
    public static final int AUTH_METHOD_ENCRYPTED               = 2;
    
    static {
        // This block runs once, when the class is initialised, so the map is complete before any
        // constructor passes it to the base class; any new property must be added here too.
        addDefaultProperties(KNOWN_PROPERTIES);
        addProperty(KNOWN_PROPERTIES, PASSWORD_PROPERTY);
        addProperty(KNOWN_PROPERTIES, USER_ID_PROPERTY);

        addProperty(KNOWN_PROPERTIES, SERVER_NAME_PROPERTY);
        addProperty(KNOWN_PROPERTIES, PORT_NUMBER_PROPERTY);
        addProperty(KNOWN_PROPERTIES, DATABASE_NAME_PROPERTY);
        addProperty(KNOWN_PROPERTIES,
                                         TCP_SOCKET_LINGER_PROPERTY);
        addProperty(KNOWN_PROPERTIES, ENABLE_TEST_PROCS_PROPERTY);
        addProperty(KNOWN_PROPERTIES, KEYSPACE_NAME_PROPERTY);
        addProperty(KNOWN_PROPERTIES, AUTHENTICATION_METHOD_PROPERTY);
        
        addProperty(KNOWN_PROPERTIES, READ_CONSISTENCY_PROPERTY);
        addProperty(KNOWN_PROPERTIES, WRITE_CONSISTENCY_PROPERTY);
        addProperty(KNOWN_PROPERTIES, NATIVE_FETCH_SIZE_PROPERTY);

    }

    // Our properties
    private String password;
    private String userId;
    private String databaseName;
    private String connectionLabel;
    private int enableTestProcs;
    private String serverName;
    private int portNumber;

    private int tcpSocketLinger;
    private int socketTimeout;

    // The default is to use username/password authentication.
    private int authenticationMethod    = AUTH_METHOD_USER_ID_PASSWORD;
    
    /**
     * Checked in loadProperties to be zero or more, so zero is accepted.
     */
    private int nativeFetchSize;
    
    /**
     * Holds the codes returned by AbstractStatement.parseConsistency for the read and write
     * consistency text.
     */
    private short readConsistency;
    private short writeConsistency;
    
    private String keyspaceName;

    /**
     * Set once in the constructor and holds only server name and port, for example
     * "servername=db1;portnumber=9042;".
     */
    private String connectionString;


    /**
     * Throws SqlException when the base class or loadProperties rejects a value, for example a
     * negative nativefetchsize.
     */
    public CassandraConnectionProperties(String connectionURL, DriverContext errorHandler)
            throws SqlException {

        // The base class needs KNOWN_PROPERTIES and the URL before loadProperties can look up any
        // value.
        super(KNOWN_PROPERTIES, connectionURL, errorHandler);

        // Pick up the properties
        loadProperties();

        // Build the connection string... first, the server name and port number.
        StringBuilder sb = new StringBuilder();
        // The summary is built after loadProperties, so it shows the loaded server name or its
        // default "".
        sb.append(SERVER_NAME_PROPERTY);
        sb.append("=");
        sb.append(serverName);
        sb.append(";");
        sb.append(PORT_NUMBER_PROPERTY);
        sb.append("=");
        sb.append(portNumber);
        sb.append(";");

        // The string is taken at this point, so it ends with the port entry and anything appended
        // to the builder later is not part of it.
        connectionString = sb.toString();
        
        // The password is appended only after the connection string was taken.
        sb.append(";");
        sb.append(password);
    }

    @Override
    protected void loadProperties() throws SqlException
    {

        // The base class loads its own defaults first; the getters used below depend on what it
        // has parsed.
        super.loadProperties();

        // The string properties default to an empty string and not to null, so callers get "" when
        // a value is absent.
        password    = getStringProperty(PASSWORD_PROPERTY, "");
        userId      = getStringProperty(USER_ID_PROPERTY, "");
        serverName  = getStringProperty(SERVER_NAME_PROPERTY, "");
        portNumber  = getIntProperty(PORT_NUMBER_PROPERTY, DEFAULT_PORT);
        databaseName = getStringProperty(DATABASE_NAME_PROPERTY, "");
        // A value of -1 means the property was not given.
        tcpSocketLinger = getIntProperty(TCP_SOCKET_LINGER_PROPERTY, -1);
        keyspaceName = getStringProperty(KEYSPACE_NAME_PROPERTY, "");
        enableTestProcs = getIntProperty(ENABLE_TEST_PROCS_PROPERTY, 0);
        
        // Determine the requested authentication method.        
        String authMethodString = getStringProperty(AUTHENTICATION_METHOD_PROPERTY, AUTH_USER_ID_PASSWORD);
        // For example "NONE" gives AUTH_METHOD_NONE, while "kerberos" or an empty value gives
        // AUTH_METHOD_USER_ID_PASSWORD.
        authenticationMethod = parseAuthenticationMethod(authMethodString);
        
        // Validate the consistency.
        readConsistency = AbstractStatement.parseConsistency(
            getStringProperty(READ_CONSISTENCY_PROPERTY, QUORUM_CONSISTENCY));
        
        // When a consistency property is missing, both read and write consistency are parsed from
        // "quorum".
        writeConsistency = AbstractStatement.parseConsistency(
            getStringProperty(WRITE_CONSISTENCY_PROPERTY, QUORUM_CONSISTENCY));
        
        nativeFetchSize = getIntProperty(NATIVE_FETCH_SIZE_PROPERTY, DEFAULT_FETCH_SIZE);
        
        // The allowed range reported in the error is 0 to Integer.MAX_VALUE, so only negative
        // values are rejected.
        if(nativeFetchSize < 0)
            throw errors.outOfRange(NATIVE_FETCH_SIZE_PROPERTY, 0, Integer.MAX_VALUE);
       
    }

    public int getNativeFetchSize()
    {
    	return nativeFetchSize;
    }
    
    public short getReadConsistency()
    {
    	return readConsistency;
    }

    public short getWriteConsistency()
    {
    	return writeConsistency;
    }

    @Override
    public String getConnectionString()
    {
        return connectionString;
    }

    public String getConnectionLabel()
    {
        return connectionLabel;
    }

    public String getPassword()
    {
        return password;
    }
    
    public String getUserId()
    {
        return userId;
    }
    
    public int getEnableTestProcs()
    {
        return enableTestProcs;
    }

    public String getServerName() {
        return serverName;
    }

    public int getPortNumber() {
        return portNumber;
    }
    
    public String getDatabaseName() {
        return databaseName;
    }
    
    public int getTcpSocketLinger() {
        return tcpSocketLinger;
    }
    
    public int getSocketTimeout() {
        return socketTimeout;
    }
    
    public String getKeyspaceName()
    {
        return keyspaceName;
    }
    
    /**
     * Only the field changes; connectionString holds no keyspace, so it stays valid.
     */
    public void setKeyspaceName(String keyspaceName)
    {
        this.keyspaceName = keyspaceName;
    }

    // We need to tell our base about our secret/masked fields
    @Override
    protected boolean isSecretProperty (String property)
    {
        // Only PASSWORD_PROPERTY, matched exactly and with case, counts as secret; every other
        // name returns false.
        boolean result = false;

        if (PASSWORD_PROPERTY.equals(property))
        {
           result = true; 
        }
        
        return result;
    }

    /**
     * Turns the connection id into a decimal string; conn must not be null.
     */
    public static String toIdString(CassandraConnectionInfo conn)
    {
        return String.valueOf( conn.getConnectionId() );
    }
    
    public int getAuthenticationMethod()
    {
    	return authenticationMethod;
    }
    
    /**
     * Static and separate from instance state, so callers can parse an authentication method
     * string without a properties object.
     */
    public static int parseAuthenticationMethod(String authMethodString) {
    	
    	int result = AUTH_METHOD_USER_ID_PASSWORD;
    	
        // A null or empty string skips all comparisons and keeps the user id/password default.
        if (authMethodString != null && authMethodString.length() > 0) {
        	
            // The string is lowercased so that any letter case matches the lowercase AUTH_*
            // constants.
            String authString = authMethodString.toLowerCase();

            if (authString.equals(AUTH_NONE)) {
            	result = AUTH_METHOD_NONE;
            } else if (authString.equals(AUTH_USER_ID_PASSWORD)) {
            	result = AUTH_METHOD_USER_ID_PASSWORD;
            } else if (authString.equals(AUTH_ENCRYPTED_USER_ID_PASSWORD)) {
            	result = AUTH_METHOD_ENCRYPTED;
            }
        }        
        return result;
    }
}
