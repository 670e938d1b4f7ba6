/*
 * Manages one Cassandra server session: it connects, authenticates and picks a protocol level,
 * then turns abstract queries and row changes into CQL text and sends that text through statement
 * objects. open() must succeed before the other operations run; query, executeQuery, executeNative
 * and executeModify throw once the open flag is false. executeModify combines the complex field
 * types of all modified columns to choose a builder: plain rows, set elements, map entries, list
 * positions, or tuple and UDT fields read back from the server. Each builder writes literals
 * through appendValue and key predicates through appendWhereClause, and wraps several rows in one
 * CQL batch. The session also owns char, byte and string buffers that its callers reuse, and those
 * buffers only ever grow.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.AdapterConfig;
import com.ibm.fluidquery.cassandracloud.adapter.ConfigurableBase;
import com.ibm.fluidquery.cassandracloud.adapter.ConnectionSpec;
import com.ibm.fluidquery.cassandracloud.adapter.IndexDescriptor;
import com.ibm.fluidquery.cassandracloud.adapter.Modification;
import com.ibm.fluidquery.cassandracloud.adapter.ParameterList;
import com.ibm.fluidquery.cassandracloud.adapter.QueryPart;
import com.ibm.fluidquery.cassandracloud.adapter.ResultSet;
import com.ibm.fluidquery.cassandracloud.adapter.ResultSource;
import com.ibm.fluidquery.cassandracloud.adapter.SessionContext;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.CassandraMessage;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.network.StatementSettings;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionArgument;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionResult;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataKey;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataRelation;
import com.ibm.fluidquery.cassandracloud.adapter.query.Filter;
import com.ibm.fluidquery.cassandracloud.adapter.query.Query;
import com.ibm.fluidquery.cassandracloud.adapter.query.QueryBlock;
import com.ibm.fluidquery.cassandracloud.sql.CassandraException;
import com.ibm.fluidquery.cassandracloud.sql.SqlConstants;
import com.ibm.fluidquery.cassandracloud.sql.lib.LogBuilder;
import com.ibm.fluidquery.cassandracloud.sql.lib.SessionHelper;
import com.ibm.fluidquery.cassandracloud.sql.types.BytesValue;
import com.ibm.fluidquery.cassandracloud.sql.types.TimeValue;
import com.ibm.fluidquery.cassandracloud.sql.types.TimestampValue;
import com.ibm.fluidquery.cassandrautil.StringUtil;

import java.net.SocketException;
import java.sql.Date;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds per-connection state. The connection and exec fields are replaced during open(), so
 * anything cached from them before open() completes may point at the version-probe connection.
 */
