/*
 * Sets up one Cassandra connection and answers JDBC metadata calls from its model. open splits the
 * properties into the adapter's URL and the values kept here, then builds the config, connection
 * options, session context, metadata model (with an optional file cache) and session, and opens
 * them in that order. The metadata methods walk the model's schemas, tables and columns, or the
 * session's functions, and turn the matches into ListCursor rows. Engine SqlExceptions are turned
 * into SQLException at each public entry point.
 */
package com.ibm.fluidquery.jdbc.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.SessionContext;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraConfig;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraCursor;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.CassandraSession;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.ConnectionInfo;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.DataTypes;
import com.ibm.fluidquery.cassandracloud.adapter.cassandra.NativeTypeInfo;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionArgument;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionResult;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataSource;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.base.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;
import com.ibm.fluidquery.jdbc.base.BaseImplStatement;
import com.ibm.fluidquery.jdbc.base.ListCursor;
import com.ibm.fluidquery.jdbc.base.ResultCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * A connection of the Cassandra driver: the adapter's session on the server, and its metadata model,
 * cached in the SchemaMap file when the user names one, which answers the metadata calls.
 */
public class CassandraImplConnection extends BaseImplConnection {

    /**
     * Properties of the driver that the adapter's URL does not take; user and password reach the
     * adapter apart from it, as the URL is split on ';'.
     */
    private static final List<String> DRIVER_ONLY = List.of("servername", "portnumber", "schemamap", "user",
            "password");

    /**
     * Set by open; the other methods assume open has succeeded.
     */
    CassandraSession session;

    /**
     * Built in open before the session, and reloaded when the session asks for a schema refresh.
     */
    CassandraMetadata metadata;

    /** The keyspace that unqualified table names are looked up in. */
    String keyspace;

    /** The engine's error as an SQLException with its state and code. */
    static SQLException wrap(SqlException e) {
        // Copies the message, state and code, and keeps the engine error as the cause.
        return new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
    }

