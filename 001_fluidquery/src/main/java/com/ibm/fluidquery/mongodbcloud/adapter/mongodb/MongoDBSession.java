package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.BatchExecutor;
import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.mongodbcloud.adapter.DatabaseAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.FieldReference;
import com.ibm.fluidquery.mongodbcloud.adapter.RefreshProperties;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultRows;
import com.ibm.fluidquery.mongodbcloud.adapter.SessionContext;
import com.ibm.fluidquery.mongodbcloud.adapter.TableHandle;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.JoinRelation;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MapDefinition;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterSpec;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.ConnectionListener;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.SocketConnection;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.AuthCommand;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocument2;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonDoubleField;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonStringField;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireProtocolSession;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Expression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnDefinition;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.SchemaTool;
import com.ibm.fluidquery.mongodbcloud.sql.Parameters;
import com.ibm.fluidquery.mongodbcloud.sql.SortItem;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.SqlExpression;
import com.ibm.fluidquery.mongodbcloud.sql.ColumnExpression;
import com.ibm.fluidquery.mongodbcloud.sql.NameExpression;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FileAccess;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FunctionDescriptor;
import com.ibm.fluidquery.mongodbcloud.sql.lib.MessageBuilder;
import com.ibm.fluidquery.mongodbcloud.sql.lib.TextBuffer;
import com.ibm.fluidquery.mongodbutil.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

/**
 *<p>MongoDB session object.</p>
 */