public class CassandraSession extends ParameterList 
            implements StatementSettings {

  static private String revision = "$Revision: #38 $";
  
  /**
   * Supplies the error mapper and is returned as the adapter factory. open() also uses it to look
   * up the ConnectionInfo registered under the connection key.
   */
  private final CassandraConfig factory;
  /**
   * Connection properties that feed the authentication method, credentials, keyspace name and
   * test-procedure flag. The same object serves as the session options for every statement this
   * class creates.
   */
  private final CassandraConnectionProperties options;
  private final CassandraErrorMapper errors;
  /**
   * Shared statement used by executeModify, by executeNative and by the read-back steps in
   * appendMapUpdate and appendConditionalUpdate. It stays null until open() finishes, and the
   * version probe sets it back to null.
   */
  public AbstractStatement exec;
  
  /**
   * Zero-length start value for byteBuffer, so the first getByteBuffer(0) call needs no
   * allocation.
   */
  static final byte[] EMPTY_BYTES = new byte[0];                                    // Empty buffer
  final LogBuilder logBuilder;
  
  /**
   * Grown by getCharBuffer to the largest length requested so far. It never shrinks and is never
   * cleared between uses.
   */
  private char[] charBuffer = SqlConstants.EMPTY_CHARS;                             // Reusable char buffer
  private byte[] byteBuffer = CassandraSession.EMPTY_BYTES;
  /**
   * Handed out by getStringBuffer. Callers share this one builder, so anything they leave in it is
   * still there for the next caller.
   */
  StringBuilder stringBuffer = new StringBuilder(2048);
  SessionHelper helper;
  /**
   * Null until open() creates it. The version probe may replace it with a new connection at the
   * chosen protocol level.
   */
  CassandraMessage connection = null;
  /**
   * Set only at the end of open() and cleared by close(). query, executeQuery, executeNative and
   * executeModify check it first.
   */
  boolean open;
  /**
   * Filled by open(), either from the server's reply during the version probe or from the build
   * version in the connection spec.
   */
  CassandraServerInfo serverInfo;
  
  /**
   * Lowercase digits used to write blob literals, two characters per byte.
   */
  static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  /**
   * One formatter shared by every session. The static block fixes it to GMT, and each use locks on
   * it because SimpleDateFormat keeps mutable state.
   */
  private static SimpleDateFormat DATE_FORMAT;
  private static final String EXEC_NATIVE_FUNCTION = "EXEC_NATIVE";
  private static final int ENABLED = 1;
  private static final int DISABLED = 0;
  /**
   * Created the first time quote() meets a single quote, then reset and reused on later calls.
   */
  StringBuilder quoteBuffer = null;
  
  /**
   * Nine zero digits after a dot. It serves as a template that appendValue overwrites from the
   * right with the nanosecond digits.
   */
  static final String NANOS_SUFFIX = ".000000000";                                   // Nanos
  static {
	// GMT makes a date that is stored as whole seconds since the epoch print the same calendar day
	// in any JVM default zone.
	DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Uses the inherited context and metadata, takes the error mapper from the factory, and builds a
   * LogBuilder around the inherited logger for FINE-level option logs.
   */
  public CassandraSession(CassandraConfig factory,
                        SessionContext context,
                        CassandraConnectionProperties options,
                        Metadata metadata) {
    super(context, metadata);
    this.factory = factory;
    this.options = options;
    this.errors = factory.errorMapper();
    logBuilder = new LogBuilder(super.logger);  
  }
  
  /* Startup connection */
  private final void performStartup(final CassandraMessage message) {
    // Runs the startup handshake on a new connection. It sets a 300000 read timeout, reads the
    // server's first opcode and decides from it whether to send credentials. A null opcode means
    // no credentials are sent for user ID/password, and it is also accepted for every other
    // method. Opcode 0 always fails as a protocol error. For user ID/password, opcode 2 proceeds
    // without credentials, opcode 3 sends the user name and password, and any other value fails.
    // The encrypted method always fails. Any remaining method accepts only opcode 2 or null.
    AbstractStatement statement = AbstractStatement.create(message, null);
    try {
      // Socket errors while setting the timeout are mapped to an I/O error before anything is
      // read.
      message.setTimeout(300000);
    } catch (SocketException ex) {
        throw errors.ioException(ex, false);
    }
    Integer state;
    try {
      state = statement.readOpcode();
    } catch (CassandraException ex) {
      final String msg = ex.getMessage();
      // Only when the message holds the phrase is that message passed on. Any other read failure
      // becomes a generic connection request error.
      if (msg != null && msg.indexOf("No more data available to read") >= 0) {
          throw errors.connectionError(msg);
      } else {
          throw errors.connectionRequestError();
      }
    }
    if (state != null && state == 0) {
        throw errors.connectionError("protocol error during startup");
    }
    // The switch on the authentication method reads state only after the opcode 0 case has already
    // thrown, so here state is null or nonzero.
    final int authenticationMethod = options.getAuthenticationMethod();
    boolean sendCredentials = false;
    switch (authenticationMethod) {
      case CassandraConnectionProperties.AUTH_METHOD_USER_ID_PASSWORD:
        if (state != null) {
          switch (state) {
            case 2: sendCredentials = false; break;
            case 3: sendCredentials = true;  break;
            default:
                throw errors.authenticationError("invalid opcode (" + state + ") for authentication method (" + authenticationMethod + ")");
          }
        }
        break;
      case CassandraConnectionProperties.AUTH_METHOD_ENCRYPTED:
         throw errors.authenticationFailedError("encrypteduseridpassword", "authenticationmethod");
      default:
        if (state != null && state != 2) {
          throw errors.connectionError("incorrect state during startup");
        }
    }
    if (sendCredentials) {
      // Credentials travel as a map with the keys username and password. A failed authenticate
      // call is re-raised as an authentication error that keeps the server's message.
      final HashMap<String,String> info = new HashMap<String,String>();
      info.put("username", options.getUserId());
      info.put("password", options.getPassword());
      try {
        statement.authenticate(info);
      } catch (CassandraException ex) {
        throw errors.authenticationError(ex.getMessage());
      }
    }
  }
    
  /**
   * Opens the session in four steps: choose or probe the protocol, run startup, register and mark
   * the connection, then select the keyspace and create exec. When the spec names no protocol, a
   * protocol-2 probe reads the server version number. Numbers from 20100 up to but not including
   * 20200 give V3, 20200 and higher give V4, and the probe connection is then closed. Lower
   * numbers give V2, and the probe connection is kept without a second startup. For example, 20150
   * gives V3 and a new connection, while 20099 reuses the probe as V2.
   */
  @Override
  public void open(ConnectionSpec connData) throws CassandraException {
	
	// The spec must really be a ConnectionInfo; any other ConnectionSpec fails this cast with
	// ClassCastException.
	final ConnectionInfo connInfo = (ConnectionInfo) connData;
    String name = connInfo.getProtocolName();
    String version = connInfo.getBuildVersion();
    boolean refresh = false;
       
    // The options string is built only when FINE logging is on, so its cost is skipped otherwise.
    if (super.logger.isLoggable(Level.FINE)) {
      logBuilder.reset();
      logBuilder.add("sessionOptions", options.toLogString());
      super.logger.logp(Level.FINE, super.logger.getName(), 
                        "CassandraSession.open", logBuilder.toString());
    }
    // Perform the startup and connect
    serverInfo = new CassandraServerInfo();
	
    if (name == null) {
      connection =
        new CassandraMessage(this, 2, 1000);
      performStartup(connection);
      serverInfo.readVersion(connection);
      long vnumber = serverInfo.getVersionNumber();
      version = serverInfo.getVersion();
      // Version numbers are compared as plain longs, so 20100 is the lowest that leaves V2 and
      // 20200 is the lowest that reaches V4.
      if (vnumber >= 20100L) {
        connection.close();
        // exec may still hold a statement from an earlier session tied to the probe connection, so
        // it is cleared until it is recreated at the end.
        exec = null;
        if (vnumber < 20200L) {
          name = "V3";
        } else {
          name = "V4";
        }
      } else {
        name = "V2";
        refresh = true;
      }
    } else {
      // When the caller names the protocol, its build version is taken as given and the server is
      // never asked.
      serverInfo.setVersion(version);
    }
    
    // refresh is true only when the probe connection was kept as V2. In that case its startup has
    // already run, so no new connection is made here.
    if (!refresh) {
      
      // Only the names V2, V3 and V4 create a new connection, with protocol levels 2, 3 and 4 and
      // the same 1000 argument as the probe.
      if (name.equals("V2")) {
         connection = new CassandraMessage(this,  2, 1000);
      } else {
    	  	  if (name.equals("V3")) {
    		  	connection = new CassandraMessage(this,  3, 1000);
    	  	  }else {
    	  		  if (name.equals("V4")) {
    	 		  	connection = new CassandraMessage(this,  4, 1000);
    	 	  	  }	  
    	  }
      }
      
      performStartup(connection);
    }
    
    // The key built from protocol name and version is registered with the context before the
    // factory lookup, and the connection it returns is marked connected.
    final String lookup = connInfo.buildConnectionKey(name, version);
    super.context.getRegistry().register(lookup);
    final ConnectionInfo connectionInfo = (ConnectionInfo) getFactory().lookup(lookup);
    connectionInfo.setConnected(true);
    final String keyspace = this.getSessionOptions().getKeyspaceName();
    // An empty or null keyspace name skips the USE step, so statements then run without a default
    // keyspace.
    if (keyspace != null && keyspace.length() > 0) {
      useKeyspace(keyspace);
    }
    
    // exec is created after the keyspace switch, on the final connection, and carries the session
    // options. Setting open last means a failure in any earlier step leaves the session closed.
    exec = AbstractStatement.create(connection, getSessionOptions());
    open = true;
  }
  
/** Set initial keyspace */
  private final void useKeyspace(final String keyspace) throws CassandraException {
    // Sends USE on a throwaway statement. The double-quoted form keeps the name's case. If the
    // server rejects it, the unquoted form is tried, and a second failure propagates to open().
    final AbstractStatement use = AbstractStatement.create(connection, null);
    try {
      use.runCounted("use \"" + keyspace + "\"");
      use.finishRequest();
    } catch (CassandraException ex) {
      use.runCounted("use " + keyspace);
      use.finishRequest();
    }
  }
  
  /**
   * Closes the connection at most once. A second call, or a call before open(), returns without
   * touching the connection.
   */
  @Override
  public void close() throws CassandraException {
    if (!open) {
      return;
    }
    connection.close();
    open = false;
  }
  
  @Override
  public AdapterConfig getFactory() {
    return factory;
  }

  @Override
  public ConfigurableBase getOptions() {
    return options;
  }
  
  /**
   * Runs one SELECT for the query on a new statement and returns a ResultReader over its rows. The
   * reader is told how many columns the server returned and how many the first query block asked
   * for. For list-kind tables the session's SQL text is checked: if it starts with update or
   * delete in any case, WhereClauseBuilder is told the select serves a modification.
   */
  @Override
  public ResultSource query(final Query query,
                            final long timestamp,
                            final boolean usePipedResultSet) throws CassandraException {
    boolean forUpdate = false;
    if (!open) {
      throw errors.connectionClosed();
    }
    if (((CassandraTable) query.getSource().getTable()).tableType == TableDefinition.KIND_LIST) {
      // trim() matters here because regionMatches compares from offset 0, so text such as "
      // DELETE ..." is only caught once the leading spaces are gone.
      final String sql = this.getContext().getSqlText().trim();
      forUpdate = sql.regionMatches(true, 0, "update", 0, 6) || sql.regionMatches(true, 0, "delete", 0, 6);
    }
    final String cql = buildSelect(query, 1, null, forUpdate);
    final AbstractStatement stmt = AbstractStatement.create(connection, getSessionOptions());
    final int numCols = execute(cql, stmt);
    ResultReader reader = new ResultReader(this, stmt, query, false);
    reader.reset(numCols, ((QueryBlock) query).columns.size());
    return reader;
  }
  
  /**
   * Sends CQL with runQuery and returns the column count. Used when rows are to be read back.
   */
  final int execute(final String cql,
                    final AbstractStatement stmt) throws CassandraException {
    return executeQuery(cql, stmt, false);
  }
  
  /**
   * Same as execute but uses runCounted, the variant used for statements that change data.
   */
  final int executeCounted(final String cql,
                           final AbstractStatement stmt) throws CassandraException {
    return executeQuery(cql, stmt, true);
  }
  
  /**
   * Checks that the session is open, logs the CQL at CONFIG, and returns whatever runQuery or
   * runCounted returns. Exceptions from the statement propagate unchanged.
   */
  private final int executeQuery(final String sql, final AbstractStatement exec, final boolean count) 
      throws CassandraException {
    
    if (!open) {
        throw errors.connectionClosed();
      }
      
      if (super.logger.isLoggable(Level.CONFIG)) {
        super.logger.logp(Level.CONFIG, super.logger.getName(), 
                         "CassandraSession.query", sql);
      }
      
      int numCols = 0;
      int warningId = 0;
      
      try {
        numCols = count ? exec.runCounted(sql) : exec.runQuery(sql);
        if (warningId > 0) {
           this.executeText(errors.warningFor(warningId)); 
        }
        return numCols;
      } catch (final CassandraException ex) {
        throw ex;
      }
    
  }
  
  /**
   * Builds SELECT text from the query's columns, its table and its filter. The select list takes
   * the columns of the query cast as a QueryBlock first, then the columns of each block numbered
   * by getBlockCount. The table is written as "keyspace"."table", using the parent object name
   * when the table has one, so collection views read their parent table. A WHERE clause is added
   * only when WhereClauseBuilder produces text, and it is always followed by ALLOW FILTERING. For
   * example, columns a and b on table t in keyspace ks give: SELECT a, b FROM "ks"."t".
   */
  final String buildSelect(final Query query, 
                           final int fetchSize,
                           final String pagingState,
                           boolean forWhere) 
                                    throws CassandraException {
	  
    final StringBuilder cql = new StringBuilder(100);
		
	cql.append("SELECT ");
    int n = ((QueryBlock)query).columns.size();
    
    if (0 < n) {
      // Columns are skipped when their type is 4 or their qualified name equals the previous
      // column's, so only adjacent duplicates collapse.
      String header = "";
      boolean first = true;
      for (int i = 0; i < n; ++i) {
        String last = header;
        final CassandraColumn col = (CassandraColumn) ((QueryBlock)query).columns.get(i).getNativeColumn();
        header = col.qualifiedName;
        if (col.complexFieldType != CassandraColumn.COMPLEX_LIST_ID) {
          if (!last.equals(header)) {
            cql.append(first ? "" : ", ");
            cql.append(header);
            first = false;
          }
        }
      }
      // Columns from the block loop always get a leading comma because the first list has already
      // been written. lastName restarts empty for each block, so a repeat is only dropped within
      // one block.
      n = query.getBlockCount();
      for (int j = 0; j < n; ++j) {
        final QueryBlock qb = query.getBlock(j);
        final int count = qb.columns.size();
        String lastName = "";
        for (int i = 0; i < count; ++i) {
          CassandraColumn col = (CassandraColumn) qb.columns.get(i).getNativeColumn();
          header = col.qualifiedName;
          if (col.complexFieldType != CassandraColumn.COMPLEX_LIST_ID) {
            if (!lastName.equals(header)) {
              cql.append(", ");
              cql.append(header);
            }
          }
          lastName = header;
        }
      }
    }
    cql.append(" FROM \"");
    final CassandraTable t = (CassandraTable) query.getSource().getTable();
    String keyspaceName = t.getSchema().getName();
    String tableName = t.parentObjectName;
    // Tables with no parent object name are read by their own name.
    if (null == tableName) {
      tableName = t.getName();
    }
    
    cql.append(keyspaceName);
    cql.append("\".\"");
    cql.append(tableName);
    cql.append('"');
    final Filter p = query.getFilter();
    if (null != p) {
      // forWhere reaches WhereClauseBuilder unchanged. It is true only when query() or
      // buildQuery() found an update or delete against a list-kind table.
      StringBuilder where = new WhereClauseBuilder(this, forWhere).build(p);
      if (0 < where.length()) {
        cql.append(" WHERE ").append(where).append(" ALLOW FILTERING");
      }
    }
    return cql.toString();
  }

  /**
   * A query counts as single-row only when it has zero or one blocks; two or more blocks give
   * false.
   */
  @Override
  public boolean isSingleRow(final Query query) 
          throws CassandraException {
    if (query.getBlockCount() > 1) {
      return false;
    }
    return true;
  }

  /**
   * Returns the same CQL that query() would send, using the same update/delete check for list-kind
   * tables, but does not execute it.
   */
  @Override
  public String buildQuery(final Query query) throws CassandraException {
    boolean forUpdate = false;
    if (((CassandraTable) query.getSource().getTable()).tableType == TableDefinition.KIND_LIST) {
      final String sql = this.getContext().getSqlText().trim();
      forUpdate = sql.regionMatches(true, 0, "update", 0, 6) || sql.regionMatches(true, 0, "delete", 0, 6);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(this.buildSelect(query, 1, null, forUpdate));
    return sb.toString();
  }

  /**
   * Handles the EXEC_NATIVE procedure. It runs the CQL text in argValues[0] on the shared exec
   * statement and always returns one STATUS row holding "ok". Any other function name skips
   * execution but returns the same row. The schema refresh depends on the arguments. With one
   * argument it happens when the first word after leading whitespace is DROP, ALTER or CREATE in
   * any letter case and is followed by whitespace. With two arguments the Boolean in argValues[1]
   * decides, and a null there fails on unboxing.
   */
  @Override
  public ResultSet executeNative(final FunctionResult functionResult,
                                 final FunctionArgument[] argNames,
                                 final Object[] argValues) throws CassandraException {
    if (!open) {
        throw errors.connectionClosed();
      }
      final String funcName = functionResult.getName();
      String msg = "ok";
      if (funcName.equals(EXEC_NATIVE_FUNCTION)) {
        final String text = (String) argValues[0];
        executeCounted(text, exec);
        if (argValues.length < 2) {
          // offset skips leading whitespace. For "  create table x", offset becomes 2, chars 2 to
          // 7 spell create, and char 8 is a space, so the schema is refreshed.
          final char[] chars = StringUtil.getChars(text);
          int offset = 0;
          while (offset < chars.length && Character.isWhitespace(chars[offset])) {
            ++offset;
          }
          // The length guards make sure the letter checks and the following whitespace check stay
          // inside the text. For example, "drop" alone has length 4 and is not greater than offset
          // 0 plus 4, so it does not trigger a refresh.
          if (text.length() > offset + 4) {
            if (('D' == chars[offset] || 'd' == chars[offset]) && ('R' == chars[offset + 1] || 'r' == chars[offset + 1]) && ('O' == chars[offset + 2] || 'o' == chars[offset + 2]) && ('P' == chars[offset + 3] || 'p' == chars[offset + 3]) && Character.isWhitespace(chars[offset + 4])) {
              this.refreshSchema();
            } else if (text.length() > offset + 5) {
              if (('A' == chars[offset] || 'a' == chars[offset]) && ('L' == chars[offset + 1] || 'l' == chars[offset + 1]) && ('T' == chars[offset + 2] || 't' == chars[offset + 2]) && ('E' == chars[offset + 3] || 'e' == chars[offset + 3]) && ('R' == chars[offset + 4] || 'r' == chars[offset + 4]) && Character.isWhitespace(chars[offset + 5])) {
                this.refreshSchema();
              } else if (text.length() > offset + 6 && ('C' == chars[offset] || 'c' == chars[offset]) && ('R' == chars[offset + 1] || 'r' == chars[offset + 1]) && ('E' == chars[offset + 2] || 'e' == chars[offset + 2]) && ('A' == chars[offset + 3] || 'a' == chars[offset + 3]) && ('T' == chars[offset + 4] || 't' == chars[offset + 4]) && ('E' == chars[offset + 5] || 'e' == chars[offset + 5]) && Character.isWhitespace(chars[offset + 6])) {
                this.refreshSchema();
              }
            }
          }
        } else {
          final Boolean refresh = (Boolean) argValues[1];
          if (refresh) {
            this.refreshSchema();
          }
        }
      }
      final SimpleResultSet output = new SimpleResultSet(new String[] { "STATUS" });
      output.setRow(new String[] { msg });
      output.finish();
      return output;
  }
  /**
   * Asks the context to run its own refresh statement for the CASSANDRA schema, so that metadata
   * cached after a DDL change is reloaded.
   */
  private final void refreshSchema() {
    this.getContext().execute("refresh schema CASSANDRA");
  }
  
  /**
   * Publishes the one native procedure. Both branches of the ternary add zero, so the array always
   * has one entry. The parameters CQL (VARCHAR) and REFRESH_AFTER_EXEC (BOOLEAN) match the
   * positions executeNative reads from argValues.
   */
  @Override
  public FunctionResult[] getFunctions() throws CassandraException {
	  FunctionResult[] result = new FunctionResult[1 + ((0 != this.options.getEnableTestProcs()) ? 0 : 0)];
	  int index = 0;
	  final NativeParameter cqlMetadata = new NativeParameter("CQL", Types.VARCHAR);
      final NativeParameter refreshMetadata = new NativeParameter("REFRESH_AFTER_EXEC", Types.BOOLEAN);
      result[index++] = new NativeFunction(CassandraSession.EXEC_NATIVE_FUNCTION, 
                                          new NativeParameter[] { cqlMetadata, refreshMetadata });
	  return result;
  }

  /**
   * Native functions hold no resources, so there is nothing to release.
   */
  @Override
  public void releaseFunction(final FunctionResult function) throws CassandraException {
  }
  
  /**
   * Turns a batch of changed rows into one CQL text and sends it with a single runCounted on exec.
   * It returns the number of rows in the modification, not a count from the server, and returns 0
   * at once for an empty batch. The complex field types of all columns are OR-ed together and
   * tested in order. A result of 0 takes the plain path, exactly 1 the set path, bits 0x18 the map
   * path, bits 0x6 the list path, and any other mix falls back to the plain path. Because the
   * tests run in that order, a mix of map and list bits takes the map path.
   */
  @Override
  public int executeModify(final Modification modification) throws CassandraException {
    
	if (!open) {
        throw errors.connectionClosed();
      }
      int offset = 0;
      final StringBuilder cql = new StringBuilder(100);     
      // The keyspace comes from the base table, while most collection builders take the table name
      // from the parent object name.
      final String keyspaceName = modification.table.getBaseTable().getSchema().getName();
      final int length = modification.rows.length;
      
      if (length == 0) {
        return length;
      }
      
      MetadataColumn[] cols = modification.columns;
      final int count = cols.length;
      int containedTypes = 0;
      
      for (int i = 0; i < count; ++i) {
        containedTypes |= ((CassandraColumn) cols[i].getNativeColumn()).complexFieldType;
      }
      if (0 == containedTypes) {
        switch (modification.kind) {
          case Modification.INSERT: {
            this.appendInserts(modification, cql);
            break;
          }
          case Modification.DELETE: {
            this.appendDeletes(modification, cql);
            break;
          }
          case Modification.UPDATE: {
            this.appendUpdates(modification, cql);
            break;
          }
        }
      } else if (1 == containedTypes) {
        // When several columns are sets, the last one in column order becomes the collection that
        // the builders change.
        int collectionOffset = -1;
        for (int j = 0; j < count; ++j) {
          if (CassandraColumn.COMPLEX_SET == ((CassandraColumn) cols[j].getNativeColumn()).complexFieldType) {
            collectionOffset = j;
          }
        }
        final String collectionName = ((CassandraColumn) cols[collectionOffset].getNativeColumn()).qualifiedName;
        switch (modification.kind) {
          case Modification.INSERT: {
            if (-1 == collectionOffset) {
              throw this.errors.restrictionException(CassandraErrorMapper.NULL_VALUE_ERROR);
            }
            this.appendCollectionUpdate(modification, cql, keyspaceName, collectionName, collectionOffset, true);
            break;
          }
          case Modification.DELETE: {
            this.appendCollectionUpdate(modification, cql, keyspaceName, collectionName, collectionOffset, false);
            break;
          }
          case Modification.UPDATE: {
            this.appendSetReplace(modification, cql, keyspaceName, collectionName, collectionOffset);
            break;
          }
        }
      } else if (0 != (containedTypes & 0x18)) {
        int collectionIndex = -1;
        int mapIndex = -1;
        for (int i = 0; i < count; ++i) {
          final int fieldType = ((CassandraColumn) cols[i].getNativeColumn()).complexFieldType;
          if (CassandraColumn.COMPLEX_MAP_KEY == fieldType) {
            collectionIndex = i;
          } else if (CassandraColumn.COMPLEX_MAP == fieldType) {
            mapIndex = i;
          }
        }
        // The map key column names the collection when present; otherwise the map value column
        // does. For DELETE, the key column index goes to appendMapRemoveKey even when no key
        // column was found.
        int source = (-1 == collectionIndex) ? mapIndex : collectionIndex;
        final String collectionName = ((CassandraColumn) cols[source].getNativeColumn()).qualifiedName;
        switch (modification.kind) {
          case Modification.INSERT: {
            // INSERT needs both a key column and a value column, because a map entry is written as
            // {key : value}.
            if (-1 == collectionIndex || -1 == mapIndex) {
              throw this.errors.restrictionException(CassandraErrorMapper.NULL_VALUE_ERROR);
            }
            this.appendMapPut(modification, cql, keyspaceName, collectionName, collectionIndex, mapIndex);
            break;
          }
          case Modification.DELETE: {
            this.appendMapRemoveKey(modification, cql, keyspaceName, collectionName, collectionIndex);
            break;
          }
          case Modification.UPDATE: {
            this.appendMapUpdate(modification, cql, keyspaceName, collectionName, collectionIndex, mapIndex);
            break;
          }
        }
      } else if (0 != (containedTypes & 0x6)) {
        int listSetIndex = -1;
        int listValueIndex = -1;
        for (int i = 0; i < count; ++i) {
          final int fieldType = ((CassandraColumn) cols[i].getNativeColumn()).complexFieldType;
          if (CassandraColumn.COMPLEX_LIST == fieldType) {
            listSetIndex = i;
          } else if (CassandraColumn.COMPLEX_LIST_ID == fieldType) {
            listValueIndex = i;
          }
        }
        // Every list operation needs the list value column. Every operation except INSERT also
        // needs the position column, because inserts append and do not address an index.
        if (-1 == listSetIndex) {
          throw this.errors.restrictionException(CassandraErrorMapper.NULL_VALUE_ERROR);
        }
        if (-1 == listValueIndex && Modification.INSERT != modification.kind) {
          throw this.errors.restrictionException(CassandraErrorMapper.POSITION_ERROR);
        }
        final String listName = ((CassandraColumn) cols[listSetIndex].getNativeColumn()).qualifiedName;
        switch (modification.kind) {
          case Modification.INSERT: {
            this.appendListAdd(modification, cql, keyspaceName, listName, listSetIndex, listValueIndex);
            break;
          }
          case Modification.DELETE: {
            this.appendListRemove(modification, cql, keyspaceName, listName, listSetIndex, listValueIndex);
            break;
          }
          case Modification.UPDATE: {
            this.appendListSet(modification, cql, keyspaceName, listName, listSetIndex, listValueIndex);
            break;
          }
        }
      }
      else {
          switch (modification.kind) {
            case Modification.INSERT: {
              this.appendInserts(modification, cql);
              break;
            }
            case Modification.DELETE: {
              this.appendDeletes(modification, cql);
              break;
            }
            case Modification.UPDATE: {
              this.appendUpdates(modification, cql);
              break;
            }
          }
      }
      
      // One round trip sends the whole statement or batch. If a builder threw a restriction error,
      // nothing is sent.
      exec.runCounted(cql.toString());
      return length;
  }
  /**
   * The row, update, batch, limit and count accessors below return fixed values and keep no state.
   * The metadata map and query-part lookups return null.
   */
  @Override
  public int getRowCount() {
    return 0;
  }
  @Override
  public void setFetchSize(final int size) {
  }
  @Override
  public int getUpdateCount() {
    return 0;
  }
  @Override
  public int getBatchSize() {
    return 0;
  }
  @Override
  public int getLimit(final int offset) {
    return 0;
  }
  @Override
  public QueryPart getQueryPart(final QueryPart.QueryPartType type) throws CassandraException {
    return null;
  }
  @Override
  public HashMap<String, Integer> getColumnMap(TableMetadata table) throws CassandraException {
    return null;
  }
  @Override
  public HashMap<String, Integer> getTableMap(MetadataKey catalog, boolean children) throws CassandraException {
    return null;
  }
  @Override
  public HashMap<String, Integer> getIndexMap(MetadataKey table, IndexDescriptor indexMetadata, int key) throws CassandraException {
    return null;
  }
  @Override
  public HashMap<String, Integer> getKeyMap(MetadataColumn column) throws CassandraException {
    return null;
  }
  @Override
  public HashMap<String, Integer> getRelationMap(MetadataKey key, MetadataColumn column, MetadataRelation table) throws CassandraException {
    return null;
  }
  @Override
  public long getCount() throws CassandraException {
    return 0L;
  }
  @Override
  public ResultSource getRow(MetadataKey key, Filter filter, long options) throws CassandraException {
    return null;
  }
  /**
   * Returns the version stored by open(), either as reported by the server during the probe or as
   * given in the connection spec.
   */
  @Override
  public String getServerVersion() {
    // serverInfo is set by open(ConnectionSpec).
    return this.serverInfo.getVersion();
  }
  @Override
  public String getSchema() {
    return null;
  }
  /**
   * Gives helpers the mapper built by the factory in the constructor, so their errors match the
   * ones this session raises.
   */
  public CassandraErrorMapper getErrors() {
    return this.errors;
  }
  public Logger getSessionLogger() {
    return super.logger;
  }
  @Override
  public StringBuilder getStringBuffer() {
    return this.stringBuffer;
  }
  /**
   * Returns the shared char array, replacing it only when it is shorter than length. The array can
   * be longer than requested and can still hold earlier data. For example, asking for 10 and then
   * for 5 returns the same 10-element array both times.
   */
  @Override
  public char[] getCharBuffer(final int length) {
    if (this.charBuffer.length < length) {
      this.charBuffer = new char[length];
    }
    return this.charBuffer;
  }
  @Override
  public Logger getLogger() {
    return super.logger;
  }
  @Override
  public LogBuilder getLogBuilder() {
    return this.logBuilder;
  }
  /**
   * No flags are set for this session.
   */
  @Override
  public int getFlags() {
    return 0;
  }
  @Override
  public CassandraConnectionProperties getSessionOptions() {
    return this.options;
  }
  /**
   * Works like getCharBuffer for bytes. The first request above zero replaces the shared empty
   * array with one of exactly that size.
   */
  @Override
  public byte[] getByteBuffer(final int length) {
    if (this.byteBuffer.length < length) {
      this.byteBuffer = new byte[length];
    }
    return this.byteBuffer;
  }
  /**
   * The session keeps no per-statement state to reset.
   */
  @Override
  public void reset() {
  }
  /**
   * Reaches the connection info through the parent's cursor, which must be a CassandraCursor for
   * the cast to succeed.
   */
  public ConnectionInfo getDelegate() {
    final CassandraCursor ds = (CassandraCursor) this.getParent().getCursor();
    return ds.getConnectionInfo();
  }
  @Override
  public CassandraErrorMapper getErrorMapper() {
    return this.errors;
  }
  // Wraps the text in single quotes, doubling any embedded single quote
  private final String quote(final String text) {
    // Scans the text for single quotes, reading its characters from the array StringUtil returns,
    // starting at the offset StringUtil gives. The text is copied into quoteBuffer only when the
    // first quote is found, and a second quote is inserted after each one found. Each insert lands
    // at duplicate + count - offset, because every earlier insert has pushed later characters one
    // place right. For "a'b'c", the first quote at 1 inserts at 1, and the second at 3 inserts at
    // 3 + 1 = 4, giving 'a''b''c'. Text without quotes is wrapped directly, with no copy.
    int count = 0;
    int index = text.length();
    final char[] chars = StringUtil.getChars(text);
    int duplicate = StringUtil.getOffset(text);
    int offset = duplicate;
    int length = index + duplicate;
    boolean changed = true;
    while (changed) {
      changed = false;
      while (duplicate < length) {
        if (chars[duplicate] == '\'') {
          changed = true;
          break;
        }
        ++duplicate;
      }
      if (changed && duplicate <= length) {
        if (count == 0) {
          if (this.quoteBuffer == null) {
            this.quoteBuffer = new StringBuilder(index + (index >> 2) + 2);
          }
          else {
            this.quoteBuffer.setLength(0);
          }
          this.quoteBuffer.append(text);
        }
        this.quoteBuffer.insert(duplicate + count - offset, '\'');
        ++count;
        // Moving past the quote just doubled means the next scan starts after it and cannot find
        // the same quote again.
        ++duplicate;
      }
    }
    if (count > 0) {
      return '\'' + this.quoteBuffer.toString() + '\'';
    }
    return '\'' + text + '\'';
  }
  
  // Append a value to the expression
  public void appendValue(final StringBuilder cql, final int type, final Object value) {
    // Writes value as a CQL literal chosen by type. Null becomes the keyword null with spaces
    // around it. ASCII, INET and UTF8 values are quoted strings, blobs become 0x hex, and floating
    // values are written in trimmed scientific form. Timestamps, dates and times become quoted
    // text. Any other type is written with toString() and no quoting.
    if (null == value) {
      cql.append(" null ");
      return;
    }
    switch (type) {
      case DataTypes.ASCII_TYPE_ID:
      case DataTypes.INET_TYPE_ID:
      case DataTypes.UTF8_TYPE_ID:
      {
        cql.append(this.quote(value.toString()));
        break;
      }
      case DataTypes.BYTES_TYPE_ID: {
        final byte[] bytes = ((BytesValue) value).getBytes();
        cql.append("0x");
        for (byte b : bytes) {
          // Masking after the shift handles negative bytes. The byte -1 widens to int -1, and both
          // >>> 4 & 0xF and & 0xF give 15, so it is written as ff.
          cql.append(CassandraSession.HEX_DIGITS[b >>> 4 & 0xF]).append(CassandraSession.HEX_DIGITS[b & 0xF]);
        }
        break;
      }
      case DataTypes.DOUBLE_TYPE_ID:
      case DataTypes.FLOAT_TYPE_ID:
      {
        // Formats with 20 fraction digits in exponent form, then strips trailing zeros and a bare
        // dot from the part before the exponent, and drops an exponent of E+00. For example, 1.5
        // gives 1.50000000000000000000E+00, then 1.5; 1234.0 gives 1.234E+03; 100.0 gives 1E+02.
        // NaN and infinities contain no dot and are written as formatted.
        String val = String.format(Locale.ROOT, "%.20E", value);
        if (val.contains(".")) {
          // 69 is the character code of 'E', so pos marks the start of the exponent.
          final int pos = val.indexOf(69);
          if (pos > -1) {
            final String trailer = val.substring(pos);
            String base = val.substring(0, pos);
            if (base.indexOf(".") < 0) {
              val = base;
            }
            else {
              base = base.replaceAll("0*$", "");
              val = base.replaceAll("\\.$", "");
            }
            if (!trailer.equals("E+00")) {
              val += trailer;
            }
          }
          else {
            if (val.indexOf(".") < 0) {
              val = val;
            }
            else {
              val = val.replaceAll("0*$", "");
              val = val.replaceAll("\\.$", "");
            }
          }
        }
        cql.append(val);
        break;
      }
      case DataTypes.TIMESTAMP_TYPE_ID: {
        // Builds epoch milliseconds from seconds plus whole milliseconds of nanos, subtracts the
        // context calendar's zone offset at that instant, and prints the result as UTC with an
        // explicit +0000. For example, 0 seconds in a zone at UTC+1 gives -3600000 ms, which
        // prints as '1969-12-31 23:00:00.000+0000'.
        final long millis = ((TimestampValue) value).getSeconds() * 1000L + ((TimestampValue) value).getNanos() / 1000000;
        final Calendar calendar = this.getContext().getCalendar();
        calendar.setTimeInMillis(millis);
        final long offset = calendar.getTimeZone().getOffset(millis);
        // A new UTC formatter is made for each call, so timestamps do not need the lock that dates
        // use.
        final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        cql.append("'").append(utc.format(new Date(millis - offset)));
        cql.append("+0000'");
        break;
      }
      case DataTypes.DATE_TYPE_ID: {
        // Dates use only the seconds part. For example, 86400 seconds formats as '1970-01-02'
        // through the GMT-fixed shared formatter.
        final long millisDate = ((TimestampValue) value).getSeconds() * 1000L;
        final Date d = new Date(millisDate);
        // The format is shared by all sessions, so one thread at a time uses it.
        final String out;
        synchronized (CassandraSession.DATE_FORMAT) {
          out = CassandraSession.DATE_FORMAT.format(d);
        }
        cql.append("'").append(out).append("'");
        break;
      }
      case DataTypes.TIME_TYPE_ID: {
        final TimeValue time = (TimeValue) value;
        // Splits the second of the day into zero-padded fields. For example, 3725 gives hours 1,
        // minutes 2 and seconds 5, written as '01:02:05'.
        final int totalSecs = time.getSecondOfDay();
        final int hours = totalSecs / 3600;
        final int minutes = totalSecs / 60 % 60;
        final int seconds = totalSecs % 60;
        cql.append("'").append((hours < 10) ? ("0" + hours) : Integer.valueOf(hours)).append(':');
        cql.append((minutes < 10) ? ("0" + minutes) : Integer.valueOf(minutes)).append(':');
        cql.append((seconds < 10) ? ("0" + seconds) : Integer.valueOf(seconds));
        final int nanos = time.getNanos();
        // Nanos are right-aligned into nine digits by appending the zero template and cutting as
        // many characters as the nanos string has. For example, 5000 nanos turns .000000000 into
        // .00000 and then .000005000. Zero nanos writes no fraction.
        if (nanos > 0) {
          cql.append(CassandraSession.NANOS_SUFFIX);
          final String nanoStr = String.valueOf(nanos);
          final int nanoLen = nanoStr.length();
          final int strLen = cql.length();
          cql.setLength(strLen - nanoLen);
          cql.append(nanoStr);
        }
        cql.append("'");
        break;
      }
      default: {
        cql.append(value.toString());
        break;
      }
    }
  }
  
  /**
   * Writes one INSERT per row into "keyspace"."table", using the table's own name, and wraps more
   * than one row in BEGIN BATCH ... APPLY BATCH. Plain columns are written inline in column order.
   * UDT field columns are grouped by their base qualified name into one {field: value} literal,
   * and tuple components are grouped by qualified name into one (a, b, ...) literal. Both kinds of
   * group come after the plain columns, in HashMap key order.
   */
  private final void appendInserts(final Modification p, final StringBuilder cql) {
    final MetadataColumn[] cols = p.columns;
    final int count = cols.length;
    final int length = p.rows.length;
    if (1 < length) {
      cql.append("BEGIN BATCH ");
    }
    for (int i = 0; i < length; ++i) {
      final Object[] args = p.rows[i];
      cql.append("INSERT INTO ");
      final CassandraTable tab = (CassandraTable) p.table.getTable();
      final String keyspace = tab.getSchema().getName();
      final String table = tab.getName();
      cql.append('\"').append(keyspace).append("\".\"").append(table).append("\" (");
      // Values collect in a separate builder, starting with the text that closes the column list,
      // so names and values can be written side by side in one pass.
      final StringBuilder vals = new StringBuilder(") VALUES (");
      HashMap<String, int[]> subtypeTab = null;
      HashMap<String, ArrayList<Integer>> udtTab = null;
      boolean start = true;
      for (int j = 0; j < count; ++j) {
        final CassandraColumn col = (CassandraColumn) cols[j].getNativeColumn();
        if (col.getUdtElement() != null) {
          final String qname = col.baseQualifiedName;
          if (udtTab == null) {
            udtTab = new HashMap<String, ArrayList<Integer>>();
          }
          ArrayList<Integer> list = udtTab.get(qname);
          if (list == null) {
            list = new ArrayList<Integer>();
            udtTab.put(qname, list);
          }
          list.add(j);
        }
        else if (col.tupleIndex > 0) {
          if (subtypeTab == null) {
            subtypeTab = new HashMap<String, int[]>();
          }
          int[] array = subtypeTab.get(col.qualifiedName);
          if (array == null) {
            // The slot array is sized to the whole tuple and starts at -1, so components missing
            // from the row are later written as null. For example, a 3-field tuple given only
            // fields 1 and 3 is written as (v1,  null, v3).
            array = new int[col.numFieldsInTuple];
            Arrays.fill(array, -1);
            subtypeTab.put(col.qualifiedName, array);
          }
          // tupleIndex counts from 1, so it is shifted to a zero-based slot.
          array[col.tupleIndex - 1] = j;
        }
        else {
          cql.append(start ? "" : ", ").append(col.qualifiedName);
          if (!start) {
            vals.append(", ");
          }
          this.appendValue(vals, col.getSqlType(), args[j]);
          start = false;
        }
      }
      if (udtTab != null) {
        for (final String sname : udtTab.keySet()) {
          cql.append(start ? "" : ", ").append(sname);
          final ArrayList<Integer> array2 = udtTab.get(sname);
          vals.append(start ? "{" : ", {");
          for (int k = 0; k < array2.size(); ++k) {
            final int index = array2.get(k);
            final CassandraColumn col2 = (CassandraColumn) cols[index].getNativeColumn();
            if (k > 0) {
              vals.append(", ");
            }
            vals.append(col2.getUdtElement()).append(": ");
            this.appendValue(vals, col2.getSqlType(), args[index]);
          }
          vals.append('}');
          start = false;
        }
      }
      if (subtypeTab != null) {
        for (final String tupleName : subtypeTab.keySet()) {
          cql.append(start ? "" : ", ").append(tupleName);
          final int[] array2 = subtypeTab.get(tupleName);
          vals.append(start ? "(" : ", (");
          for (int k = 0; k < array2.length; ++k) {
            final int index = array2[k];
            if (k > 0) {
              vals.append(", ");
            }
            if (index == -1) {
              vals.append(" null");
            }
            else {
              this.appendValue(vals, ((CassandraColumn) cols[index].getNativeColumn()).getSqlType(), args[index]);
            }
          }
          vals.append(')');
          start = false;
        }
      }
      cql.append(vals).append("); ");
    }
    if (1 < length) {
      cql.append(" APPLY BATCH ");
    }
  }
  
  /**
   * Writes one UPDATE per row: SET for the non-key columns and WHERE for the key columns, with
   * more than one row wrapped in a batch. The first keyCount columns are taken as the key. Any
   * change to a key value, or a modification with no non-key column, raises PRIMARY_KEY_ERROR. If
   * any column is a tuple component or a UDT field, the whole modification goes to
   * appendConditionalUpdate instead, because those columns need the stored value read first.
   */
  private final void appendUpdates(final Modification p, final StringBuilder cql) throws CassandraException {
    final MetadataColumn[] cols = p.columns;
    final int count = cols.length;
    final int keyCount = p.keyColumns.length;
    final int rowCount = p.rows.length;
    for (int i = 0; i < count; ++i) {
      final CassandraColumn mcol = (CassandraColumn) cols[i].getNativeColumn();
      if (mcol.tupleIndex > 0 || mcol.udtElement != null) {
        this.appendConditionalUpdate(p, cql);
        return;
      }
    }
    if (1 < rowCount) {
      cql.append("BEGIN BATCH ");
    }
    for (int i = 0; i < rowCount; ++i) {
      final Object[] lastValues = p.rows[i];
      final Object[] originalValues = p.originalRows[i];
      for (int j = 0; j < keyCount; ++j) {
        if (!Objects.equals(lastValues[j], originalValues[j])) {
          throw this.errors.restrictionException(CassandraErrorMapper.PRIMARY_KEY_ERROR);
        }
      }
      final CassandraTable tab = (CassandraTable) p.table.getTable();
      final String keyspace = tab.getSchema().getName();
      final String table = tab.getName();
      cql.append("UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ");
      // This check runs inside the row loop after UPDATE has been appended, so the partial text is
      // thrown away together with the exception.
      if (keyCount == count) {
        throw this.errors.restrictionException(CassandraErrorMapper.PRIMARY_KEY_ERROR);
      }
      boolean start = true;
      for (int j = keyCount; j < count; ++j) {
        if (!start) {
          cql.append(", ");
        }
        start = false;
        cql.append(((CassandraColumn) cols[j].getNativeColumn()).qualifiedName).append(" = ");
        this.appendValue(cql, cols[j].getType(), lastValues[j]);
      }
      // The WHERE uses the original key values, which the check above has shown equal to the new
      // ones.
      cql.append(" WHERE ");
      if (0 < keyCount) {
        cql.append(((CassandraColumn) cols[0].getNativeColumn()).qualifiedName).append(" = ");
        this.appendValue(cql, cols[0].getType(), originalValues[0]);
        for (int j = 1; j < keyCount; ++j) {
          cql.append(" AND ").append(((CassandraColumn) cols[j].getNativeColumn()).qualifiedName).append(" = ");
          this.appendValue(cql, cols[j].getType(), originalValues[j]);
        }
      }
      cql.append(";");
    }
    if (1 < rowCount) {
      cql.append(" APPLY BATCH ");
    }
  }
  
  /**
   * Writes one DELETE FROM "keyspace"."table" per row, and a batch when there is more than one
   * row. The WHERE covers the table's first pkCount key columns, filled from the row's values.
   * appendWhereClause clears the shared where builder first, so no row carries text from the one
   * before.
   */
  private final void appendDeletes(final Modification p, final StringBuilder cql) {
    final int length = p.rows.length;
    StringBuilder where = new StringBuilder();
    final int pkCount = p.keyColumns.length;
    
    if (1 < length) {
      cql.append("BEGIN BATCH ");
    }
    for (int i = 0; i < length; ++i) {
      final Object[] args = p.rows[i];
      final CassandraTable tab = (CassandraTable) p.table.getTable();
      final String keyspace = tab.getSchema().getName();
      final String table = tab.getName();
      cql.append("DELETE FROM \"").append(keyspace).append("\".\"").append(table).append('\"');
      this.appendWhereClause(where, p, args, pkCount);
      cql.append(where);
      cql.append(";");
    }
    if (1 < length) {
      cql.append(" APPLY BATCH ");
    }
  }
  
  /**
   * Adds an element to a set column, or removes one from it, with SET c = c + {v} or c - {v} on
   * the parent table. The columns before index serve as the key. For example, with columns (id,
   * tag) and index 1: UPDATE "ks"."t" SET tags = tags + {'x'} WHERE id = 5. Rows whose set value
   * is null are skipped, but the batch wrapper still depends on the total row count.
   */
  private final void appendCollectionUpdate(final Modification p, 
                                            final StringBuilder cql, 
                                            final String keyspace, 
                                            final String collectionName, 
                                            final int index, 
                                            final boolean addElement) {
    final MetadataColumn[] cols = p.columns;
    final int length = p.rows.length;
    StringBuilder where = new StringBuilder();
    if (1 < length) {
      cql.append("BEGIN BATCH ");
    }
    for (int i = 0; i < length; ++i) {
      final Object[] args = p.rows[i];
      if (args[index] != null) {
        final CassandraTable tab = (CassandraTable) p.table.getTable();
        final String table = tab.parentObjectName;
        cql.append("UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ").append(collectionName).append(" = ").append(collectionName).append(addElement ? " + {" : " - {");
        this.appendValue(cql, cols[index].getType(), args[index]);
        cql.append('}');
        this.appendWhereClause(where, p, args, index);
        cql.append(where).append("; ");
      }
    }
    if (1 < length) {
      cql.append(" APPLY BATCH ");
    }
  }
  
  /**
   * Replaces one set element with another by removing the original value and adding the new one,
   * for every row inside one batch, even when there is only one row. Key columns, all but the last
   * of the pkCount key columns, must not change, or PRIMARY_KEY_ERROR is raised. The WHERE is
   * built from the new values, which match the originals on those key columns.
   */
  private final void appendSetReplace(final Modification p, final StringBuilder cql, final String keyspace, final String collectionName, final int index) throws CassandraException {
    final MetadataColumn[] cols = p.columns;
    final int pkCount = p.keyColumns.length;
    final int length = p.rows.length;
    StringBuilder where = new StringBuilder();
    cql.append("BEGIN BATCH ");
    for (int i = 0; i < length; ++i) {
      final Object[] lastValues = p.rows[i];
      final Object[] originalValues = p.originalRows[i];
      for (int j = 0; j < pkCount - 1; ++j) {
        if (!Objects.equals(lastValues[j], originalValues[j])) {
          throw this.errors.restrictionException(CassandraErrorMapper.PRIMARY_KEY_ERROR);
        }
      }
      this.appendWhereClause(where, p, lastValues, index);
      final CassandraTable tab = (CassandraTable) p.table.getTable();
      final String table = tab.parentObjectName;
      cql.append("UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ").append(collectionName).append(" = ").append(collectionName).append(" - {");
      this.appendValue(cql, cols[index].getType(), originalValues[index]);
      cql.append('}').append(where);
      cql.append("; UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ").append(collectionName).append(" = ").append(collectionName).append(" + {");
      this.appendValue(cql, cols[index].getType(), lastValues[index]);
      cql.append('}').append(where).append("; ");
    }
    cql.append(" APPLY BATCH ");
  }
  
  /**
   * Removes list elements by position with DELETE list[pos] FROM the parent table, using the
   * columns before index as the key. Rows are written from last to first. The closing quote of the
   * table name is added after the WHERE text has been built into its own buffer.
   */
  private final void appendListRemove(final Modification p, final StringBuilder cql, final String keyspace, final String collectionName, final int index, final int elemIndex) {
    final MetadataColumn[] cols = p.columns;
    final int length = p.rows.length;
    StringBuilder where = new StringBuilder();
    if (1 < length) {
      cql.append("BEGIN BATCH ");
    }
    for (int i = length - 1; i >= 0; --i) {
      final Object[] values = p.rows[i];
      final CassandraTable tab = (CassandraTable) p.table.getTable();
      final String table = tab.parentObjectName;
      cql.append("DELETE ").append(collectionName).append("[");
      this.appendValue(cql, cols[elemIndex].getType(), values[elemIndex]);
      cql.append("] FROM \"").append(keyspace).append("\".\"").append(table);
      this.appendWhereClause(where, p, values, index);
      cql.append("\"").append(where).append("; ");
    }
    if (1 < length) {
      cql.append(" APPLY BATCH ");
    }
  }
  
  /**
   * Appends one value per row to the list column with SET l = l + [v]. Rows are written from last
   * to first, and the WHERE uses the columns before index as the key.
   */
  private final void appendListAdd(final Modification p, final StringBuilder cql, final String keyspace, final String collectionName, final int index, final int elemIndex) {
    final MetadataColumn[] cols = p.columns;
    final int length = p.rows.length;
    StringBuilder where = new StringBuilder();
    if (1 < length) {
      cql.append("BEGIN BATCH ");
    }
    for (int i = length - 1; i >= 0; --i) {
      final Object[] lastValues = p.rows[i];
      final CassandraTable tab = (CassandraTable) p.table.getTable();
      final String table = tab.parentObjectName;
      cql.append("UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ").append(collectionName).append(" = ").append(collectionName).append(" + [");
      this.appendValue(cql, cols[index].getType(), lastValues[index]);
      cql.append("]");
      this.appendWhereClause(where, p, lastValues, index);
      cql.append(where).append(";");
    }
    if (1 < length) {
      cql.append(" APPLY BATCH ");
    }
  }
  
  /**
   * Overwrites list elements in place with SET l[pos] = v, always inside one batch. It first
   * checks that every column before the list column keeps its value, and raises PRIMARY_KEY_ERROR
   * otherwise.
   */
  private final void appendListSet(final Modification p, final StringBuilder cql, final String keyspace, final String collectionName, final int index, final int elemIndex) throws CassandraException {
    final MetadataColumn[] cols = p.columns;
    final int rows = p.rows.length;
    final StringBuilder where = new StringBuilder();
    cql.append("BEGIN BATCH ");
    for (int i = 0; i < rows; i++) {
      final Object[] values = p.rows[i];
      final Object[] originalValues = p.originalRows[i];
      for (int j = index - 1; j >= 0; j--) {
        if (!Objects.equals(values[j], originalValues[j])) {
          throw errors.restrictionException(CassandraErrorMapper.PRIMARY_KEY_ERROR);
        }
      }
      // The element at the stored position takes the new value in place.
      this.appendWhereClause(where, p, values, index);
      cql.append("UPDATE \"").append(keyspace).append("\".\"").append(((CassandraTable) p.table.getTable()).parentObjectName)
          .append("\" SET ").append(collectionName).append("[");
      this.appendValue(cql, cols[elemIndex].getType(), values[elemIndex]);
      cql.append("] = ");
      this.appendValue(cql, cols[index].getType(), values[index]);
      cql.append(where).append(";");
    }
    cql.append(" APPLY BATCH ");
  }

/**
 * Puts one map entry per row with SET m = m + {k : v} on the parent table. The columns before
 * keyIndex form the WHERE, and the key and value types come from the modification's column
 * metadata.
 */
private final void appendMapPut(
    final Modification p, 
    final StringBuilder cql, 
    final String keyspace, 
    final String collectionName, 
    final int keyIndex, 
    final int valueIndex) {
  final MetadataColumn[] cols = p.columns;
  final int rows = p.rows.length;
  final int keyType = cols[keyIndex].getType();
  final int valueType = cols[valueIndex].getType();
  final String tableName = ((CassandraTable) 
      p.table.getTable()).parentObjectName;
  final StringBuilder builder = new StringBuilder();
  if (1 < rows) {
    cql.append("BEGIN BATCH ");
  }
  for (int i = 0; i < rows; i++) {
    final Object[] values = p.rows[i];
    cql.append("UPDATE \"").append(keyspace).append("\".\"").append(tableName).append(
        "\" SET ").append(collectionName).append(" = ").append(
        collectionName).append(" + {");
    this.appendValue(cql, keyType, values[keyIndex]);
    cql.append(" : ");
    this.appendValue(cql, valueType, values[valueIndex]);
    cql.append('}');
    this.appendWhereClause(builder, p, values, keyIndex);
    cql.append(builder).append("; ");
  }
  if (1 < rows) {
    cql.append(" APPLY BATCH ");
  }
}

/**
 * Deletes map entries by key with DELETE m[k] FROM the parent table. Rows with a null key are
 * skipped, and the columns before index form the WHERE.
 */
private final void appendMapRemoveKey(
    final Modification p, 
    final StringBuilder cql, 
    final String keyspace, 
    final String collectionName, 
    final int index) {
  final MetadataColumn[] cols = p.columns;
  final int length = p.rows.length;
  final int keyType = cols[index].getType();
  final String collectionTable = ((CassandraTable) p.table.getTable()).parentObjectName;
  final StringBuilder where = new StringBuilder();
  if (1 < length) {
    cql.append("BEGIN BATCH ");
  }
  for (int i = 0; i < length; ++i) {
    final Object[] values = p.rows[i];
    if (values[index] != null) {
      cql.append("DELETE ").append(collectionName).append("[");
      this.appendValue(cql, keyType, values[index]);
      cql.append("] FROM \"").append(keyspace).append("\".\"").append(collectionTable);
      this.appendWhereClause(where, p, values, index);
      cql.append("\"").append(where).append("; ");
    }
  }
  if (1 < length) {
    cql.append(" APPLY BATCH ");
  }
}

/**
 * Updates map entries for each row, always inside one batch. If the key is unchanged, the value is
 * set in place with SET m[k] = v. If the key changed, the old entry is deleted and {newKey :
 * value} is added. That value is taken from the row when a value column exists, or else read back
 * from the server. If every row turns out to be a no-op, the batch text is cleared completely. The
 * key and value SQL types come from the table columns at index and index + 1, not from the
 * modification columns.
 */
private final void appendMapUpdate(
    final Modification p, 
    final StringBuilder cql, 
    final String keyspace, 
    final String collectionName, 
    final int index, 
    final int elementIndex) throws CassandraException {
  final int length = p.rows.length;
  final CassandraTable tab = (CassandraTable) p.table.getTable();
  final CassandraColumn elementCol = (CassandraColumn) tab.getColumn(index);
  final CassandraColumn valueCol = (CassandraColumn) tab.getColumn(index + 1);
  final int elementType = valueCol.getSqlType();
  final int keyType = elementCol.getSqlType();
  final String table = tab.parentObjectName;
  int noop = 0;
  CassandraResponseHandler decoder = null;
  final StringBuilder where = new StringBuilder();
  cql.append("BEGIN BATCH ");
  for (int i = 0; i < length; ++i) {
    final Object[] lastValues = p.rows[i];
    final Object[] originalValues = p.originalRows[i];
    // The columns before the map key must keep their values, because changing them would move the
    // entry to another row.
    for (int j = 0; j < index; ++j) {
      if (!Objects.equals(lastValues[j], originalValues[j])) {
        throw this.errors.restrictionException(CassandraErrorMapper.PRIMARY_KEY_ERROR);
      }
    }
    // A row whose original key is null counts as a no-op, as does one that keeps its key and
    // has no value column to set.
    if (null == originalValues[index]
        || (-1 == elementIndex && Objects.equals(originalValues[index], lastValues[index]))) {
      ++noop;
    }
    else {
      this.appendWhereClause(where, p, lastValues, index);
      if (Objects.equals(originalValues[index], lastValues[index])) {
        cql.append("UPDATE  \"").append(keyspace).append("\".\"").append(table).append("\" SET ").append(collectionName).append("[");
        this.appendValue(cql, keyType, originalValues[index]);
        cql.append("] = ");
        this.appendValue(cql, elementType, lastValues[elementIndex]);
        cql.append(where).append(";");
      }
      else {
        Object element;
        if (-1 != elementIndex) {
          element = lastValues[elementIndex];
        }
        else {
          // Read the current value of the entry from the server
          final StringBuilder sb2 = new StringBuilder(100);
          sb2.append("SELECT ").append(collectionName).append(" FROM \"").append(keyspace).append("\".\"").append(table).append('\"').append(where);
          // The read-back expects exactly one column. Any other count marks the row as a no-op and
          // ends the pending request before moving to the next row.
          if (1 != this.execute(sb2.toString(), this.exec)) {
            ++noop;
            this.exec.finishRequest();
            continue;
          }
          this.exec.beginRead();          
          // The decoder is created once, on the first row that needs a read-back, and reused for
          // later rows in the batch.
          if (null == decoder) {
            decoder = this.exec.newReader(this.connection.protocol, elementCol, valueCol);
          }
          element = this.exec.readValue(elementCol, decoder, originalValues[index]);
          this.exec.finishRequest();
        }
        // Deleting the old key before adding the new one inside one batch makes the pair act as a
        // rename of the entry.
        cql.append("DELETE ").append(collectionName).append("[");
        this.appendValue(cql, keyType, originalValues[index]);
        cql.append("] FROM \"").append(keyspace).append("\".\"").append(table).append('\"').append(where).append("; ");
        cql.append("UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ").append(collectionName).append(" = ").append(collectionName).append(" + {");
        this.appendValue(cql, keyType, lastValues[index]);
        cql.append(" : ");
        this.appendValue(cql, elementType, element);
        cql.append('}').append(where).append("; ");
      }
    }
  }
  // An empty text lets the caller know that nothing needs to change.
  if (noop == length) {
    cql.setLength(0);
  }
  else {
    cql.append(" APPLY BATCH ");
  }
}

/**
 * Uses the same WhereClauseBuilder as buildSelect, in read mode, so only filters it can turn into
 * CQL are accepted.
 */
@Override
public boolean supportsFilter(final Query query, final Filter filter) {
  return new WhereClauseBuilder(this, false).supports(filter);
}

/**
 * -1 reports no row limit for any table.
 */
@Override
public long getMaxRows(final MetadataKey table) {
  return -1L;
}

@Override
public long getOffset2() {
  return 0L;
}

@Override
public void setTimestamp(final long time) {
}

@Override
public int getPageSize() {
  return 0;
}

@Override
public void setPageSize(final int pageSize) {
}

@Override
public int getTimeout() {
  return 0;
}

@Override
public void setTimeout(final int timeout) {
}

@Override
public int getRetries() {
  return 0;
}

@Override
public void setRetries(final int retries) {
}

/**
 * Stores paging bounds in a PagingInfo attached to the query, creating it on first use. An offset
 * of 0 and a count of Integer.MAX_VALUE are both stored as -1, meaning no bound. For example, (0,
 * MAX_VALUE) stores (-1, -1), while (10, 5) stores (10, 5).
 */
@Override
public void setLimit(final Query query, int offset, int count) {
  PagingInfo extra = (PagingInfo) query.getExtra();
  if (extra == null) {
      extra = new PagingInfo();
      query.setExtra(extra);
  }
  if (offset == 0) {
	  offset = -1;
  }
  if (count == Integer.MAX_VALUE) {
	  count = -1;
  }
  extra.setRange(offset, count);
}

/**
 * Runs the text on a new statement with the session options, so it does not disturb any request in
 * progress on exec.
 */
@Override
public void executeText(final String text) {
  executeCounted(text, AbstractStatement.create(connection, getSessionOptions()));
}

/**
 * Updates rows that change tuple components or UDT fields. Such values must be written whole, so
 * the current values are read first and merged with the new ones. Pass one collects the distinct
 * native names of the tuple and UDT columns after the key, and builds a SELECT for them: quoted
 * names for tuples, and every table column of each UDT by qualified name. For each row the select
 * runs under the key predicate. Fields the row does not supply keep their stored value, and the
 * row's UPDATE is written only when runQuery returns 1.
 */
private final void appendConditionalUpdate(final Modification modification, 
               final StringBuilder sb) throws CassandraException {
    final MetadataColumn[] cols = modification.columns;
    final int count = cols.length;
    final int key = modification.keyColumns.length;
    final int rows = modification.rows.length;
    final CassandraTable tab = (CassandraTable) modification.table.getTable();
    final String keyspace = tab.getSchema().getName();
    final String table = tab.getName();
    final ColumnMetadata[] columns = tab.getColumnMetadata();
    final int tableColumnCount = columns.length;
    ArrayList<String> tupleFieldNames = null;
    ArrayList<String> tupleValues = null;
    ArrayList<String> udtFieldNames = null;
    ArrayList<String> udtValues = null;
    for (int i = key; i < count; ++i) {
      final CassandraColumn col = (CassandraColumn) cols[i].getNativeColumn();
      if (col.tupleIndex > 0) {
        if (tupleFieldNames == null) {
          tupleFieldNames = new ArrayList<String>();
          tupleValues = new ArrayList<String>();
        }
        if (!tupleFieldNames.contains(col.nativeName)) {
          tupleFieldNames.add(col.nativeName);
        }
      }
      if (col.udtElement != null) {
        if (udtFieldNames == null) {
          udtFieldNames = new ArrayList<String>();
          udtValues = new ArrayList<String>();
        }
        if (!udtFieldNames.contains(col.nativeName)) {
          udtFieldNames.add(col.nativeName);
        }
      }
    }
    final StringBuilder select = new StringBuilder(100);
    select.append("SELECT ");
    boolean start = true;
    // Tuple columns come before UDT columns in the select. The decode loops below read exec.reader
    // in the same order, so the two orders must stay aligned.
    final int tupleCount = (tupleFieldNames == null) ? 0 : tupleFieldNames.size();
    for (int i = 0; i < tupleCount; ++i) {
      if (start) {
        start = false;
      }
      else {
        select.append(", ");
      }
      select.append('\"').append(tupleFieldNames.get(i)).append('\"');
    }
    final int udtCount = (udtFieldNames == null) ? 0 : udtFieldNames.size();
    for (int i = 0; i < udtCount; ++i) {
      final String udtTypeName = udtFieldNames.get(i);
      for (int j = 0; j < tableColumnCount; ++j) {
        final CassandraColumn mcol = (CassandraColumn) columns[j];
        if (mcol.nativeName.equals(udtTypeName)) {
          if (start) {
            start = false;
          }
          else {
            select.append(", ");
          }
          select.append(mcol.qualifiedName);
        }
      }
    }
    select.append(" FROM \"").append(keyspace).append("\".\"").append(table).append('\"');
    if (1 < rows) {
      sb.append("BEGIN BATCH ");
    }
    final StringBuilder where = new StringBuilder(50);
    final StringBuilder updates = new StringBuilder(100);
    for (int i = 0; i < rows; ++i) {
      final Object[] lastValues = modification.rows[i];
      final Object[] originalValues = modification.originalRows[i];
      if (udtValues != null) {
        udtValues.clear();
      }
      if (tupleValues != null) {
        tupleValues.clear();
      }
      // Key columns are the first key entries and must be unchanged, because the key selects the
      // row to read and then to update.
      for (int j = 0; j < key; ++j) {
        if (!Objects.equals(lastValues[j], originalValues[j])) {
          throw this.errors.restrictionException(CassandraErrorMapper.PRIMARY_KEY_ERROR);
        }
      }
      this.appendWhereClause(where, modification, originalValues, key);
      final int numFound = this.exec.runQuery(select.toString() + where.toString());
      if (tupleCount > 0) {
        final StringBuilder udtTypeFieldValue = new StringBuilder(50);
        for (int k = 0; k < tupleCount; ++k) {
          final String cname = tupleFieldNames.get(k);
          udtTypeFieldValue.setLength(0);
          udtTypeFieldValue.append('\"').append(cname).append("\" = (");
          boolean begin = true;
          for (int l = 0; l < tableColumnCount; ++l) {
            final CassandraColumn mcol2 = (CassandraColumn) columns[l];
            if (mcol2.nativeName.equals(cname)) {
              if (!begin) {
                udtTypeFieldValue.append(", ");
              }
              // Table columns that share the tuple's native name are visited in table order. The
              // begin flag tells readField when the first component is being read.
              final Object defaultValue = mcol2.dataType.readField(this.exec.reader, mcol2.tupleIndex, begin);
              int found = -1;
              for (int m = 0; m < count; ++m) {
                final CassandraColumn mcol3 = (CassandraColumn) cols[m].getNativeColumn();
                if (mcol3 == mcol2) {
                  found = m;
                  break;
                }
              }
              // A field supplied by the modification (the same column object) replaces the stored
              // value; otherwise the decoded value is kept.
              final Object value = (found == -1) ? defaultValue : lastValues[found];
              this.appendValue(udtTypeFieldValue, mcol2.getSqlType(), value);
              begin = false;
            }
          }
          udtTypeFieldValue.append(')');
          // After clear(), inserting at k for k = 0, 1, ... fills the list in order, so
          // tupleValues.get(k) matches tupleFieldNames.get(k).
          tupleValues.add(k, udtTypeFieldValue.toString());
        }
      }
      if (udtCount > 0) {
        final StringBuilder udtTypeFieldValue = new StringBuilder(50);
        for (int k = 0; k < udtCount; ++k) {
          final String cname = udtFieldNames.get(k);
          udtTypeFieldValue.setLength(0);
          udtTypeFieldValue.append('\"').append(cname).append("\" = {");
          boolean begin = true;
          for (int l = 0; l < tableColumnCount; ++l) {
            final CassandraColumn mcol2 = (CassandraColumn) columns[l];
            if (mcol2.nativeName.equals(cname)) {
              if (!begin) {
                udtTypeFieldValue.append(", ");
              }
              else {
                begin = false;
              }
              final Object defaultValue = mcol2.dataType.decode(this.exec.reader);
              int found = -1;
              for (int m = 0; m < count; ++m) {
                final CassandraColumn mcol3 = (CassandraColumn) cols[m].getNativeColumn();
                if (mcol3 == mcol2) {
                  found = m;
                  break;
                }
              }
              final Object value = (found == -1) ? defaultValue : lastValues[found];
              udtTypeFieldValue.append('\"').append(mcol2.udtElement).append("\": ");
              this.appendValue(udtTypeFieldValue, mcol2.getSqlType(), value);
            }
          }
          udtTypeFieldValue.append('}');
          udtValues.add(k, udtTypeFieldValue.toString());
        }
      }
      // The UPDATE sets the plain non-key columns first, then the whole rebuilt tuples, then the
      // whole UDT literals, all under the WHERE built from the original key values.
      if (numFound == 1) {
        updates.setLength(0);        
        updates.append("UPDATE \"").append(keyspace).append("\".\"").append(table).append("\" SET ");
        start = true;
        for (int k = key; k < count; ++k) {
          final CassandraColumn col3 = (CassandraColumn) cols[k].getNativeColumn();
          if (col3.tupleIndex == 0 && col3.udtElement == null) {
            if (start) {
              start = false;
            }
            else {
              updates.append(", ");
            }
            updates.append(col3.qualifiedName).append(" = ");
            this.appendValue(updates, col3.getSqlType(), lastValues[k]);
          }
        }
        for (int k = 0; k < tupleCount; ++k) {
          if (start) {
            start = false;
          }
          else {
            updates.append(", ");
          }
          updates.append(tupleValues.get(k));
        }
        for (int k = 0; k < udtCount; ++k) {
          if (start) {
            start = false;
          }
          else {
            updates.append(", ");
          }
          updates.append(udtValues.get(k));
        }
        sb.append(updates).append(where).append("; ");
      }
    }
    if (1 < rows) {
      sb.append(" APPLY BATCH ");
    }
}

/**
 * Clears cql and fills it with " WHERE " and an equality test for each of the first keyCount key
 * columns. The shape of each test comes from the table's column metadata, or from the parent
 * relation's target when the first modified column belongs to a table with a parent object name.
 * The value and type come from the modification's column at the same position. Tuple components
 * are joined into "name" = (a, b), and consecutive UDT fields with the same native name into base
 * = {"f": v, "g": w}. Plain columns are written as qualifiedName = value and joined with AND.
 */
private final void appendWhereClause(final StringBuilder cql, final Modification modification, final Object[] lastValues, final int keyCount) throws CassandraException {
    final MetadataColumn[] columns = modification.columns;
    ColumnMetadata[] tableColumns = modification.table.getTable().getColumnMetadata();
    boolean start = true;
    String udtFieldName = null;
    final CassandraTable tab1 = (CassandraTable) columns[0].getSource().getTable();
    if (tab1.getParentObjectName() != null) {
      tableColumns = tab1.getRelation(0).getTarget().getColumnMetadata();
    }
    cql.setLength(0);
    cql.append(" WHERE ");
    for (int i = 0; i < keyCount; ++i) {
      final CassandraColumn mcol = (CassandraColumn) tableColumns[i];
      final int tupleIndex = mcol.tupleIndex;
      // A tuple is opened at component 1 and closed at component numFieldsInTuple. For example, a
      // two-field tuple key gives "t" = (1, 2), and any later key test follows with AND.
      if (tupleIndex > 0) {
        if (tupleIndex == 1) {
          if (!start) {
            cql.append(" AND ");
          }
          cql.append('"').append(mcol.nativeName).append("\" = (");
        }
        else {
          cql.append(", ");
        }
        this.appendValue(cql, columns[i].getType(), lastValues[i]);
        if (tupleIndex == mcol.numFieldsInTuple) {
          cql.append(')');
        }
      }
      else if (mcol.udtElement != null) {
        if (udtFieldName == null) {
          udtFieldName = mcol.nativeName;
          if (!start) {
            cql.append(" AND ");
          }
          cql.append(mcol.baseQualifiedName).append(" = {\"").append(mcol.udtElement).append("\": ");
          this.appendValue(cql, columns[i].getType(), lastValues[i]);
        }
        else {
          cql.append(", \"").append(mcol.udtElement).append("\": ");
          this.appendValue(cql, columns[i].getType(), lastValues[i]);
        }
        // The UDT literal is closed at the last key column or when the next table column belongs
        // to another UDT. Clearing the name lets a later UDT start a new literal.
        if (i == keyCount - 1 || !((CassandraColumn) tableColumns[i + 1]).nativeName.equals(udtFieldName)) {
          cql.append('}');
          udtFieldName = null;
        }
      }
      else {
        if (!start) {
          cql.append(" AND ");
        }
        cql.append(mcol.qualifiedName).append(" = ");
        this.appendValue(cql, columns[i].getType(), lastValues[i]);
      }
      start = false;
    }
}

}