    void open(Properties properties) throws SQLException {
        StringBuilder url = new StringBuilder("jdbc:fluidquery:cassandra://");
        url.append(properties.getProperty("serverName", "localhost"));
        url.append(':').append(properties.getProperty("portNumber", String.valueOf(CassandraConnectionProperties.DEFAULT_PORT)));
        String schemaMap = null;
        // An array so the anonymous options class below can read values set inside the loop.
        String[] login = {"", ""};
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            // Keys are matched without regard to case, and KeyspaceName is both kept here and
            // passed on in the URL.
            if (key.equalsIgnoreCase("KeyspaceName")) {
                keyspace = value;
            } else if (key.equalsIgnoreCase("SchemaMap")) {
                schemaMap = value;
            } else if (key.equalsIgnoreCase("user")) {
                login[0] = value;
            } else if (key.equalsIgnoreCase("password")) {
                login[1] = value;
            }
            // The key is lowercased to match the lowercase DRIVER_ONLY entries, so "Password" and
            // "password" are both kept out of the URL.
            if (!DRIVER_ONLY.contains(key.toLowerCase())) {
                url.append(';').append(key).append('=').append(value);
            }
        }
        CassandraConfig config = new CassandraConfig(Logger.getLogger("cassandra.jdbc"));
        try {
            // Supplies the user and password from properties rather than from the URL, which never
            // contains them.
            CassandraConnectionProperties options = new CassandraConnectionProperties(url.toString(),
                    config.errorMapper()) {
                @Override
                public String getUserId() {
                    return login[0];
                }

                @Override
                public String getPassword() {
                    return login[1];
                }
            };
            ConnectionInfo info = new ConnectionInfo(url.toString(), keyspace, null, null, false);
            // The session's calendar is in UTC; execute handles only refresh requests and ignores
            // any other command.
            SessionContext context = new SessionContext(config, info, new CassandraCursor(info),
                    Calendar.getInstance(TimeZone.getTimeZone("UTC"))) {
                @Override
                public void execute(String command) {
                    // The session asks for this after a native statement that changes the schema.
                    if (command.startsWith("refresh schema")) {
                        // Reads the metadata field when the call happens, so it is set by then
                        // even though this context is created before it.
                        metadata.reload(session);
                    }
                }
            };
            // Without SchemaMap there is no cache source, and the model has nothing to read from
            // or write to.
            metadata = new CassandraMetadata(schemaMap == null ? null : cache(new File(schemaMap)), config, info);
            session = new CassandraSession(config, context, options, metadata);
            // The session is opened before metadata.prepare, which is given the live session.
            session.open(info);
            metadata.prepare(session);
        } catch (SqlException e) {
            // Is non-null only when the session was constructed, so a failure in an earlier step
            // leaves nothing to close; only SqlException is caught, and other failures propagate
            // unchanged.
            if (session != null) {
                CassandraConfig.closeConnection(session);
            }
            throw wrap(e);
        }
    }

    /** The metadata cache in a file: read back when it exists, written when the model is loaded. */
    private static MetadataSource cache(File file) {
        return new MetadataSource() {
            @Override
            public String getName() {
                return file.getPath();
            }

            @Override
            public InputStream openCache() throws java.io.IOException {
                return file.isFile() ? new FileInputStream(file) : null;
            }

            @Override
            public OutputStream createCache() throws java.io.IOException {
                // Creates the file, or empties an existing one, before the model is written.
                return new FileOutputStream(file);
            }
        };
    }

    @Override
    public BaseImplStatement createImplStatement() {
        return new CassandraImplStatement(this);
    }

    @Override
    public void close() throws SQLException {
        try {
            session.close();
        } catch (SqlException e) {
            throw wrap(e);
        }
    }

    @Override
    public String getServerName() {
        return "Cassandra";
    }

    @Override
    public String getServerVersion() {
        return session.getServerVersion();
    }

    @Override
    public String getSchema() {
        return keyspace;
    }

    /** The tables of the model whose keyspace and name match the patterns. */
    List<TableMetadata> tables(String schemaPattern, String tablePattern) {
        // Visits schemas, then their tables, in model order, applying matches to each name.
        List<TableMetadata> tables = new ArrayList<>();
        for (SchemaMetadata schema : metadata.getSchemas()) {
            if (matches(schemaPattern, schema.getName())) {
                for (TableMetadata table : schema.getTables()) {
                    if (matches(tablePattern, table.getName())) {
                        tables.add(table);
                    }
                }
            }
        }
        return tables;
    }

    @Override
    public ResultCursor getSchemas(String catalog, String schemaPattern) {
        // The catalog is ignored, and the catalog column of each row is null.
        List<Object[]> rows = new ArrayList<>();
        for (SchemaMetadata schema : metadata.getSchemas()) {
            if (matches(schemaPattern, schema.getName())) {
                rows.add(new Object[] {schema.getName(), null});
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.SCHEMAS), rows);
    }

    @Override
    public ResultCursor getTables(String catalog, String schemaPattern, String tablePattern, String[] types) {
        List<Object[]> rows = new ArrayList<>();
        // A non-null types filter must contain exactly "TABLE"; any other filter yields an empty
        // result.
        if (types == null || List.of(types).contains("TABLE")) {
            for (TableMetadata table : tables(schemaPattern, tablePattern)) {
                rows.add(tableRow(table.getSchema().getName(), table.getName()));
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.TABLES), rows);
    }

    @Override
    public ResultCursor getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) {
        List<Object[]> rows = new ArrayList<>();
        for (TableMetadata table : tables(schemaPattern, tablePattern)) {
            ColumnMetadata[] columns = table.getColumnMetadata();
            for (int c = 0; c < columns.length; c++) {
                if (matches(columnPattern, columns[c].getName())) {
                    // The position is 1-based and counts every column of the table, so if only the
                    // third column matches, it is reported as 3.
                    rows.add(columnRow(table.getSchema().getName(), table.getName(), info(columns[c]), c + 1, false));
                }
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.COLUMNS), rows);
    }

    @Override
    public ResultCursor getProcedures(String catalog, String schemaPattern, String procedurePattern)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Functions come from the session, so catalog and schema arguments do not narrow the
        // result.
        for (FunctionResult function : functions()) {
            if (matches(procedurePattern, function.getName())) {
                rows.add(procedureRow(function.getName()));
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURES), rows);
    }

    @Override
    public ResultCursor getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (FunctionResult function : functions()) {
            FunctionArgument[] arguments = function.getArguments();
            for (int a = 0; a < arguments.length; a++) {
                // The procedure pattern is checked per argument, so a function with no arguments
                // adds no rows; argument positions start at 1.
                if (matches(procedurePattern, function.getName()) && matches(columnPattern, arguments[a].getName())) {
                    rows.add(procedureColumnRow(function.getName(), arguments[a].getName(), arguments[a].getSqlType(),
                            a + 1));
                }
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURE_COLUMNS), rows);
    }

    FunctionResult[] functions() throws SQLException {
        try {
            return session.getFunctions();
        } catch (SqlException e) {
            throw wrap(e);
        }
    }

    /** The description of a column of the model: its type ID read as a JDBC type. */
    static BaseColumnInfo info(ColumnMetadata column) {
        // The column's type id is a 1-based index into DataTypes.ALL_TYPES.
        NativeTypeInfo type = DataTypes.ALL_TYPES[column.getSqlType() - 1];
        // bigint and counter carry the engine's own code for BIGINT
        int sqlType = type.getTypeCode() == 25 ? Types.BIGINT : type.getTypeCode();
        BaseColumnInfo info = new BaseColumnInfo(column.getName(), sqlType, type.getTypeName());
        info.precision = column.getPrecisionValue();
        info.scale = column.getScaleValue();
        info.nullable = column.isNullable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls;
        // Character types are reported as case sensitive and unsigned; every other type is case
        // insensitive and signed.
        info.caseSensitive = type.isCharacterType();
        info.signed = !type.isCharacterType();
        return info;
    }
}