public class MongoDBSession extends BaseSession 
        implements ConnectionListener,
                   ColumnDefinition
{
    //-----------------------------------------------------------------------------------------
    //  Constants
    //-----------------------------------------------------------------------------------------
    
    private static String revision = "$Revision: #17 $";            // Code modification revision.

    //-----------------------------------------------------------------------------------------
    //  Instance data
    //-----------------------------------------------------------------------------------------
    
    /**
     *<p>DatabaseAdapter that allocated this session.</p>
     */
    private MongoDBAdapter factory;

    /**
     *<p>Client connection options.</p>
     */
    private MongoDBProperties options;

    /**
     *<p>Connection exception builder.</p>
     */
    private MongoDbErrorFactory errors;
    
    /**
     *<p>Database connection.</p>
     */
    private WireProtocolSession connection;

    /**
     *<p>Authenticator object.</p>
     */
    private AuthCommand authenticator;
    
    /**
     *<p>Zero element empty array.</p>
     */
    static final byte[] EMPTY_BYTES = new byte[0];
    
    /**
     *<p>Output message builder.</p>
     */
    public final MessageBuilder messageBuilder;

    /**
     *<p>Buffer for text values.</p>
     */
    private char[] charBuffer = Parameters.EMPTY_CHARS;

    /**
     *<p>Buffer for byte values.</p>
     */
    private byte[] byteBuffer = EMPTY_BYTES;

    /**
     *<p>String output buffer.</p>
     */
    StringBuilder stringBuilder = new StringBuilder(2048);
    
    /**
     *<p>Text buffer for SQL text expressions.</p>
     */
    TextBuffer textBuffer;
    /**
     *<p>Column discovery sample size option.</p>
     */
    int columnDiscoverySampleSize;              
    /**
     *<p>Default VARCHAR size option.</p>
     */
    int defaultVarcharSize;              
    /**
     *<p>Leading underscore replacement option.</p>
     */
   String leadingUnderscoreReplacement;             	
/**
     *<p>Do not expose leading underscore.</p>
     */
    boolean strictMode;           	
    /**
     *<p>Schema format option.</p>
     */
    String schemaFormat;
    /**
     *<p>Sample set option.</p>
     */
    String sampleSet;                 
    /**
     *<p>MongoDB server capabilities and settings.</p>
     */
    ServerSettings serverState;
    /**
     *<p>Current query cursor.</p>
     */
    MongoExpressionGenerator queryCursor;

    /**
     *<p>Read preference document sent with queries.</p>
     */
    public BsonDocument2 readPreference;
    
    /**
     *<p>Optional document containing query metadata, transaction, or administrative data.</p>
     */
    public BsonDocument2 auxiliaryCommand;
    /**
     *<p>True if authentication is enabled.</p>
     */
    Boolean authEnabled = null;
    /**
     *<p>True if open is attempting to authenticate.</p>
     */
    boolean openingAuth = false;
    /**
     *<p>True if authentication should be forced.</p>
     */
    boolean forceAuth = false;
    /**
     *<p>Statistics collector.</p>
     */
    StatsCollector statsCollector;
    /**
     *<p>True if statistics collection is enabled.</p>
     */
    boolean statsEnabled;
    /**
     *<p>Map of databases accessed by this session to authentication and read results.</p>
     */
    private HashMap<String,Boolean[]> databaseAccess;
    /**
     *<p>Value indicating no automatic access.</p>
     */
    private static final int ACCESS_NONE = 0;
    /**
     *<p>Value indicating automatic read access.</p>
     */
    private static final int ACCESS_READ = 1;
    /**
     *<p>Value indicating authentication.</p>
     */
    private static final int ACCESS_AUTHENTICATED = 2;

    /**
     *<p>Secure pseudo-random number generator.</p>
     */
    protected SecureRandom secureRandom;
    /**
     *<p>Default schema name separator.</p>
     */
    String separator;
    /**
     *<p>SchemaTool for this session.</p>
     */
    SchemaTool schemaTool;
    
    
    //-----------------------------------------------------------------------------------------
    //  QueryResultSet fields
    //-----------------------------------------------------------------------------------------

    /**
     *<p>Number of rows updated by a prepared statement.</p>
     */
    public long rowCount;			

    /**
     *<p>Number of rows to Fetch from the server.</p>
     */
    public int fetchSize;			

    /**
     *<p>Transaction isolation level of the Connection for commit/rollback.</p> 
     */
    public int transactionLevel;		

    /**
     *<p>Cursor type: SQL_SCROLL_FORWARD_ONLY, etc. of the PreparedStatement.</p> 
     */
    public int cursorType;					

    /**
     *<p>Concurrency type: READ_ONLY, etc. of the PreparedStatement.</p>
     */
    public int resultLimit;
    
    /**
     *<p>Levels of join, order and group pushdown; a query that fails with one lowers it.</p>
     */
    int joinLevel;
    int orderLevel;
    int groupLevel;

    /**
     *<p>Counts of aggregate pipelines built with a sort, skip or limit stage.</p>
     */
    int sortCount;
    int skipCount;
    int limitCount;
    
    /**
     *<p>True if a connection has been opened.</p>
     */
    boolean connected;
    
    //-----------------------------------------------------------------------------------------
    //  Constants
    //-----------------------------------------------------------------------------------------

    /**
     *<p>GET_STATS internal procedure name.</p>
     */
    private static final String GET_STATS_NAME = "GET_STATS";
    
    /**
     *<p>ENABLE_STATS internal procedure name.</p>
     */
    private static final String ENABLE_STATS_NAME = "ENABLE_STATS";
    
    /**
     *<p>Empty parameters array.</p>
     */
    private static final ParameterDescriptor[] NO_PARAMETERS = new ParameterDescriptor[0];

    //-----------------------------------------------------------------------------------------
    //  Public methods
    //-----------------------------------------------------------------------------------------

    /**
     *<p>Adapter session constructor.</p>
     *
     *@param factory    The factory that allocated this session.
     *@param context    Context for the session.
     *@param settings   Connection settings.
     *@param metadata   Metadata mapper for the session.
     */
    public MongoDBSession(MongoDBAdapter factory, SessionContext context, MongoDBProperties settings, MetaDatabase metadata)
    {
        super(context, metadata);
        
        this.factory = factory;
        options = settings;
        errors = factory.getLogHelper();
        separator = "_";

        // strictMode stays true until initialize replaces it with the connection option.
        strictMode = true;
        
        statsCollector = new StatsCollector();
        messageBuilder = new MessageBuilder(super.logger);
    }
    
    /**
     *<p>Perform connect to server and return connection object.</p>
     *
     *@param   host              Host name.
     *@param   port              Port number
     * 
     *@return  Connection object.
     *
     *@throws  SqlException      Connection failed.
     */
    public WireProtocolSession connect(String host, int port) throws SqlException 
    {
        SocketConnection socket = new SocketConnection(this, host, port, 0);
        // connected is set once the socket object exists, before the WireProtocolSession wrapper is
        // built.
        connected = true;
        
        return new WireProtocolSession(this, socket);
    }
    
    
    /**
     *<p>Connect to server URI.</p>
     *
     *@param   uri               Server connection URI in the form host:port.  
     * 
     *@return  Connection object.
     *
     *@throws  SqlException      Connection failed.
     */
    public WireProtocolSession connectUri(String uri) throws SqlException 
    {
        // The URI is split on ':' and only the first two parts are used, e.g. "db1:27017" gives
        // host "db1" and port 27017; a missing port throws ArrayIndexOutOfBoundsException and a
        // non-numeric one NumberFormatException.
        String[] parts = uri.split(":"); 
        
        return connect (parts[0], Integer.parseInt(parts[1]));
    }
    
    /**
     *<p>Initialize action connects to server and retrieves server connection options.</p>
     *
     *@param  connectionInfo        Connection information.
     *
     *@throws SqlException          Session open errors.
     */
    @Override
    public void initialize(ConnectionInfo connectionInfo) throws SqlException
    { 
        ConnectionOptions connOptions = (ConnectionOptions)connectionInfo;
        
        if (super.logger.isLoggable(Level.FINE)) 
        {
            messageBuilder.clear();
            messageBuilder.append("sessionOptions", options.getOptionsText());
            super.logger.logp(Level.FINE, super.logger.getName(), "MongoDBSession.open", messageBuilder.toString());
        }

        //  Extract string options
        columnDiscoverySampleSize = connOptions.getColumnDiscoverySampleSize();
        strictMode = connOptions.isStrictMode();
        // getDefaultVarcharSize and getDefaultTimeout both return this value.
        defaultVarcharSize = connOptions.getDefaultVarcharSize();
        leadingUnderscoreReplacement = connOptions.getLeadingUnderscoreReplacement();
        // getSchemaTables, normalizeSchemas and isNormalizeAll compare schemaFormat
        // case-insensitively with "normalizeAll".
        schemaFormat = connOptions.getSchemaFormat();
        sampleSet = connOptions.getSampleSet();

        //  Connect to server if not already connected
        if (!connected)
        {
            // connect() sets connected, so a session already connected by authenticate(boolean)
            // reuses that connection instead of opening a second socket.
            connection = connect(getSettings().getServerName(), getSettings().getPortNumber());
        }
        
        //  Gather information about the server
        serverState = new ServerSettings();
        try 
        {
            serverState.fetchSettings(connection);
        } 
        catch(SqlException ex) 
        {
            // A failed first load is retried only through retryWithSsl, which either rethrows the
            // original error or replaces connection; the second loadFrom then runs against the new
            // connection, and a failure there propagates to the caller.
            retryWithSsl(ex);
            serverState.fetchSettings(connection);
        }
        
        // applyReadPreference may close the current socket and replace connection, so it must run
        // before applyFrom and before the authenticator is bound to the connection's socket;
        // moving it later would leave both working against a closed socket.
        applyReadPreference();
                
        serverState.loadServerVersion(connection);
        
        //  Establish authenticator which is used to authenticate to databases
        authenticator = AuthCommand.create(this, connection.connection);

        //  Authenticate to the databases named by the metadata
        setupNativeDatabaseAccess(super.metadata.getMapping(), super.properties);

        //  Set native version text
        if (super.properties != null)
        {
           ((MongoMetaData)super.properties.getNativeMetadata()).setNativeName(serverState.getServerVersion());
        }
    }

    /**
     *<p>Reconnect over SSL when opening for authentication over a plain connection failed; otherwise rethrow.</p>
     *
     *@param   ex               Error of the first attempt.
     *
     *@throws  SqlException     Connection error.
     */
    private final void retryWithSsl(SqlException ex) throws SqlException 
    {
        // A retry happens only while opening for authentication over a socket that is not yet
        // secure; every other failure is rethrown unchanged at the else branch.
        if (openingAuth && !connection.connection.secure) 
        {
            MongoDBProperties settings = options;

            // With no user name and no forced authentication, the settings are marked
            // unauthenticated before the SSL attempt.
            if (!forceAuth && settings.getUserId().equals("")) 
            {
                settings.setAuthenticated(false);
            }
            
            // The encryption method is switched to "ssl" only around this connect call and
            // restored right after, so the stored option keeps its value for later connections.
            String encryption = settings.getEncryptionMethod();
            settings.setEncryptionMethod("ssl");
            connection = connect(settings.getServerName(), settings.getPortNumber());
            settings.setEncryptionMethod(encryption);
     
            // Admin info is loaded on the new SSL connection straight away, so the caller
            // continues with a connection that has already answered once.
            connection.loadAdminInfo("admin");
        } 
        else 
        {
            throw(ex);
        }
    }

    /**
     *<p>Try to apply the read preference rule.</p>
     *
     *@throws  SqlException     Connection error.
     */
    private final void applyReadPreference() throws SqlException
    {
        String mode = getSettings().getReadPreference();
        
        // Mode "none" skips everything: readPreference stays null and the current server is kept.
        if (mode.equalsIgnoreCase("none"))
        {
            return;
        }
        // When the server state reports secure, the mode is sent as a $readPreference document
        // with queries and no host switching is attempted.
        if (serverState.isSecure())
        {
            readPreference = new BsonDocument2("$readPreference");
            readPreference.addElement(new BsonStringField("mode", mode));
        }
        //  Standalone.  Primary and primaryPreferred are valid.
        else if (serverState.getHostName() == null)
        {
            // Standalone server: only "secondary" is rejected; every other mode is accepted as is.
            if (mode.equalsIgnoreCase("secondary"))
            {
                throw(errors.readPreferenceError());
            }
        }
        else if (mode.equalsIgnoreCase("primary"))
        {
            // primary: a retryable state keeps the current server; an authenticated state closes
            // the current socket first and then connects to getReplicaSetName() as host:port, so a
            // failed connect propagates as SqlException.
            if (serverState.isRetryable())
            {
                //  Current server is OK
            } 
            else if (serverState.isAuthenticated())
            {
                //  Switch to the server named by the server settings.
                connection.connection.close();    
                connection = connectUri(serverState.getReplicaSetName());
            }
        }
        else if (mode.equalsIgnoreCase("primaryPreferred"))
        {
            // primaryPreferred connects to the named server before closing the current socket, and
            // any exception keeps the current server, so this mode never fails here.
            if (serverState.isRetryable())
            {
                //  Current server is OK
            } 
            else if (serverState.isAuthenticated())
            {
                try
                {
                    //  Switch to the server named by the server settings.  Ignore errors.
                    WireProtocolSession wire = connectUri(serverState.getReplicaSetName());
                    connection.connection.close();
                    connection = wire;
                }
                catch(Exception ex)
                {
                    //  Keep the current server
                }
            }
        }
        else if (mode.equalsIgnoreCase("secondary"))
        {
            // secondary: when switching, the current socket is closed before trying candidates;
            // pollHost() is asked for hosts until one connects or it returns null, and then
            // readPreferenceError is thrown.
            if (serverState.isAuthenticated())
            {
                //  Current server is OK
            }
            else if (serverState.isRetryable())
            {
                //  Switch to the first host that accepts a connection
                connection.connection.close();
                
                String replicaSet = serverState.pollHost();
                
                while (replicaSet != null)
                {
                    try
                    {
                        connection = connectUri(replicaSet);
                        return;
                    }
                    catch(Exception ex)
                    {
                        replicaSet = serverState.pollHost();
                    }
                }
                
                throw(errors.readPreferenceError());
            }
        }
        else if (mode.equalsIgnoreCase("secondaryPreferred"))
        {
            // secondaryPreferred tries the same candidates but closes the current socket only
            // after a new one connects; if none connects the current server is kept without error.
            if (serverState.isAuthenticated())
            {
                //  Current server is OK
            }
            else if (serverState.isRetryable())
            {
                //  Switch to the first host that accepts a connection
                String replicaSet = serverState.pollHost();
                
                while (replicaSet != null)
                {
                    try
                    {
                        WireProtocolSession wire = connectUri(replicaSet);
                        connection.connection.close();
                        connection = wire;
                        return;
                    }
                    catch(Exception ex)
                    {
                        replicaSet = serverState.pollHost();
                    }
                }
            }
        }
    }
    
    /**
     *<p>Calls the open routine and authenticates to the login database when authentication is enabled.</p>
     *
     *@param   connectionInfo ConnectionInfo object used to connect.
     *@param   force          True if actually attempting to connect using credentials.
     *
     *@throws  SqlException     BSON protocol errors.
     */
    public void authenticate(ConnectionInfo connectionInfo, boolean force) throws SqlException
    {
        // openingAuth must be set before initialize so that a failed first server load can be
        // retried over SSL.
        openingAuth = true;
        forceAuth = force;
        
        //  Connect and load metadata 
        initialize(connectionInfo);  
       
        // The login database is checked with read access; checkDbAccess does nothing for a
        // database already recorded as granted and throws for one recorded as denied.
        if (authEnabled)
        {
            //  Authenticate credentials to server if required
            checkDbAccess(getSettings().getDatabaseName(), true);
        }
    }
    
    /**
     *<p>Authenticate to the database as required by enabled authentication mode.</p> 
     *
     *@param   mapDefinition    Table mappings from .config file.
     *@param   tableMetadata    Table mappings from .native file.
     *
     *@throws  SqlException     BSON protocol errors.
     */
    public void setupNativeDatabaseAccess(MapDefinition mapDefinition, TableMetadata tableMetadata) throws SqlException
    {
        String loginDatabase;
        boolean resetLogin;
        
        connection.loadAdminInfo("admin");
        
        // Uppercased only for case-insensitive comparison with schema names; the exact case is
        // later copied from the .config or .native file into the settings.
        loginDatabase = getSettings().getDatabaseName().toUpperCase();
        resetLogin = false;    
        
        if (authEnabled)
        {
            //  Check for server configured for authentication where user doesn't provide credentials
            if (super.logger.isLoggable(Level.FINER))
            {
                super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBSession.setupNativeDatabaseAccess", "AUTH: Authentication Enabled.");
            }   
            // An empty password with the USER mechanism is rejected with code 18 before any
            // database is contacted.
            if (getSettings().getPassword().equals("")  && getSettings().getAuthMechanism().equals("USER"))
            {                  
                throw(errors.fromBsonError("Authentication is required for this server. Please provide a password and try again.", 18));
            }
            else if (0 == loginDatabase.length())
            {
                throw(errors.connectionError("Authentication is enabled on this server.  A value for the Database connection option must be specified."));
            }
            
            // admin is checked without the read check, so an earlier denial recorded for admin
            // does not throw here.
            checkDbAccess("admin", false);
            if (null != mapDefinition) 
            {
                //  Authenticate to all databases found in .config file.
                if (super.logger.isLoggable(Level.FINER))
                {
                    super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBSession.setupNativeDatabaseAccess", "AUTH: authenticating to databases found in .config file");
                }   
                ArrayList schemasInConfigMap = mapDefinition.getMappedSchemas();
                if (schemasInConfigMap != null) 
                {
                    for (int i = 0; i < schemasInConfigMap.size(); i++) 
                    {
                        String schema = ((MappedSchema)schemasInConfigMap.get(i)).getName();
                        
                        boolean readFlag;
                        
                        // The assignment makes readFlag true only for the login database, so only
                        // that database is read-checked; e.g. option "SALES" and schema "Sales"
                        // match and the login database becomes "Sales".
                        if (readFlag = schema.toUpperCase().equals(loginDatabase))
                        {
                            resetLogin = true;
                            getSettings().setDatabaseName(schema); // take exact case from .config file
                        }
                        
                        checkDbAccess(schema, readFlag);
                    }
                }
            }
            
            if (null != tableMetadata) 
            {
                //  Authenticate to all databases found in .native file that were not already checked.
                NativeMetadata nativeMetadata = tableMetadata.getNativeMetadata();
                
                if (null != nativeMetadata) 
                {
                    if (super.logger.isLoggable(Level.FINER))
                    {
                        super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBSession.setupNativeDatabaseAccess", "AUTH: authenticating to databases found in .native file");
                    }   
                    int cursors = nativeMetadata.getPackageCount();
                    for (int i = 0; i < cursors; i++)
                    {
                        MongoDBMetaPackage cpd = (MongoDBMetaPackage)nativeMetadata.getPackage(i);
                        String db = cpd.getPackageName();
                        
                        // Databases already recorded, for example from the .config pass, are
                        // skipped; this lookup is case-sensitive while the login comparison is
                        // not.
                        if (!databaseAccess.containsKey(db))
                        {                        
                            boolean readFlag;
                            
                            if (readFlag = db.toUpperCase().equals(loginDatabase))
                            {
                                resetLogin = true;
                                
                                getSettings().setDatabaseName(db); // take exact case from .native file
                            }
                            
                            checkDbAccess(db, readFlag);
                        }
                    }
                }
            }
                
                //  Authenticate to the login database if neither file named it.
                if (!resetLogin)
                {
                    if (super.logger.isLoggable(Level.FINER))
                    {
                        super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBSession.setupNativeDatabaseAccess", "AUTH: login database not found in .config nor .native file; attempting to authenticate now");
                    }   
                    checkDbAccess(getSettings().getDatabaseName(), true);
                }
        }
        else
        {
            if (super.logger.isLoggable(Level.FINER))
            {
                super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBSession.setupNativeDatabaseAccess", "AUTH: Authentication Disabled.");
            }   
        }
    }

    /** 
     *<p>Return the secure flag of the connection settings.</p>
     * 
     *@return  Secure flag of the connection settings.
     */
    public boolean hasFlag()
    {
        // Reports the secure flag from the client settings, not from the server state.
        return(getSettings().isEnforceDescribedLengths());
    }
    
    /** 
     *<p>Get server settings.</p>
     * 
     *@return  Server settings.
     */
    public ServerSettings getServerState()
    {
        return serverState;
    }

    /** 
     *<p>Close this database session and terminate the network connection.</p>
     *
     *@throws SqlException IO or SSL errors.
     */
    @Override
    public void close() throws SqlException 
    {
        connection.connection.close();
        // Clearing connected makes the next initialize or authenticate open a new connection.
        connected = false;
    }

    //-----------------------------------------------------------------------------------------
    //  DatabaseConnection interface
    //-----------------------------------------------------------------------------------------
    
    /**
     *<p>Return the adapter.</p>
     *
     *@return The DatabaseAdapter object that allocated this session.
     */
    @Override
    public DatabaseAdapter getAdapter()
    {
        return factory;
    }

    
    /**
     *<p>Return the connection options.</p>
     *
     *@return Connection options object.
     */
    @Override
    public RefreshProperties getOptions()
    {
        return options;
    }
    
    /**
     *<p>Return the separator between schema name and table name.</p>
     *
     *@return Separator between schema name and table name.
     */
    public String getSeparator()
    {
        return separator;
    }
  
    //-----------------------------------------------------------------------------------------
    //  Query analyzer interface
    //-----------------------------------------------------------------------------------------
    
    /**
     *<p>Indicate if a comparison expression is supported.</p>
     *
     *@param  query             Query object identifying the object being scanned.
     *@param  op                 Filter operation.
     *
     *@return  True if filter is supported.
     */
    @Override
    public boolean supportsFilter(Query query, Expression op) 
    {
        // A maximum expression depth of 0 disables filter pushdown entirely and leaves the query's
        // extra untouched.
        int depth = options.getWhereClauseHandlingMode();
        
        if (depth == 0)
        {
            return(false);
        }

        boolean status = false;
        
        if (queryCursor == null)
        {
            queryCursor = new MongoExpressionGenerator(this);
        }

        // The generator is shared with supportsColumns and supportsOrder, which set mode 0, so the
        // depth must be set again on every call.
        queryCursor.setMode(depth);
        // The second generate argument differs per caller: filter 0, order 1, columns 2, join 3.
        queryCursor.generate(op, 0);
        BsonElement expression = queryCursor.getExpression();
        
        if (expression != null) 
        {
            // An expression whose size reaches serverState.getMaxBsonObjectSize() is not pushed down;
            // with a limit of 1000, size 999 may pass and size 1000 is rejected.
            if (expression.getSize() < serverState.getMaxBsonObjectSize())
            {
                status = queryCursor.isValid();
            }
            else
            {
                expression = null;
            }
        }
        // On success the KeyRange is created lazily and only its start key replaced; on failure
        // the whole extra is cleared, which also discards keys stored by earlier supports calls on
        // the same query.
        if (status)
        {
            KeyRange keys = (KeyRange)query.getExtra();
            
            if (keys == null)
            {
                keys = new KeyRange();
                query.setExtra(keys); 
            }
            keys.setStartKey(expression);
        } 
        else 
        {
            query.setExtra((Object) null);
        }
        
        return(status);
    }
    
    /**
     *<p>Indicate if a distinct clause is supported.</p>
     *
     *@param  query             Query object identifying the object being scanned.
     *@param  columns           Selected columns.
     *
     *@return True if supports() indicates that the filter is efficiently implemented 
     *by the data source.
     */
    @Override
    public boolean supportsColumns(Query query, Expression[] columns) 
    {
        // With an empty column array the loop never runs, status stays false and the query's extra
        // is cleared.
        int size = columns.length;
        boolean status = false;
                
        if (queryCursor == null)
        {
            queryCursor = new MongoExpressionGenerator(this);
        }
        queryCursor.setMode(0);

        BsonElement[] keys = new BsonElement[size];
        
        for (int i = 0; i < size; i++) 
        {
            queryCursor.generate(columns[i], 2);
            BsonElement expression = queryCursor.getExpression();
            
            if (expression == null)
            {
                status = false;
                keys = null;
                break;
            }
            if (expression.getSize() >= serverState.getMaxBsonObjectSize())
            {
                status = false;
                keys = null;
                break;
            }

            keys[i] = expression;
            status = (i == 0 || status) && queryCursor.isValid();
        }
        
        if (status)
        {
            KeyRange extra = (KeyRange)query.getExtra();
            
            if (extra == null)
            {
                extra = new KeyRange();
                query.setExtra(extra); 
            }
            // Column keys go to setStartKeys, order keys to setEndKeys, the filter to setStartKey,
            // the join to setEndKey and function keys to setRowKeys, all on the same KeyRange.
            extra.setStartKeys(keys);
        } 
        else 
        {
            query.setExtra((Object) null);
        }
        
        return(status);
    }
    
    /**
     *<p>Indicate if an order by specification is supported.</p>
     *
     *@param query       Query object identifying the object being scanned.
     *@param order       Sort specifications (non-empty)
     *
     *@return True if supported.
     */
    @Override
    public boolean supportsOrder(Query query, Expression[] order) 
    {
        // Order entries are generated with code 1 and the same size limit as columns; the first
        // null or oversized entry rejects the whole order and clears the extra.
        int size = order.length;
        BsonElement[] keys = new BsonElement[size];
        
        boolean status = false; 
                
        if (queryCursor == null)
        {
            queryCursor = new MongoExpressionGenerator(this);
        }
        queryCursor.setMode(0);

        for (int i = 0; i < size; i++) 
        {
            queryCursor.generate(order[i], 1);
            BsonElement expression = queryCursor.getExpression();
            
            if (expression == null)
            {
                status = false;
                keys = null;
                break;
            }
            if (expression.getSize() >= serverState.getMaxBsonObjectSize())
            {
                status = false;
                keys = null;
                break;
            }
            
            status = (i == 0 || status) && queryCursor.isValid();
            keys[i] = queryCursor.getExpression();
        }
        
        if (status)
        {
            KeyRange extra = (KeyRange)query.getExtra();
            
            if (extra == null)
            {
                extra = new KeyRange();
                query.setExtra(extra); 
            }   
            extra.setEndKeys(keys);
        } 
        else 
        {
            query.setExtra((Object) null);
        }
        
        return(status);
    }
    
    /**
     *<p>Indicate if a join expression is supported.</p>
     *
     *@param query       Query object identifying the object being scanned.
     *@param columns     Select columns.
     *@param op          join predication.
     *
     *@return  True if filter is supported.
     */
    @Override
    public boolean supportsJoin(Query query, Expression[] columns, Expression op) 
    {
        // Joins follow the same depth and size rules as filters; a depth of 0 rejects every join.
        int depth = options.getWhereClauseHandlingMode();
        
        if (depth == 0)
        {
            return(false);
        }

        boolean status = false;
        
        if (queryCursor == null)
        {
            queryCursor = new MongoExpressionGenerator(this);
        }

        queryCursor.setMode(depth);
        queryCursor.generate(op, 3);
        BsonElement expression = queryCursor.getExpression();
        
        if (expression != null) 
        {
            if (expression.getSize() < serverState.getMaxBsonObjectSize())
            {
                status = queryCursor.isValid();
            }
            else
            {
                expression = null;
            }
        }
        if (status)
        {
            KeyRange keys = (KeyRange)query.getExtra();
            
            if (keys == null)
            {
                keys = new KeyRange();
                query.setExtra(keys); 
            }
            keys.setEndKey(expression);
        } 
        else 
        {
            query.setExtra((Object) null);
        }
        
        return(status);
    }

    
    /**
     *<p>Indicate if a DISTINCT select list is supported.</p> 
     *
     *@param  query   Query object identifying the object being scanned.
     *
     *@return True if supported
     */ 
    @Override
    public boolean supportsDistinct(Query query) 
    {
        ColumnRef table = query.getTableRef();
        MongoDBMetaObject metadata = (MongoDBMetaObject)table.getMetadata();
        // Remapped tables reject DISTINCT when any selected column is restricted; other tables
        // reject it when a selected column's dotted path has a numeric segment.
        boolean dollar = metadata.isRemapped();
        int columnCount = table.getColumnCount();
        
        boolean[] selection = query.getSelection().getFlags();

        for (int i = 0; i < columnCount; i++)
        {
            if (selection[i]) 
            {
                MongoColumn column = (MongoColumn)table.getColumn(i).getMongoColumn();
                
                if (dollar) 
                {
                    if (column.isRestricted())
                    {
                        return(false);
                    }
                } 
                else if (column.getDottedName().matches(".*\\.[0-9]*\\..*"))
                {
                    return(false);
                }
            }
        }
 
        return(true);
    }
    
    /**
     *<p>Indicate if a function can be pushed down to the data source.</p>
     *
     *@param  query             Query identifying the object being scanned.
     *@param  function          Function node.
     *
     *@return  True if the command is supported by the underlying data source.
    */
    @Override
    public boolean supportsFunction(Query query, FunctionDescriptor function) 
    {
        int size = function.getArgumentCount();
        BsonElement[] keys = new BsonElement[size];
        KeyRange extra = (KeyRange)query.getExtra();
        
        for (int i = 0; i < size; i++) 
        {
            SortItem item = (SortItem)function.getArgument(i);
            SqlExpression[] expressions = item.getTerms();

            for (int j = 0; j < expressions.length; j++) 
            {
                SqlExpression expression = expressions[j];

                // Kind 2 is treated as a column reference and cast to ColumnExpression.
                if (expressions[j].getKind() == 2)
                {
                    int term = ((ColumnExpression)expression).getIndex();
                    MongoColumn metaColumn = (MongoColumn)query.getTableRef().getColumn(term).getMongoColumn();
                    
                    // A restricted column rejects the whole function, leaving the query's extra as
                    // it was.
                    if (metaColumn.isRestricted())
                    {
                        return(false);
                    }
                    
                    // The field name is preferred and the dotted name used when it is null; the
                    // key is prefixed with "_id.", e.g. field "city" gives "_id.city" with 1 for
                    // ascending and -1 for descending.
                    String column = metaColumn.getFieldName();
                    
                    if (column == null)
                    {
                        column = metaColumn.getDottedName();
                    }
                    String name = "_id." + column;
                    int dir = (item.isDescending()) ? -1 : 1;
                    
                    // When an argument has several terms, each term overwrites keys[i], so the
                    // last one is kept.
                    keys[i] = new BsonDoubleField(name, dir);
                }
                else if (expressions[j] instanceof NameExpression)
                {
                    String name = ((NameExpression)expression).getName();
                    int dir = (item.isDescending()) ? -1 : 1;
                    
                    keys[i] = new BsonDoubleField(name, dir);
                }  
                else
                {
                    return(false);
                }
            }       
        }
        
        // Unlike the other supports methods, this one never clears the extra; a false return
        // leaves earlier keys in place.
        if (extra == null)
        {
            extra = new KeyRange();
            query.setExtra(extra); 
        }
        extra.setRowKeys(keys);
        return(true);
    }
    
    /**
     *<p>Apply range to a scan request.  Start is the number of rows to skip before 
     *returning rows and end is the last row to return.  Zero and Integer.MAX_VALUE are passed on as -1.</p> 
     *
     *@param  query              Query identifying the object being scanned.
     *@param  start              Start offset.
     *@param  end                End offset.
     */
    @Override
    public void applyRange(Query query, int start, int end) 
    {
        KeyRange extra = (KeyRange)query.getExtra();
            
        if (extra == null)
        {
            extra = new KeyRange();
            query.setExtra(extra); 
        }
        // Start 0 and end Integer.MAX_VALUE become -1, so (0, MAX_VALUE) is stored as (-1, -1)
        // while (10, 50) is stored unchanged.
        if ((start == 0))
        {
            start = -1;
        }
        if (end == Integer.MAX_VALUE)
        {
            end = -1;
        }
        extra.setRange(start, end);
    }
    
    //-----------------------------------------------------------------------------------------
    //  Query interface
    //-----------------------------------------------------------------------------------------
    
    /**
     *<p>Open a ResultCursor on a collection.</p>
     *
     *@param query      Query object containing query columns.
     *@param rowCount   Maximum number of rows to return.
     *@param sample     True if sample read.
     *
     *@return A new query result cursor to read the contents of the table.
     *
     *@throws  SqlException Database exceptions.
     */
    @Override
    public ResultCursor openCursor(Query query, long rowCount, boolean sample) throws SqlException
    {
        if (connection == null)
        {
            throw(errors.notConnected());
        }
        if (super.logger.isLoggable(Level.CONFIG))
        {
            super.logger.logp(Level.CONFIG, super.logger.getName(), "MongoDBSession.query", "Enter");
        }
        
        MongoDBMetaObject metadata = (MongoDBMetaObject)query.getTableRef().getMetadata();
        // Access is checked with the collection name before any query is sent; a name recorded as
        // denied throws here.
        checkDbAccess(metadata.getRecord().getName(), true);
        
        // Each cursor gets its own WireProtocolSession over the session's socket; the stats collector
        // is passed only while statistics are enabled, so queries run earlier are not counted.
        WireProtocolSession wire = new WireProtocolSession(this, connection.connection, (statsEnabled) ? statsCollector : null);
        int flags = wire.executeQuery(query);
        MongoDBReader reader = new MongoDBReader(this, wire, query);
        // The flags returned by executeQuery must be handed to rewind before the reader is
        // returned.
        reader.rewind(flags);
        
        return(reader);
    }
    
    /**
     *<p>Format query as pseudo-SQL string.</p>
     *
     *@param query         Query object containing query node tree.
     *@param indent        Indentation to be applied to each line of multi-line text.
     *@param separator      Newline separator text.
     *
     *@return Formatted query text.
     *
     *@throws SqlException  Non query column found in tree.
     */
    final String formatQuery(Query query, int indent, String separator) throws SqlException
    {
        String result = "garbage";
        
        if (textBuffer == null)
        {
            textBuffer = new TextBuffer(2048);
        }
        textBuffer.reset();
        
        return(result);
    }

    /**
     *<p>Indicate if query creation or execution is supported.</p>
     *
     *@param query     Query node tree root for query.
     *
     *@return True if query is supported by this connection.
     *
     *@throws SqlException  Database specific errors.
     */
    @Override
    public boolean isSupported(Query query) throws SqlException
    {
        // Queries with more than one child are not handled by this session.
        if (query.getChildCount() > 1)
        {
            return(false);
        }
        
        return(true);
    }
    
    /**
     *<p>Generate query text for query operator tree.</p>
     *
     *@param query     Query node tree root for query.
     *
     *@return Query text in the native dialect of this connection.
     *
     *@throws SqlException  Database specific errors.
     */
    @Override
    public String getQueryText(Query query) throws SqlException
    {
        return(formatQuery(query, 1, null));
    }
    
    //-----------------------------------------------------------------------------------------
    //  Native commands
    //-----------------------------------------------------------------------------------------
    
    /**
     *<p>Execute a procedure and return a result table.  This method supports the internal procedures GET_STATS 
     *and ENABLE_STATS.</p>
     *
     *@param procedure         Connection procedure descriptor.
     *@param parameters        Parameters descriptors.
     *@param arguments         Procedure parameter values.
     *
     *@return ResultSet returned by the procedure.
     *
     *@throws SqlException    indicating the error condition.
     */
    @Override
    public ResultRows executeProcedure(ParameterDescriptor procedure, ParameterSpec[] parameters, Object[] arguments) throws SqlException
    {
        String status = "ok";
        String name = procedure.getName();
        // GET_STATS returns the collected table whether or not collection is enabled; any unknown
        // name falls through and returns STATUS "ok" without doing anything.
        if (name.equals(GET_STATS_NAME))
        {
            return(statsCollector.toTable(statsEnabled));
        }
        else if (name.equals(ENABLE_STATS_NAME))
        {
            // arguments[0] must be a Boolean; null fails on unboxing and any other type throws
            // ClassCastException.
            statsEnabled = (Boolean)arguments[0];
        }
        
        ResultTable result = new ResultTable(new String[]{"STATUS"});
        result.addRow(new String[]{status});
        result.computeColumnWidths();

        return(result);
    }
    
    //-----------------------------------------------------------------------------------------
    //  Procedure interface
    //-----------------------------------------------------------------------------------------
    
    /**
     *<p>Return the parameter types for the procedure invoked on this connection.</p> 
     *
     *@return  Parameter descriptor array for parameters declared on this connection.
     *
     *@throws SqlException    SQL execution exceptions.
     */
    @Override
    public ParameterDescriptor[] getParameterTypes() throws SqlException 
    {
        return(NO_PARAMETERS);
    }
    
    /**
     *<p>Register an additional parameter type for this connection.  Does nothing.</p>
     *
     *@param parm        Parameter type to be registered for this connection.
     *
     *@throws SqlException    SQL execution exceptions.
     * 
     */
    @Override
    public void registerType(ParameterDescriptor parm) throws SqlException 
    {
    }
    
    //-----------------------------------------------------------------------------------------
    //  Insert/Update/Delete interface
    //-----------------------------------------------------------------------------------------
    
      /**
      * <p>Execute an insert, delete or update request.</p>
      *
      *  @param  request            Update request.
      *@return  Count of rows affected.
      *
      *@throws SqlException    Message text.
      */  
      @Override
     public int executeUpdate(BatchRequest request) throws SqlException
     {
          int updateCount = 0;    
          // The returned count is the number of rows in the request, not a count reported by the
          // server.
          int rowCount = request.rows.length;  
          
          MongoDBMetaObject metaObject = (MongoDBMetaObject)request.table.getMetadata();
          
          // Access is checked before any operation, so a denied collection fails even for the
          // operations rejected below.
          checkDbAccess(metaObject.getRecord().getName(), true);
         
             
          switch (request.type)
          {
             // Operation 1 is reported as INSERT and operation 3 as UPDATE; both reject array
             // members and child columns before anything is sent.
             case 1: 
               if (hasRestrictedColumn(request))
               {
                  throw(getErrors().fromComplexOperation("INSERT"));
               }

               connection.executeCommand(request);
               break;
              
            case 2:
               // Operation 2 is rejected for metadata objects that have state.
               if (metaObject.hasState())
               {
                  throw(getErrors().deleteNormalizedError());
               }
               connection.executeBatch(request);
               break;
               
             case 3:
               if (hasRestrictedColumn(request))
               {
                  throw(getErrors().fromComplexOperation("UPDATE"));
               }
               connection.executeCommands(request);            
               break;

            // An unknown operation sends nothing but still returns the row count.
            default:
               break;
         }
         
         return(rowCount);
     }
     
     /**
      *<p>Return true if a column in update or insert request is an array member or has a parent column.</p>
      *
      *@param request        User request.
      *
      *@return True if a restricted column is present.
      */
     private final boolean hasRestrictedColumn(BatchRequest request)
      {
          ColumnMetadata[] columns = request.expressions;
       
          for (ColumnMetadata metadata: columns)
          {
              MongoColumn column = (MongoColumn)metadata.getMongoColumn();
           
              // A column counts as restricted when it is an array member or has a parent column.
              if (column.hasArrayMemberFlag() || null != column.getParentColumn())
              {
                  return(true);        
              }
          }

          return(false);
      }
     
     
    
    //-----------------------------------------------------------------------------------------
    //  Accessor methods
    //-----------------------------------------------------------------------------------------
 
    public int getJoinLevel() { return joinLevel; }
    public void setJoinLevel(int level) { joinLevel = level; }
    public int getOrderLevel() { return orderLevel; }
    public void setOrderLevel(int level) { orderLevel = level; }
    public int getGroupLevel() { return groupLevel; }
    public void setGroupLevel(int level) { groupLevel = level; }
    public int getSortCount() { return sortCount; }
    public void setSortCount(int count) { sortCount = count; }
    public int getSkipCount() { return skipCount; }
    public void setSkipCount(int count) { skipCount = count; }
    public int getLimitCount() { return limitCount; }
    public void setLimitCount(int count) { limitCount = count; }

    /**
     *<p>Return the column discovery sample size option.</p>
     *
     *@return  Column discovery sample size option.
     */
    public int getColumnDiscoverySampleSize() 
    {
        return(columnDiscoverySampleSize);
    }

    /**
     *<p>Return the default VARCHAR size option.</p>
     *
     *@return  Default VARCHAR size option.
     */
    public int getDefaultVarcharSize() 
    {
        return(defaultVarcharSize);
    }

    /**
     *<p>Return the same value as getDefaultVarcharSize().</p>
     *
     *@return  Default VARCHAR size option.
     */
    public int getDefaultTimeout() 
    {
        return(getDefaultVarcharSize());
    }
    
    /**
     *<p>Return the leading underscore replacement option.</p>
     *
     *@return  Leading underscore replacement option.
     */
    public String getLeadingUnderscoreReplacement() 
    {
        return(leadingUnderscoreReplacement);
    }
    
	/**
     *<p>Return strict mode setting.</p>
     *
     *@return  True if cursor does not expose leading underscores in column names.
     */
    public boolean isStrictMode() 
    {
		return(strictMode);
	}

    /**
     *<p>Return the schema format option.</p>
     *
     *@return  Schema format option.
     */
    public String getSchemaFormat() 
    {
        return(schemaFormat);
    }
    /**
     *<p>Return the sample set option.</p>
     *
     *@return  Sample set option.
     */
    public String getSampleSet() 
    {
        return(sampleSet);
    }


    /**
     *<p>Return the number of rows to fetch from the server.</p>
     */
     @Override
    public int getRowCount()
    {
        return(fetchSize);
    }

    /** 
     *<p>Set the number of rows to fetch from the server.</p>
     *
     *@param fetchSize A new fetchSize.
     */
     @Override
    public void setFetchSize(int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    /**
     *<p>Return the query timeout value.</p>
     */
     @Override
    public int getQueryTimeout()
    {
        return 0;   // Not supported
    }
    /**
     *<p>Return the maximum size available for a VARCHAR, etc.</p>
     */
     @Override
    public int getMaxFieldSize()
    {
        return 0;   // Not supported
    }
    /**
     *<p>Return number of rows updated by a query or a stored procedure.</p>
     */
     @Override
    public long getUpdateCount()   
    {
        return rowCount;
    }
    /**
     *<p>Set the number of rows updated by a query or a stored procedure.</p> 
     *
     *@param count   A new row count.
     */
     @Override
    public void setUpdateCount(long count)
    {
        rowCount = count;
    }

    /**
     *<p>Return the transaction isolation level: NONE, READ_COMMITTED, etc.</p> 
     */
     @Override
    public int getTransactionLevel()
    {
        return transactionLevel;
    }
    /** 
     *<p>Set the transaction isolation level: NONE, READ_COMMITTED, etc.</p> 
     */
     @Override
    public void setTransactionLevel(int level)
    {
        transactionLevel = level;
    }

    /**
     *<p>Return the cursor type of a PreparedStatement.</p> 
     */
     @Override
    public int getCursorType()
    {
        return cursorType;
    }
    /** 
     *<p>Set the cursor type of the PreparedStatement.</p> 
     *
     *@param type The new setting.
     */
     @Override
    public void setCursorType(int type)
    {
        cursorType = type;
    }

    /**
     *<p>Return the concurrency type of a PreparedStatement.</p> 
     */
     @Override
    public int getConcurrency()
    {
        return resultLimit;
    }
    /** 
     *<p>Set the concurrency type of the PreparedStatement.</p> 
     *
     *@param type The new setting.
     */
     @Override
    public void setConcurrency(int type)
    {
        resultLimit = type;
    }

    //-----------------------------------------------------------------------------------------
    //  Unused
    //-----------------------------------------------------------------------------------------

    
    /**
     *<p>Return the size in a unit compatible with that of the source objects.</p> 
     *
     *@param size   Size in bytes.
     *
     *@return Effective size.
     */
     @Override
    public int getEffectiveSize(int size)
    {
        return 0;   // Not supported
    }

    /**
     *<p>Allocate a specialized batch executor.</p>
     * 
     *@param parameters  Executor parameters.
     * 
     *@return Batch executor.
     *
     *@throws SqlException    indicating the error condition.
     */
     @Override
    public BatchExecutor createQuery(BatchExecutor.ExecutorOptions parameters) throws SqlException 
    {
        return null;   // Not supported
    }
    
    /**
     *<p>Generate query mapping for a table.</p>
     *
     *@param table  Table reference
     *
     *@return  Mapping from column name to column number.
     *
     *@throws  SqlException  Database error messages.
     */
    @Override
    public HashMap<String,Integer> mapColumns(TableHandle table) throws SqlException
    {
        return(null);
    }
    
    /**
     *<p>Generate field mapping for a query.</p>
     *
     *@param table  Table reference
     *@param groupBy Result of groupBy clause.
     *
     *@return  Mapping from field name to ordinal position.
     *
     *@throws  SqlException  Database error messages.
     */
    @Override
    public HashMap<String,Integer> mapFields(ColumnRef table, boolean groupBy) throws SqlException
    {
        return(null);
    }
    
    /**
     *<p>Return field name to ordinal map of a single element array or dictionary field.</p>
     *
     *@param  table          Table reference
     *@param  field          Field to be mapped.
     *@param  append         Flag to copy on write.
     *
     *@return Column map.
     *
     *@throws SqlException     Section mapping error.
     */
    @Override
    public HashMap<String,Integer> mapFieldsAt(ColumnRef table, FieldReference field, int append) throws SqlException
    {
       return(null);
    }

    /**
     *<p>Return field name to ordinal map for specified array offset or dictionary key.</p>
     *
     *@param  column         Column metadata.
     *
     *@return Column map.
     *
     *@throws SqlException     Section mapping error.
     */
    @Override
    public HashMap<String,Integer> mapColumnsOf(ColumnMetadata column) throws SqlException
    {
        return(null);
    }
    
    /**
     *<p>Generate column mapping for a join.</p>
     *
     *@param table        Table reference for left table.
     *@param join         Join column.
     *@param join_name    Join relation.
     *
     *@return  Mapping from field name to ordinal position.
     *
     *@throws  SqlException  Database error messages.
     */
    @Override 
    public HashMap<String,Integer> mapJoinColumns(ColumnRef table, ColumnMetadata join, JoinRelation join_name) throws SqlException
    {
        return(null);
    }
    
    /**
     *<p>Return the next value of a sequence number.</p>
     *
     *@return Next sequence number.
     *
     *@throws SqlException    SQL execution exceptions.
     */
    @Override
    public long nextSequence() throws SqlException
    {
        return(0);
    }

    /**
     *<p>Open a query cursor based on a QueryTable interface pointer.</p>
     *
     *@param  table       QueryTable producing rows.
     *@param  expression  Optional where clause expression.
     *@param  limit       Maximum number of rows to return.
     *
     *@return Query cursor to read the result rows of the query.
     *
     *@throws SqlException    Errors
     */
    @Override
    public ResultCursor openScan(ColumnRef table, Expression expression,  long limit) throws SqlException 
    {
        return(null);   // Not supported
    }
    
    //**********************************************************************************************************
    //  Order access
    //**********************************************************************************************************
    
    /**
     *<p>Return the database product name.</p>
     *
     *@return  String representing the DBMS product name.
     */
     @Override
     public String getProductName()
     {
         // Needs the metadata properties to be present; initialize sets the native name from the
         // server version only when they are.
         return(((MongoMetaData)super.properties.getNativeMetadata()).getSchemaName());
     }

    /**
     *<p>Return the URL for this connection.</p>
     */
    @Override
    public String getUrl()
    {
        return null;
    }
    
    //**********************************************************************************************************
    //  Functional dependent interfaces
    //**********************************************************************************************************
    
    
    /**
     *<p>Return the connection exception builder.</p>
     *
     *@return Exception builder.
     */
    public MongoDbErrorFactory getErrorFactory()
    {
        return errors;
    }
    
    /**
     *<p>Return the connection exception builder.</p>
     *
     *@return Exception builder.
     */
    @Override
    public MongoDbErrorFactory getErrors()
    {
        return errors;
    }
    
    /**
     *<p>Return the database connection logger.</p>
     *
     *@return Logger object.
     */
    public Logger getLogger()
    {
        return super.logger;
    }

    //**********************************************************************************************************
    //  LogHelper interfaces
    //**********************************************************************************************************
    
    
    /**
     *<p>Return the string builder that can be used by MessageBuilders.</p>
     *
     *@return String builder object.
     */
 
    @Override
    public StringBuilder getStringBuilder()
    {
        return stringBuilder;
    }

    /** 
     *<p>Return the buffer that is used by MessageBuilder methods that process arrays of Char.</p>
     */
    @Override
    public char[] getCharBuffer(int size)
    {
        // The buffer only grows and is shared by all callers; the returned array may be longer
        // than size and still holds data from earlier use.
        if (this.charBuffer.length < size)
        {
            this.charBuffer = new char[size];
        }

        return(this.charBuffer);
    }


    /** 
     *<p>Return the native fetch size from the connection settings.</p>
     *
     *@return Native fetch size.
     */
    public int getBatchLimit() 
    {
        return(getSettings().getNativeFetchSize());
    }


    /**
     *<p>Return the logger.</p>
     */
    @Override
    public Logger getLogHelperLogger()
    {
        return super.logger;
    }

    /**
     *<p>Return the MessageBuilder.</p>
     */
    @Override
    public MessageBuilder getMessageBuilder()
    {
        return messageBuilder;
    }

    /**
     *<p>Return the connection flags.</p>
     */
    @Override
    public int getFlags()
    {
        return 0;
    }

    //**********************************************************************************************************
    //  ConnectionListener interfaces
    //**********************************************************************************************************
    
    /**
     *<p>Return the client settings.</p>
     */
    @Override
    public MongoDBProperties getSettings()
    {
        return(options);
    }
       
    
    /** 
     *<p>Return the buffer that is used by MessageBuilder methods that process arrays of Byte.</p>
     */
    @Override
    public byte[] getByteBuffer(int size)
    {
        // Same rule as the char buffer: it only grows, is shared, and may be longer than
        // requested.
        if (byteBuffer.length < size) 
        {
            byteBuffer = new byte[size];
        }
        
        return(byteBuffer);
    }
    
    /**
     *<p>Return server connection options.</p>
     *
     *@return Server connection options.
     */
    public ConnectionOptions getServerInfo()
    {
        return(((MongoMetaData)super.properties.getNativeMetadata()).getNativeConfig());
    }
    
    /**
     *<p>Return the client for this connection.</p>
     *
     *@return Client handle.
     */
    public StringDecoder getClient()
    {
        return connection.connection.decoder;
    }
    
    /**
     *<p>Check to see if access to a db was previously determined to be granted.</p>
     *
     *@param   authGranted      Array of Booleans reflecting authentication and read access.
     *
     *@return  True if authentication or read access succeeded.
     */
    public static boolean isAccessGranted(Boolean[] authGranted)
    {
        // Slot 0 (the ACCESS_NONE index) holds the authentication result written by
        // setDbAccessEntry and slot 1 the read result; null means not attempted and counts as not
        // granted, so {null, TRUE} is granted and {FALSE, null} is not.
        if (((null != authGranted[ACCESS_NONE]) && authGranted[ACCESS_NONE]) || ((null != authGranted[ACCESS_READ]) && authGranted[ACCESS_READ]))
        {
            return(true);
        } 
        else 
        {
            return(false);
        }
    }

    /**
     *<p>Create a SchemaTool if necessary and return it.</p>
     *
     *@return SchemaTool used for mapping frontend names to backend names.
     * 
     *@throws SqlException  Security violations.
     */
    @Override
    public SchemaTool getSchemaTool() throws SqlException
    {
        // The tool is built once and cached, so the access map as it stands at the first call
        // decides which schemas it holds.
        if (null == schemaTool)
        {
            if (authEnabled) 
            {
                ArrayList<MappedSchema> accessSchemas = new ArrayList<MappedSchema>();
                for (Map.Entry<String,Boolean[]> dbRecord : databaseAccess.entrySet()) 
                {
                    MappedSchema md = new MappedSchema(dbRecord.getKey().toString(), connection, strictMode);
                    // Only databases whose recorded access is granted are handed to the
                    // SchemaTool.
                    if (isAccessGranted(dbRecord.getValue())) 
                    {
                        accessSchemas.add(md);
                    }
                }
                schemaTool = new SchemaTool(this, accessSchemas);
            }
            else
            {
                schemaTool = new SchemaTool(this);
            }
            schemaTool.refresh(); 
        }
        
        return(schemaTool);
    }
    
    /**
     *<p>List the schemas that this session has access to using native (backend) metadata.</p>
     * 
     *@return  List of schemas.
     * 
     *@throws  SqlException Error message describing cause of error.
     */
    @Override
    public ArrayList<MappedSchema> listSchemas() throws SqlException
    {
        ArrayList<MappedSchema> schemas = new ArrayList<MappedSchema>();
        
        //  List databases for which the system has privileges.
        try 
        {
            schemas = connection.listDatabases();
        } 
        catch (SqlException ex) 
        {
            // Only not-authorized errors are recovered from; the schema list is then rebuilt from
            // the granted entries of the access map.
            if (MongoDbErrorFactory.isAuthenticationFailure(ex.toString())) 
            {
                if (super.logger.isLoggable(Level.FINER))
                {
                   super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBMetaData.initializeNativeMetaData", "DISC: not authorized to retrieve schema list."); 
                }
                boolean loginDbFound = false;
                String loginDb = getLoginDatabase().toUpperCase();
                HashMap<String,Boolean[]> databaseAccess = getDbAccessMap();
                if (null != databaseAccess) 
                {
                    Iterator itr = databaseAccess.entrySet().iterator();
                    while(itr.hasNext()) 
                    {
                        Map.Entry pairs = (Map.Entry)itr.next();
                        if (isAccessGranted((Boolean[])pairs.getValue())) 
                        {
                            MappedSchema md = new MappedSchema((String)pairs.getKey(), this, strictMode);
                            schemas.add(md);
                            if (super.logger.isLoggable(Level.FINER))
                            {
                               super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBMetaData.initializeNativeMetaData", "DISC: -- adding authorized schema " + (String)pairs.getKey() + " to schema list"); 
                            }
                            if (((String)pairs.getKey()).toUpperCase().equals(loginDb)) 
                            {
                                loginDbFound = true;
                                // The login database found among the granted entries is still
                                // checked with read access, which throws if it was recorded as
                                // denied.
                                checkDbAccess(getLoginDatabase(), true);
                            }
                        }
                    }
                } 
                // The login database is always added, even when it has no entry or its entry is
                // denied; the check that follows throws in the denied case.
                if (!loginDbFound) 
                {
                    super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBMetaData.initializeNativeMetaData", "DISC: -- adding login db " + getLoginDatabase()  + " to schema list"); 

                    MappedSchema md = new MappedSchema(getLoginDatabase(), this, strictMode);
                    schemas.add(md);
                    checkDbAccess(getLoginDatabase(), true);
                }
            } 
            else 
            {
                if (super.logger.isLoggable(Level.FINER))
                {
                    super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBMetaData.initializeNativeMetaData", "DISC: error retrieving schema list", ex);
                }
                throw(ex);
            }
        }
        
        return(schemas);
    }

    /**
     *<p>List the tables for this schema using native (backend) metadata.</p>
     * 
     *@param schema   Schema to be listed.
     *
     *@return  List of tables contained by the schema.
     * 
     *@throws  SqlException Error message describing cause of error.
     */
    @Override
    public ArrayList<ColumnSchema> listTables(MappedSchema schema) throws SqlException
    {
        return(connection.listTables(schema));
    }
    
    /**
     *<p>List the columns for this table using native (backend) metadata.</p>
     * 
     *@param table   Table to be listed.
     *
     *@return  List of columns contained by the table.
     * 
     *@throws  SqlException Error message describing cause of error.
     */
    @Override
    public ArrayList<IndexSchema> listIndexes(ColumnSchema table) throws SqlException
    {
        return(connection.listColumns(table));
    }

    /**
     *<p>Save a backend metadata object to a file.</p>
     * 
     *@param nativeMetadata Native metadata to be saved.
     *@param datasource     DataSource name.
     *@param list           List of schemas to be saved.
     *
     *@throws  SqlException Error message describing cause of error.
     *@throws  IOException  Error message describing cause of error.
      */
    @Override
    public void saveNativeFile(NativeMetadata nativeMetadata, String datasource, ArrayList<MappedSchema> list) throws SqlException, IOException 
    {
        //  Generate native definition file
        String filename = datasource + ".MONGODB" + ".native";
        // The file is named from the data source, e.g. "sales" gives "sales.MONGODB.native", and
        // is written through FileAccess.
        FileAccess fileAccess = FileAccess.getInstance();
        OutputStream os = new BufferedOutputStream(fileAccess.openOutput(filename));
        nativeMetadata.write(os);
        os.close();
    }

    
    /**
     *<p>Get list of mapped schemas.</p>
     *
     *@return Mapped schemas list from model definition.
     *
     *@throws  SqlException Error message describing cause of error.
     */
    @Override
    public ArrayList<MappedSchema> getMappedSchemas() throws SqlException
    {
        // Without a SchemaView in the .config, every schema the server lists is mapped.
        ArrayList<MappedSchema> schemas = super.metadata.getMapping().getMappedSchemas();
        return((null != schemas) ? schemas : ColumnDefinition.super.getMappedSchemas());
    }

    /**
     *<p>Get the set of natively indexed fields for this schema.</p>
     *
     *@param schemaName  Schema to be listed.
     *@param tableName   Table to be listed.
     *
     *@return  Index schema.
     *
     *@throws  SqlException Error message describing cause of error.
     */
    @Override
    public IndexSchema getSchemaIndex(String schemaName, String tableName) throws SqlException
    {
        return(factory.findSchemaIndex(schemaName, tableName, strictMode));
    }
    
    /**
     *<p>Connect if needed to discover whether authentication is required.</p>
     *
     *@param force  True if authentication should be forced.
     *
     *@return True if authentication is required.
     */
    @Override
    public boolean authenticate(boolean force) throws SqlException
    {
        openingAuth = true;
        forceAuth = force;
        
        // Connecting and loading admin info happen only while authEnabled is still unknown; later
        // calls return the stored value.
        if (null == authEnabled)
        {
            if (!connected)
            {
                connection = connect(getSettings().getServerName(), getSettings().getPortNumber());
            }
            if (connection == null) 
            {
                return(false);
            }
            
            try 
            {
                connection.loadAdminInfo("admin");
            } 
            catch(SqlException ex) 
            {
                retryWithSsl(ex);
            }
        }

        return(authEnabled);
    }
    
    /**
     *<p>Set the authentication indicator for this session.</p> 
     *
     *@param authEnabled True if authentication is required on this server.
     */
    public void setAuthEnabled(boolean authEnabled) 
    {
        this.authEnabled = authEnabled;
        
        // Each call with true starts a fresh access map, so results recorded before are forgotten.
        if (this.authEnabled) 
        {
            databaseAccess = new HashMap<String,Boolean[]>();
        }
    }
    
    /**
     *<p>Return the authentication indicator for this session.</p> 
     * 
     *@return  True if authentication is enabled on this server.
     */
    public Boolean getAuthEnabled() 
    {
        return(authEnabled);
    }

    /**
     *<p>Call authenticate method if database has not already been checked.</p> 
     *
     *@param nameSpace        Database name.
     *@param checkAccess      True if access is to be checked.
     *
     *@throws SqlException    Security and communications errors.
     */
    public void checkDbAccess(String nameSpace, boolean checkAccess) throws SqlException
    {
        // Access checks are skipped when authentication is disabled or not yet known.
        if (null == authEnabled || !authEnabled)
        {
            return;
        }
        
        Boolean[] result = databaseAccess.get(nameSpace);
        
        //  We don't know what level of access we have to this database.
        if (null == result)
        {
            // An unrecorded database is always passed to the authenticator, with the read check
            // requested or not.
            authenticator.authenticate(nameSpace, checkAccess);
        }
        //  Access was checked before and was denied.
        else if (checkAccess && !isAccessGranted(result))
        {
            throw errors.fromBsonError("User previously found to be not authorized on: " + nameSpace + ".", 18);
        }
    }
    
    /** 
     *<p>Add new entry to databaseAccess table if one doesn't already exist. Booleans are: authentication result, read access result. 
     * A null value signifies that the attempt did not happen.</p>
     *
     *@param db     Database being recorded.
     *@param auth   Authentication result.
     *@param read   Read result.
     */
    public void setDbAccessEntry(String db, Boolean auth, Boolean read) 
    {
        // The first result recorded for a database wins; later calls for the same name are
        // ignored.
        if (!databaseAccess.containsKey(db))
        {
            Boolean[] result = new Boolean[2];
            if (null != auth) 
            {
                // The authentication result goes to slot 0, which isAccessGranted reads through
                // ACCESS_NONE.
                result[0] = new Boolean(auth.booleanValue());
            }
            if (null != read) 
            {
                result[ACCESS_READ] = new Boolean(read.booleanValue());
            }
            databaseAccess.put(db, result);
            if (super.logger.isLoggable(Level.FINER))
            {
                super.logger.logp(Level.FINER, super.logger.getName(), "MongoDBSession.setDBAccessEntry", "AUTH: Results: " + ((null != auth && auth.booleanValue()) ? "Authenticated:  " : (null != read && read.booleanValue()) ? "Read Access:  " : "No Access:  ") + db);
            }
        }
    }
    
    /**
     *<p>Return login database name from connection options.</p>
     *
     *@return Login database name from connection options.
     */
    public String getLoginDatabase() 
    {
        return(options.getDatabaseName());
    }
    
    /**
     *<p>Return database table for tracking authentication.</p>
     *
     *@return Database table for tracking authentication.
     */
    public HashMap<String,Boolean[]> getDbAccessMap() 
    {
        return(databaseAccess);
    }
    
    /**
     *<p>Return the secure random instance.</p>
     * 
     *@return Secure Random instance.
     *
     *@throws SqlException Security violation.
     */
    public SecureRandom getSecureRandom() throws SqlException 
    {
        if (null == secureRandom) 
        {
            try 
            {
                // Created once and cached; a platform without SHA1PRNG gets a SqlException instead
                // of the checked NoSuchAlgorithmException.
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            } 
            catch (NoSuchAlgorithmException ex) 
            {
                throw(errors.fromException(ex));                
            }
        }
        
        return(secureRandom);
    }

    /**
     *<p>Get estimate for number of rows in collection.</p>
     *
     *@param column        Table descriptor.
     *
     *@return Estimated row count, or -1 for remapped tables.
     */
    
    @Override
    public long getEstimate(ColumnRef column) 
    {
        MongoDBMetaObject metadata = (MongoDBMetaObject)column.getMetadata();
        
        // Remapped tables return -1 without contacting the server.
        if (metadata.isRemapped()) 
        {
            return(-1);
        }
        
        // Tables with a key column are counted with countRows; the others use executeUpdateCount.
        if (metadata.hasKeyColumn())
        {
            return(connection.countRows(metadata));
        }
        else
        {
            return(connection.executeUpdateCount(metadata));
        }
    }
    
    /**
     *<p>Return the schema table list to the QueryAnalyzer.</p>
     *
     *@return Mapped schema list if the schema format is normalizeAll.
     */
    @Override
    public List<MappedSchema> getSchemaTables() 
    {
         // Only the normalizeAll schema format, compared case-insensitively, exposes the schema
         // tables; every other format returns null.
         if (!schemaFormat.equalsIgnoreCase("normalizeAll"))
         {
             return(null);
         }
         
         ArrayList<MappedSchema> tables = ((MongoMetaData)super.metadata.getModel().getNativeMetadata()).schemas;
         
         if (null != tables) 
         {
             for (MappedSchema db : tables) 
             {
                 db.normalize(this, -1);
             }
             // The shared list is sorted in place, so every holder of it sees the new order.
             Collections.sort(tables);
             return(tables);
         }
         
         return(null);
     }
    
    /**
     *<p>Normalize or reset the given schemas depending on the schema format.</p>
     *@param adapter             Adapter for this connection.
     *@param metadataList        List of mapped schemas.
     *@param normalizedList      List of mapped schemas to be normalized.
     *@param progressBar         Progress bar.
     *@param progressMax         Maximum for progress bar.
     *@param progressCurrent     Current value for progress bar.
     */
    public void normalizeSchemas(DatabaseAdapter adapter, ArrayList<MappedSchema> metadataList, ArrayList<MappedSchema> normalizedList, JProgressBar progressBar, Integer progressMax, Integer progressCurrent)
    {
        if (schemaFormat.equalsIgnoreCase("normalizeAll"))
        {
            // normalizeAll: normalized schemas are flagged, normalized again and set to state 2,
            // while the others get default normalization.
            for (MappedSchema mappedSchema: normalizedList)
            {
              if (mappedSchema.isNormalized())
              {
                  mappedSchema.setFlag(true);
                  mappedSchema.normalize(this, -1);
                  mappedSchema.setState(2);
              }
              else
              {
                  mappedSchema.normalizeDefault(this);
              }   
            }
        }
        else
        {
            //  Mark normalized schemas; reset the others.
            for (MappedSchema mappedSchema: normalizedList)
            {
              // Other formats flag normalized schemas and set state 2 without normalizing again,
              // and reset the rest.
              if (mappedSchema.isNormalized())
              {
                  mappedSchema.setFlag(true);
                  mappedSchema.setState(2);
              }
              else
              {
                  mappedSchema.reset();
              }   
            }
        }
    }
    
    /**
     *<p>Return true if we should normalize schemas for this driver type.</p>
     *
     *@param driverType          Driver's type.
     *@param settings            Connection options.
     * 
     *@return True if we should normalize schemas.
     */
    public static boolean shouldNormalize(int driverType, ConnectionInfo settings)
    {
        ConnectionOptions connOptions = (ConnectionOptions)settings;
        
        // Returns true for driver types above 1 or for any format not starting with "normalize";
        // the prefix test is case-sensitive, so "NormalizeAll" with driver type 1 returns true
        // while "normalizeAll" returns false.
        if ((driverType > 1) || !connOptions.getSchemaFormat().startsWith("normalize"))
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }
    
    /**
     *<p>Return true if we are normalizing all schemas.</p>
     *
     *@return True if the schema format is normalizeAll.
     */
    public boolean isNormalizeAll()
    {
        return(schemaFormat.equalsIgnoreCase("normalizeAll"));
    }
}
