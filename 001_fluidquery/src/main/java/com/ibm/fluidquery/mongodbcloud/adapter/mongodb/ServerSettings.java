/*
 * Holds what a connection learns about the MongoDB server: limits and flags set through setters,
 * the version string and its encoded number, and a pool of candidate hosts. fetchSettings hands
 * this object to the wire session to fill. loadServerVersion asks the session for the version text
 * and encodes it; until it runs the version is null and the number is 0. Hosts are added with
 * addHost and taken out at random by pollHost, and each poll removes the host it returns.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireProtocolSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.error.SqlErrors;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;

/** Represent information about the MongoDB server that we are connecting
  *  to.
  */
public class ServerSettings
{
  private static String revision = "$Revision: #6 $";

  private String serverVersion = null;
  private long versionNumber = 0;

  /**
   * Versions are encoded as major*10000 + minor*100 + patch, the same way loadServerVersion builds
   * versionNumber. For example, 2.6.0 gives 20600.
   */
  public static final long VERSION_3_0 = 30000; // version 3.0.0
  public static final long VERSION_2_6 = 20600; // version 2.6.0
  public static final long VERSION_2_4 = 20400; // version 2.4.0

  private String hostName;
  private boolean secure;
  private boolean retryable;
  private boolean authenticated;

  /**
   * Created on the first addHost; it stays null, and pollHost returns null, if no host was ever
   * added.
   */
  private ArrayList<String> hosts;
  private String replicaSetName;

  /**
   * Created lazily by pollHost and reused for later picks.
   */
  SecureRandom random;

  private int maxMessageSize;
  private int maxBsonObjectSize;
  private int maxWireVersion;

  public static final int MAX_RETRIES = 3;

  public void setHostName (String hostName) {
    this.hostName = hostName;
  }

  public String getHostName () {
    return hostName;
  }

  public void setSecure (boolean secure) {
    this.secure = secure;
  }

  public boolean isSecure () {
    return secure;
  }

  public void setRetryable (boolean retryable) {
    this.retryable = retryable;
  }

  public boolean isRetryable () {
    return retryable;
  }

  public void setAuthenticated (boolean authenticated) {
    this.authenticated = authenticated;
  }

  public boolean isAuthenticated () {
    return authenticated;
  }

  public void setMaxMessageSize (int maxMessageSize) {
    this.maxMessageSize = maxMessageSize;
  }

  public int getMaxMessageSize () {
    return maxMessageSize;
  }

  public void setMaxBsonObjectSize (int maxBsonObjectSize) {
    this.maxBsonObjectSize = maxBsonObjectSize;
  }

  public int getMaxBsonObjectSize () {
    return maxBsonObjectSize;
  }

  public void setMaxWireVersion (int maxWireVersion) {
    this.maxWireVersion = maxWireVersion;
  }

  public int getMaxWireVersion () {
    return maxWireVersion;
  }

  public void addHost (String hostName) {
    // A host equal to the replica set name, ignoring case, is dropped, so setReplicaSetName must
    // come first for this check to apply; with a null name every host is kept.
    if (hostName.equalsIgnoreCase (replicaSetName)) {
      return;
    }
    if (hosts == null) {
      hosts = new ArrayList<String> ();
    }
    hosts.add (hostName);
  }

  /** Remove and return a randomly chosen host (null if none).
    */
  public String pollHost () {
    if (hosts == null) {
      return null;
    }
    int size = hosts.size ();
    if (size == 0) {
      return null;
    }
    int offset = 0;
    try {
      if (random == null) {
        random = SecureRandom.getInstance ("SHA1PRNG");
      }
      // If the generator cannot be created, the offset stays 0 and the first listed host is taken.
      offset = Math.abs (random.nextInt ()) % size;
    } catch (Exception ex) {
      // ignore
    }
    return hosts.remove (offset);
  }

  public void setReplicaSetName (String replicaSetName) {
    this.replicaSetName = replicaSetName;
  }

  public String getReplicaSetName () {
    return replicaSetName;
  }

  public String getServerVersion () {
    return serverVersion;
  }

  public long getVersionNumber () {
    return versionNumber;
  }

  /** Get Mongo settings.
    */
  public void fetchSettings (WireProtocolSession connection)
                                                    throws SqlException
  {
    connection.readServerSettings (this);
  }

  /** Load the server version number.
    */
  public void loadServerVersion (WireProtocolSession connection) throws SqlException {
    int[] num = null;
    serverVersion = connection.getServerVersion ();
    num = parseVersion (serverVersion);
    // versionNumber holds the encoded version. For example, "3.4.10" gives 3*10000 +
    // 4*100 + 10 = 30410.
    versionNumber = num[0]*10000 + num[1]*100 + num[2];
  }

  /** Parse the version number into major, minor, sub-release form.
    */
  public static int[] parseVersion (String version) {
    // Missing parts stay 0: "3.4" gives {3, 4, 0}, because after the second part last equals the
    // length and the third pass is skipped.
    int[] num = new int[3];
    try {
      int start = 0;
      int last = 0;
      for (int ii=0; ii<3; ii++) {
        if (last < version.length ()) {
          last = version.indexOf ('.', start);
          if (last == -1) {
            last = version.length ();
          }
          num[ii] = Integer.parseInt (version.substring (start, last));
          start = last+1;
        }
      }
    } catch (Exception ex) {
      // A non-numeric part such as "6-rc1" ends parsing; the parts read before it are kept and the
      // rest stay 0, and a null version gives all zeros.
      if (SqlErrors.logger.isLoggable (Level.CONFIG)) {
        SqlErrors.logger.logp (Level.CONFIG, SqlErrors.logger.getName(),
                "MongoDBMetaData.parseDatabaseVersionNumber",
                "Unable to parse: " + version, ex);
      }
    }
    return num;
  }

} // end of class ServerSettings
