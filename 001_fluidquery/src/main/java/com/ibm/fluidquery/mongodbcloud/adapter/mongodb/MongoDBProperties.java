package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.jdbc.mongodbbase.ConnectionSettings;
import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.RefreshProperties;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.HashMap;

/** MongoDB-specific properties for driver connection.
  * Note: all option properties are lowercase.
  */
public class MongoDBProperties
                 extends RefreshProperties
{
  private static String revision = "$Revision: #3 $";

  // Default override values.
  static HashMap<String,String> defaults =
      new HashMap<String,String> ();

  public static final String DRIVER_NAME = "MONGODB";

  /** Default port for MongoDB. */
  public static final int DEFAULT_PORT = 27017;

  // Standard connection properties (URL).
  public static final String SERVER_NAME = "servername";
                                           // server name
  public static final String PORT_NUMBER = "portnumber";
                                           // port number (27017)
  public static final String DATABASE_NAME = "databasename";
                                           // database name
  public static final String USER_ID = "userid";
                                           // user id
  public static final String PASSWORD = "password";
                                           // password

  // These are MongoDB-specific options.
  public static final String TCP_SOCKET_LINGER = "tcpsocketlinger";
  public static final String SCHEMA_DEFINITION = "schemadefinition";
  public static final String NATIVE_FETCH_SIZE = "nativefetchsize";
  public static final String WHERE_CLAUSE_HANDLING_MODE =
                                 "whereclausehandlingmode";
  public static final String ENFORCE_DESCRIBED_LENGTHS =
                                 "enforcedescribedlengths";
  public static final String READ_PREFERENCE = "readpreference";
  public static final String PRIMARY = "primary";

  // These are SSL options.
  public static final String ENCRYPTION_METHOD = "encryptionmethod";
  public static final String VALIDATE_SERVER_CERTIFICATE =
                                 "validateservercertificate";
  public static final String TRUST_STORE = "truststore";
  public static final String TRUST_STORE_PASSWORD = "truststorepassword";
  public static final String KEY_STORE = "keystore";
  public static final String KEY_STORE_PASSWORD = "keystorepassword";
  public static final String KEY_PASSWORD = "keypassword";
  public static final String HOST_NAME_IN_CERTIFICATE =
                                 "hostnameincertificate";

  // Current property values.
  private String password;
  private String userId;
  private String serverName;
  private String databaseName;
  private String schemaDefinition;
  private int portNumber;
  private int tcpSocketLinger;
  private int nativeFetchSize;
  private int whereClauseHandlingMode;
  private String readPreference;
  private boolean enforceDescribedLengths;
  private String encryptionMethod;
  private String validateServerCertificate;
  private String trustStore;
  private String trustStorePassword;
  private String keyStore;
  private String keyStorePassword;
  private String keyPassword;
  private String hostNameInCertificate;

  private String name;
  private Boolean validateServerCertificateFlag;
  // False once the session has found that no user credentials apply.
  private boolean authenticated = true;

  // Static initializer to create the default properties.
  static {
    // The defaults map is shared by all instances and is returned as-is by getDefaults. Every key
    // that validate reads is registered in this block.
    RefreshProperties.putRefreshDefaults (defaults);
    RefreshProperties.putKeyOnly (defaults, PASSWORD);

    //----------------------------------------------
    // Standard connection options for the URL.
    //----------------------------------------------
    RefreshProperties.putKeyOnly (defaults, USER_ID);
    RefreshProperties.putKeyOnly (defaults, SERVER_NAME);
    RefreshProperties.putKeyOnly (defaults, PORT_NUMBER);
    RefreshProperties.putKeyOnly (defaults, DATABASE_NAME);

    //----------------------------------------------
    // MongoDB-specific connection options.
    //----------------------------------------------
    RefreshProperties.putKeyOnly (defaults, TCP_SOCKET_LINGER);
    RefreshProperties.putKeyOnly (defaults, SCHEMA_DEFINITION);
    RefreshProperties.putKeyOnly (defaults, NATIVE_FETCH_SIZE);
    RefreshProperties.putKeyOnly (defaults, WHERE_CLAUSE_HANDLING_MODE);
    RefreshProperties.putKeyOnly (defaults, ENFORCE_DESCRIBED_LENGTHS);
    RefreshProperties.putKeyOnly (defaults, READ_PREFERENCE);

    //----------------------------------------------
    // SSL options.
    //----------------------------------------------
    RefreshProperties.putKeyOnly (defaults, ENCRYPTION_METHOD);
    RefreshProperties.putKeyOnly (defaults, VALIDATE_SERVER_CERTIFICATE);
    RefreshProperties.putKeyOnly (defaults, TRUST_STORE);
    RefreshProperties.putKeyOnly (defaults, TRUST_STORE_PASSWORD);
    RefreshProperties.putKeyOnly (defaults, KEY_STORE);
    RefreshProperties.putKeyOnly (defaults, KEY_STORE_PASSWORD);
    RefreshProperties.putKeyOnly (defaults, KEY_PASSWORD);
    RefreshProperties.putKeyOnly (defaults, HOST_NAME_IN_CERTIFICATE);
  } // end of static constructor

  /** Constructor for external callers - validates and sets defaults.
    * @param propertyText Property string.
    * @param ae Adapter errors.
    */
  protected MongoDBProperties (String propertyText, AdapterErrors ae)
                                               throws SqlException {
    // validate must run before the name is built, because the name reads serverName and
    // portNumber.
    super (defaults, propertyText, ae);
    validate ();
    // The name excludes the database name.
    // The name combines the server name and port number.
    StringBuilder sb = new StringBuilder ();
    sb.append (SERVER_NAME);
    sb.append ("=");
    sb.append (serverName.toLowerCase());
    sb.append (";");
    sb.append (PORT_NUMBER);
    sb.append ("=");
    sb.append (portNumber);
    sb.append (";");
    name = sb.toString();
    sb.append (";");
    sb.append (password);
  }

  @Override
  protected void validate () throws SqlException {
    // The superclass checks run first. The fields below are then read from the parsed properties.
    super.validate ();

  	//----------------------------------------------
    // Standard connection options for the URL.
    //----------------------------------------------
    password = getStringProperty (PASSWORD, "");
    userId = getStringProperty (USER_ID, "");
    serverName = getStringProperty (SERVER_NAME, "");
    portNumber = getIntProperty (PORT_NUMBER, DEFAULT_PORT);
    databaseName = getStringProperty (DATABASE_NAME, "");

    //----------------------------------------------
    // MongoDB-specific connection options.
    //----------------------------------------------
    schemaDefinition = getStringProperty (SCHEMA_DEFINITION, "");
    tcpSocketLinger = getIntProperty (TCP_SOCKET_LINGER, -1);
    whereClauseHandlingMode = getIntProperty (WHERE_CLAUSE_HANDLING_MODE, 1);
    // Only 0 to 3 are kept. Any other value, such as 7, silently becomes the default 1.
    if (whereClauseHandlingMode < 0 || whereClauseHandlingMode > 3) {
    	whereClauseHandlingMode = 1;
    }
    // The default is 2048. No range check is made, so zero or negative values pass through
    // unchanged.
    nativeFetchSize = getIntProperty (NATIVE_FETCH_SIZE, 2048);
    enforceDescribedLengths =
        getBooleanProperty (ENFORCE_DESCRIBED_LENGTHS, true);
    readPreference = getStringProperty (READ_PREFERENCE, PRIMARY);

    //----------------------------------------------
    // SSL options.
    //----------------------------------------------
    encryptionMethod = getStringProperty (ENCRYPTION_METHOD, "");
    // Kept as text here and turned into a boolean only when isValidateServerCertificate is first
    // called.
    validateServerCertificate =
        getStringProperty (VALIDATE_SERVER_CERTIFICATE, "");
    trustStore = getStringProperty (TRUST_STORE, "");
    trustStorePassword = getStringProperty (TRUST_STORE_PASSWORD, "");
    keyStore = getStringProperty (KEY_STORE, "");
    keyStorePassword = getStringProperty (KEY_STORE_PASSWORD, "");
    keyPassword = getStringProperty (KEY_PASSWORD, "");
    hostNameInCertificate = getStringProperty (HOST_NAME_IN_CERTIFICATE, "");
  } // end of validate ()

  @Override
  public String getName () {
    return name;
  }

  // Getter methods: connection settings.

  /** Password.
    * @return Password.
    */
  public String getPassword () {
    return password;
  }

  public String getUserId () {
    return userId;
  }

  public String getServerName () {
    return serverName;
  }

  public int getPortNumber () {
    return portNumber;
  }

  public String getDatabaseName () {
    return databaseName;
  }

  /**
   * The name does not include the database, so changing it here leaves getName unchanged.
   */
  public void setDatabaseName (String name) {
    databaseName = name;
  }

  // Getter methods: MongoDB-specific options.

  public String getSchemaDefinition () {
    return schemaDefinition;
  }

  public int getTcpSocketLinger () {
    return tcpSocketLinger;
  }

  public int getNativeFetchSize () {
    return nativeFetchSize;
  }

  /** Get the handling mode for where clauses.
    * @return A value from 0 to 3 (default 1).
    */
  public int getWhereClauseHandlingMode () {
    return whereClauseHandlingMode;
  }

  /** Return true if the described column lengths are enforced.
    * @return True for enforcement (default); false for no enforcement.
    */
  public boolean isEnforceDescribedLengths () {
    return enforceDescribedLengths;
  }

  /** Get the MongoDB primary/secondary preference.
    * @return Text indicating MongoDB specified read preference
    * (example: "primary").
    */
  public String getReadPreference () {
    return readPreference;
  }

  /** Get the encryption method for the SSL connection.
    * @return Encryption method ("" if none).
    */
  public String getEncryptionMethod () {
    return encryptionMethod;
  }

  /** Set the encryption method.
    * @param encryptionMethod Encryption method for the SSL connection.
    */
  public void setEncryptionMethod (String encryptionMethod) {
    this.encryptionMethod = encryptionMethod;
  }

  /** Get the setting for the server certificate validation process.
    * @return True for on (this is the default); false for off.
    */
  public boolean isValidateServerCertificate () {
    // Cache the Boolean value.
    if (null == validateServerCertificateFlag) {
      // Empty text means true. Any other text goes through Boolean.parseBoolean, so only "true",
      // ignoring case, gives true; "yes" or "1" give false. The result is cached after the first
      // call.
      if (validateServerCertificate.equals ("")) {
        validateServerCertificateFlag = new Boolean (true);
      } else {
        validateServerCertificateFlag =
            Boolean.parseBoolean (validateServerCertificate);
      }
    }
    return validateServerCertificateFlag;
  }

  /** Get the original validation value.
    * @return User supplied boolean-like token.
    */
  public String getValidateServerCertificateText () {
    return validateServerCertificate;
  }

  /** Replace the original validation SSL property.
    * @param value Value of flag.
    */
  public void setValidateServerCertificate (boolean value) {
    // Only the cached flag is replaced. getValidateServerCertificateText still returns the text
    // that was supplied.
    validateServerCertificateFlag = value;
  }

  /** Get the trust store location.
    * @return Path name of specified trust store.
    */
  public String getTrustStore () {
    return trustStore;
  }

  /** Get trust store password.
    * @return Password to specified trust store.
    */
  public String getTrustStorePassword () {
    return trustStorePassword;
  }

  /** Get key store location.
    * @return Key store location.
    */
  public String getKeyStore () {
    return keyStore;
  }

  /** Get the key store password.
    * @return Key store password.
    */
  public String getKeyStorePassword () {
    return keyStorePassword;
  }

  /** Get the key/certificate password.
    * @return Password for certificate/key loaded to key store.
    */
  public String getKeyPassword () {
    return keyPassword;
  }

  /** Get the host name provided on the certificate for
    * the server.
    * @return Host name provided on the certificate for
    * the server.
    */
  public String getHostNameInCertificate () {
    return hostNameInCertificate;
  }

  /** Mark whether user credentials apply to the connection.
    * @param authenticated False when the connection goes without credentials.
    */
  public void setAuthenticated (boolean authenticated) {
    this.authenticated = authenticated;
  }

  /** Get the authentication mechanism.
    * @return "USER" for user credentials (default); "NONE" otherwise.
    */
  public String getAuthMechanism () {
    return authenticated ? "USER" : "NONE";
  }

  /** Get the option text for logging, with the password masked.
    * @return Connection option text.
    */
  public String getOptionsText () {
    return toConnectionString ();
  }

  /** Return true if the key is a masked key.
    * @param key Key of a property map element.
    * @return <I>true</I> for the password key; <I>false</I> otherwise.
    */
  @Override
  protected boolean isMaskedKey (String key) {
    if (key == PASSWORD) return true;
    return false;
  }

  /** Get the port number to use with the URL.
    * @param mds Connection settings dialog settings.
    * @return Text representation of port number.
    */
  public static String getPortString (ConnectionSettings mds) {
    // The port is read from the given settings, not from this instance.
    return String.valueOf (mds.getPortNumber ());
  }

  /** Get the default connection setting properties.
    * @return Default connection setting properties for MongoDB.
    */
  public static HashMap<String,String> getDefaults () {
    return defaults;
  }

} // end of class MongoDBProperties
