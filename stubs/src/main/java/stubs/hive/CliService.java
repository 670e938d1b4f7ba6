// Stand-in for the TCLIService handler of a HiveServer2 (as a Spark Thrift server answers it): sessions,
// statements and catalog calls, all run against the stand-in's in-memory H2 database.
package stubs.hive;

import static org.apache.hive.service.rpc.thrift.TTypeId.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.TException;

import stubs.hive.ResultTable.Column;

final class CliService implements TCLIService.Iface
{
    static final String SERVER_NAME = "Spark SQL";
    /** A Spark release from 1.3 on: "show tables" answers the table name and whether it is temporary. */
    static final String SERVER_VERSION = "1.6.3";
    /** The database a session starts in, as in Hive. */
    static final String DEFAULT_DATABASE = "default";

    private static final Pattern SHOW_SCHEMAS = Pattern.compile("\\s*show\\s+(?:schemas|databases)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHOW_TABLES = Pattern.compile("\\s*show\\s+tables(?:\\s+(?:in|from)\\s+(\\S+?))?\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DESCRIBE = Pattern.compile("\\s*desc(?:ribe)?\\s+(formatted\\s+|extended\\s+)?(\\S+?)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);

    private static final SecureRandom RANDOM = new SecureRandom();

    private record Session(Connection db, TProtocolVersion version)
    {
    }

    private record Operation(Session session, ResultTable result)
    {
    }

    private final String url;
    private final String user;
    private final String password;
    /** Without SASL the credentials come inside OpenSession and are checked there. */
    private final boolean loginInOpenSession;
    final Map<ByteBuffer, Session> sessions = new ConcurrentHashMap<>();
    final Map<ByteBuffer, Operation> operations = new ConcurrentHashMap<>();
    /** Off, GetTables is refused as by a server without the call. */
    volatile boolean serveGetTables = true;

    CliService(String url, String user, String password, boolean loginInOpenSession)
    {
        this.url = url;
        this.user = user;
        this.password = password;
        this.loginInOpenSession = loginInOpenSession;
    }

    /** Ends every open session. */
    void close()
    {
        for (Session s : sessions.values())
            closeSession(s);
    }

    private void closeSession(Session s)
    {
        sessions.values().remove(s);
        operations.values().removeIf(op -> op.session() == s);
        try
        {
            s.db().close();
        }
        catch (SQLException ignored)
        { // the database is gone already
        }
    }

    /**
     * The session configuration map is never read, so a "use:database" entry or any other overlay
     * has no effect here, while HiveServer2 applies them. Every session starts in the default
     * database.
     */
    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req)
    {
        // answer the client's version, up to the last one served here
        TProtocolVersion version = TProtocolVersion.findByValue(Math.min(req.getClient_protocol().getValue(),
                TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8.getValue()));
        TOpenSessionResp resp = new TOpenSessionResp(ok(), version);
        try
        {
            if (loginInOpenSession && !(user.equals(req.getUsername()) && password.equals(req.getPassword())))
                throw new SQLException("Authentication failed for user " + req.getUsername(), "28000");
            Connection db = DriverManager.getConnection(url);
            db.setSchema(DEFAULT_DATABASE);
            THandleIdentifier id = newId();
            sessions.put(key(id), new Session(db, version));
            resp.setSessionHandle(new TSessionHandle(id));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req)
    {
        try
        {
            closeSession(session(req.getSessionHandle()));
            return new TCloseSessionResp(ok());
        }
        catch (SQLException e)
        {
            return new TCloseSessionResp(error(e));
        }
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req)
    {
        try
        {
            session(req.getSessionHandle());
            // HiveServer2 also answers info types such as the maximum column, schema and table
            // name lengths. Here every type other than these three fails with SQLSTATE HY096.
            String value = switch (req.getInfoType())
            {
                case CLI_SERVER_NAME, CLI_DBMS_NAME -> SERVER_NAME;
                case CLI_DBMS_VER -> SERVER_VERSION;
                default -> throw new SQLException("Unrecognized GetInfoType value: " + req.getInfoType(), "HY096");
            };
            return new TGetInfoResp(ok(), TGetInfoValue.stringValue(value));
        }
        catch (SQLException e)
        {
            return new TGetInfoResp(error(e), TGetInfoValue.stringValue(""));
        }
    }

    /**
     * Execution here is always synchronous: the request's runAsync flag, conf overlay and query
     * timeout are ignored. HiveServer2, by contrast, can return at once and report pending or
     * running states through GetOperationStatus.
     */
    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req)
    {
        TExecuteStatementResp resp = new TExecuteStatementResp(ok());
        try
        {
            Session s = session(req.getSessionHandle());
            resp.setOperationHandle(register(s, execute(s, req.getStatement()), TOperationType.EXECUTE_STATEMENT));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req)
    {
        TGetTablesResp resp = new TGetTablesResp(ok());
        try
        {
            if (!serveGetTables)
                throw new SQLException("GetTables is not supported", "HYC00");
            Session s = session(req.getSessionHandle());
            resp.setOperationHandle(register(s, tables(s, req.getSchemaName(), req.getTableName(), req.getTableTypes()),
                    TOperationType.GET_TABLES));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req)
    {
        TGetColumnsResp resp = new TGetColumnsResp(ok());
        try
        {
            Session s = session(req.getSessionHandle());
            resp.setOperationHandle(register(s, columns(s, req.getSchemaName(), req.getTableName(), req.getColumnName()),
                    TOperationType.GET_COLUMNS));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req)
    {
        try
        {
            operation(req.getOperationHandle());
            // statements run to their end inside ExecuteStatement
            TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
            resp.setOperationState(TOperationState.FINISHED_STATE);
            return resp;
        }
        catch (SQLException e)
        {
            return new TGetOperationStatusResp(error(e));
        }
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req)
    {
        try
        {
            operation(req.getOperationHandle());
            operations.remove(key(req.getOperationHandle().getOperationId()));
            return new TCloseOperationResp(ok());
        }
        catch (SQLException e)
        {
            return new TCloseOperationResp(error(e));
        }
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req)
    {
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
        try
        {
            resp.setSchema(operation(req.getOperationHandle()).result().schema());
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req)
    {
        TFetchResultsResp resp = new TFetchResultsResp(ok());
        try
        {
            Operation op = operation(req.getOperationHandle());
            // FETCH_FIRST is the only orientation handled apart; every other one reads on from the
            // cursor, whereas HiveServer2 refuses any orientation other than FETCH_NEXT and
            // FETCH_FIRST. The fetch type is also ignored, so a request for operation logs gets
            // result rows.
            if (TFetchOrientation.FETCH_FIRST == req.getOrientation())
                op.result().rewind();
            boolean byColumns = op.session().version().getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue();
            resp.setResults(op.result().fetch(req.getMaxRows(), byColumns));
            resp.setHasMoreRows(op.result().hasMoreRows());
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    /** Runs one statement; the show and describe statements that H2 does not speak are answered from its catalog. */
    private ResultTable execute(Session s, String sql) throws SQLException
    {
        Matcher m;
        if (SHOW_SCHEMAS.matcher(sql).matches())
            return showSchemas(s);
        if ((m = SHOW_TABLES.matcher(sql)).matches())
            return showTables(s, null == m.group(1) ? s.db().getSchema() : name(m.group(1)));
        if ((m = DESCRIBE.matcher(sql)).matches())
            return describe(s, name(m.group(2)), null != m.group(1));
        try (Statement st = s.db().createStatement())
        {
            if (!st.execute(sql))
                return new ResultTable(List.of());
            try (ResultSet rs = st.getResultSet())
            {
                return ResultTable.of(rs);
            }
        }
    }

    private ResultTable showSchemas(Session s) throws SQLException
    {
        ResultTable table = new ResultTable(List.of(new Column("databaseName", STRING_TYPE)));
        try (ResultSet rs = s.db().getMetaData().getSchemas())
        {
            while (rs.next())
                if (!system(rs.getString("TABLE_SCHEM")))
                    table.rows.add(new Object[] { rs.getString("TABLE_SCHEM") });
        }
        return table;
    }

    /** Spark's two columns from protocol V6 on, the single name column of older servers below. */
    private ResultTable showTables(Session s, String schema) throws SQLException
    {
        boolean withTemporary = s.version().getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue();
        ResultTable table = new ResultTable(withTemporary
                ? List.of(new Column("tableName", STRING_TYPE), new Column("isTemporary", BOOLEAN_TYPE))
                : List.of(new Column("tableName", STRING_TYPE)));
        DatabaseMetaData md = s.db().getMetaData();
        try (ResultSet rs = md.getTables(null, literal(md, schema), "%", null))
        {
            // isTemporary is always false here, unlike Spark, which reports true for temporary
            // views.
            while (rs.next())
                table.rows.add(withTemporary ? new Object[] { rs.getString("TABLE_NAME"), false }
                        : new Object[] { rs.getString("TABLE_NAME") });
        }
        return table;
    }

    /**
     * Hive's three describe columns: name, type and comment of each column; "formatted" adds the header row and the
     * detailed table information (database, table type, comment as a table parameter).
     */
    private ResultTable describe(Session s, String name, boolean formatted) throws SQLException
    {
        int dot = name.indexOf('.');
        String schema = dot < 0 ? s.db().getSchema() : name.substring(0, dot);
        String tableName = name.substring(dot + 1);
        DatabaseMetaData md = s.db().getMetaData();
        String type;
        String remarks;
        try (ResultSet rs = md.getTables(null, literal(md, schema), literal(md, tableName), null))
        {
            if (!rs.next())
                throw new SQLException("Table or view not found: " + name, "42S02");
            type = "VIEW".equals(rs.getString("TABLE_TYPE")) ? "VIRTUAL_VIEW" : "MANAGED_TABLE";
            remarks = rs.getString("REMARKS");
        }
        ResultTable table = new ResultTable(List.of(new Column("col_name", STRING_TYPE),
                new Column("data_type", STRING_TYPE), new Column("comment", STRING_TYPE)));
        if (formatted)
        {
            table.rows.add(new Object[] { "# col_name", "data_type", "comment" });
            table.rows.add(new Object[] { "", null, null });
        }
        try (ResultSet rs = md.getColumns(null, literal(md, schema), literal(md, tableName), "%"))
        {
            while (rs.next())
            {
                Column c = column(rs);
                table.rows.add(new Object[] { rs.getString("COLUMN_NAME"),
                        null == c ? complexName(rs.getString("TYPE_NAME")) : ResultTable.typeName(c),
                        rs.getString("REMARKS") });
            }
        }
        // The detailed section holds only the database, the table type and the comment. Hive's
        // formatted output also lists the owner, creation time, location and storage information,
        // which this stub leaves out.
        if (formatted)
        {
            table.rows.add(new Object[] { "", null, null });
            table.rows.add(new Object[] { "# Detailed Table Information", null, null });
            table.rows.add(new Object[] { "Database:", schema, null });
            table.rows.add(new Object[] { "Table Type:", type, null });
            table.rows.add(new Object[] { "Table Parameters:", null, null });
            if (null != remarks && !remarks.isEmpty())
                table.rows.add(new Object[] { "", "comment", remarks });
        }
        return table;
    }

    /** HiveServer2's GetTables rows; types are named as in its classic mapping (TABLE, VIEW), and either name filters. */
    private ResultTable tables(Session s, String schemas, String tables, List<String> types) throws SQLException
    {
        ResultTable table = new ResultTable(List.of(new Column("TABLE_CAT", STRING_TYPE),
                new Column("TABLE_SCHEM", STRING_TYPE), new Column("TABLE_NAME", STRING_TYPE),
                new Column("TABLE_TYPE", STRING_TYPE), new Column("REMARKS", STRING_TYPE)));
        try (ResultSet rs = s.db().getMetaData().getTables(null, lower(schemas), lower(tables), null))
        {
            while (rs.next())
            {
                String type = "BASE TABLE".equals(rs.getString("TABLE_TYPE")) ? "TABLE" : rs.getString("TABLE_TYPE");
                String hiveType = "TABLE".equals(type) ? "MANAGED_TABLE" : "VIEW".equals(type) ? "VIRTUAL_VIEW" : type;
                if (!system(rs.getString("TABLE_SCHEM"))
                        && (null == types || types.contains(type) || types.contains(hiveType)))
                    table.rows.add(new Object[] { null, rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), type,
                            rs.getString("REMARKS") });
            }
        }
        return table;
    }

    /** HiveServer2's GetColumns rows; a column of a type Hive has no primitive for fails the call, as in Hive. */
    private ResultTable columns(Session s, String schemas, String tables, String columns) throws SQLException
    {
        List<Column> layout = new ArrayList<>();
        for (String name : new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME" })
            layout.add(new Column(name, STRING_TYPE));
        layout.addAll(List.of(new Column("DATA_TYPE", INT_TYPE), new Column("TYPE_NAME", STRING_TYPE),
                new Column("COLUMN_SIZE", INT_TYPE), new Column("BUFFER_LENGTH", TINYINT_TYPE),
                new Column("DECIMAL_DIGITS", INT_TYPE), new Column("NUM_PREC_RADIX", INT_TYPE),
                new Column("NULLABLE", INT_TYPE), new Column("REMARKS", STRING_TYPE), new Column("COLUMN_DEF", STRING_TYPE),
                new Column("SQL_DATA_TYPE", INT_TYPE), new Column("SQL_DATETIME_SUB", INT_TYPE),
                new Column("CHAR_OCTET_LENGTH", INT_TYPE), new Column("ORDINAL_POSITION", INT_TYPE),
                new Column("IS_NULLABLE", STRING_TYPE), new Column("SCOPE_CATALOG", STRING_TYPE),
                new Column("SCOPE_SCHEMA", STRING_TYPE), new Column("SCOPE_TABLE", STRING_TYPE),
                new Column("SOURCE_DATA_TYPE", SMALLINT_TYPE), new Column("IS_AUTO_INCREMENT", STRING_TYPE)));
        ResultTable table = new ResultTable(layout);
        try (ResultSet rs = s.db().getMetaData().getColumns(null, lower(schemas), lower(tables), lower(columns)))
        {
            while (rs.next())
            {
                if (system(rs.getString("TABLE_SCHEM")))
                    continue;
                Column c = column(rs);
                if (null == c)
                    throw new SQLException("Invalid primitive type: " + rs.getString("TYPE_NAME").toLowerCase(Locale.ROOT),
                            "42000");
                TTypeId t = c.type();
                boolean integral = TINYINT_TYPE == t || SMALLINT_TYPE == t || INT_TYPE == t || BIGINT_TYPE == t;
                boolean numeric = integral || FLOAT_TYPE == t || DOUBLE_TYPE == t || DECIMAL_TYPE == t;
                Integer size = switch (t)
                {
                    case TINYINT_TYPE -> 3;
                    case SMALLINT_TYPE -> 5;
                    case INT_TYPE -> 10;
                    case BIGINT_TYPE -> 19;
                    case FLOAT_TYPE -> 7;
                    case DOUBLE_TYPE -> 15;
                    case DECIMAL_TYPE, VARCHAR_TYPE, CHAR_TYPE -> c.precision();
                    case DATE_TYPE -> 10;
                    case TIMESTAMP_TYPE -> 29;
                    case STRING_TYPE, BINARY_TYPE -> Integer.MAX_VALUE;
                    default -> null;
                };
                Integer digits = integral ? Integer.valueOf(0) : FLOAT_TYPE == t ? Integer.valueOf(7)
                        : DOUBLE_TYPE == t ? Integer.valueOf(15) : DECIMAL_TYPE == t ? Integer.valueOf(c.scale())
                        : TIMESTAMP_TYPE == t ? Integer.valueOf(9) : null;
                table.rows.add(new Object[] { null, rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
                        rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                        t.name().substring(0, t.name().length() - 5), size, null, digits, numeric ? 10 : null,
                        DatabaseMetaData.columnNullable, rs.getString("REMARKS"), null, null, null, null,
                        rs.getInt("ORDINAL_POSITION"), "YES", null, null, null, null, "NO" });
            }
        }
        return table;
    }

    /** The Hive column of a DatabaseMetaData.getColumns row, or null where Hive has no primitive type for it. */
    private static Column column(ResultSet rs) throws SQLException
    {
        TTypeId type = ResultTable.typeOf(rs.getInt("DATA_TYPE"), rs.getLong("COLUMN_SIZE"));
        return null == type ? null
                : new Column(rs.getString("COLUMN_NAME"), type, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
    }

    /** A type Hive has no primitive for, named as Hive names it: H2's "INTEGER ARRAY" is array&lt;integer&gt;. */
    private static String complexName(String h2Name)
    {
        String name = h2Name.toLowerCase(Locale.ROOT);
        return name.endsWith(" array") ? "array<" + name.substring(0, name.length() - 6) + ">" : name;
    }

    /** H2's own catalog schema, which a Hive metastore does not list. */
    private static boolean system(String schema)
    {
        return "information_schema".equalsIgnoreCase(schema);
    }

    /** Hive names are case-insensitive and stored in lower case, as H2 stores them here. */
    private static String lower(String pattern)
    {
        return null == pattern ? null : pattern.toLowerCase(Locale.ROOT);
    }

    /** A name as a metadata pattern that matches it alone. */
    private static String literal(DatabaseMetaData md, String name) throws SQLException
    {
        String escape = md.getSearchStringEscape();
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /** An identifier of a show or describe statement, unquoted and in lower case. */
    private static String name(String identifier)
    {
        return identifier.replace("`", "").replace("\"", "").toLowerCase(Locale.ROOT);
    }

    private TOperationHandle register(Session s, ResultTable result, TOperationType type)
    {
        THandleIdentifier id = newId();
        operations.put(key(id), new Operation(s, result));
        return new TOperationHandle(id, type, result.hasResultSet());
    }

    private Session session(TSessionHandle handle) throws SQLException
    {
        Session s = null == handle ? null : sessions.get(key(handle.getSessionId()));
        if (null == s)
            throw new SQLException("Invalid SessionHandle", "HY000");
        return s;
    }

    private Operation operation(TOperationHandle handle) throws SQLException
    {
        Operation op = null == handle ? null : operations.get(key(handle.getOperationId()));
        if (null == op)
            throw new SQLException("Invalid OperationHandle", "HY000");
        return op;
    }

    /** A guid and a secret of 16 bytes each, as HiveServer2 makes them. */
    private static THandleIdentifier newId()
    {
        byte[] guid = new byte[16];
        byte[] secret = new byte[16];
        RANDOM.nextBytes(guid);
        RANDOM.nextBytes(secret);
        return new THandleIdentifier(ByteBuffer.wrap(guid), ByteBuffer.wrap(secret));
    }

    private static ByteBuffer key(THandleIdentifier id)
    {
        return ByteBuffer.wrap(id.getGuid());
    }

    private static TStatus ok()
    {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(SQLException e)
    {
        TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
        status.setSqlState(e.getSQLState());
        status.setErrorCode(e.getErrorCode());
        status.setErrorMessage(e.getMessage());
        return status;
    }

    // Calls the Spark SQL driver does not make.

    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException
    {
        // HiveServer2 serves this call, but this handler throws, so the client gets a Thrift
        // failure instead of a response with an error status. The same holds for every method
        // below.
        throw new TException("GetTypeInfo is not served");
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException
    {
        throw new TException("GetCatalogs is not served");
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException
    {
        throw new TException("GetSchemas is not served");
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException
    {
        throw new TException("GetTableTypes is not served");
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException
    {
        throw new TException("GetFunctions is not served");
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException
    {
        throw new TException("GetPrimaryKeys is not served");
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException
    {
        throw new TException("GetCrossReference is not served");
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) throws TException
    {
        throw new TException("CancelOperation is not served");
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException
    {
        throw new TException("GetDelegationToken is not served");
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException
    {
        throw new TException("CancelDelegationToken is not served");
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException
    {
        throw new TException("RenewDelegationToken is not served");
    }

    @Override
    public TGetQueryIdResp GetQueryId(TGetQueryIdReq req) throws TException
    {
        throw new TException("GetQueryId is not served");
    }

    @Override
    public TSetClientInfoResp SetClientInfo(TSetClientInfoReq req) throws TException
    {
        throw new TException("SetClientInfo is not served");
    }
}
