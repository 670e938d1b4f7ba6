/*
 * Opens the adapter's metadata database from the JDBC properties and serves JDBC metadata from its
 * model. open builds the adapter's connection string and session settings, opens MetaDatabase,
 * then picks one session and one schema name from the schemas it mapped. database, session and
 * schema are package fields that MongoDBImplStatement reads directly, so open must succeed before
 * statements or metadata calls are used. In the model, each schema descriptor's columns are the
 * tables (ColumnRef), and each table's columns are the fields. The metadata methods walk these
 * levels, filter each by its pattern and return the rows through ListCursor.
 */
package com.ibm.fluidquery.jdbc.mongodb;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.base.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;
import com.ibm.fluidquery.jdbc.base.BaseImplStatement;
import com.ibm.fluidquery.jdbc.base.ListCursor;
import com.ibm.fluidquery.jdbc.base.ResultCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.SessionContext;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterSpec;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBProperties;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.sql.SqlContext;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FileAccess;
import com.ibm.fluidquery.mongodbcloud.sql.persist.SessionSettings;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A connection of the MongoDB driver: the adapter's database opened with the connection's settings
 * (MetaDatabase.open), whose model answers the metadata calls, and its session, which runs the
 * statements.
 */
public class MongoDBImplConnection extends BaseImplConnection {

    /** The adapter's procedures: GET_STATS, and ENABLE_STATS with the switch it takes. */
    static final ParameterDescriptor[] PROCEDURES = {
        new ParameterDescriptor("GET_STATS", new ParameterSpec[0]),
        new ParameterDescriptor("ENABLE_STATS", new ParameterSpec[] {new ParameterSpec("ENABLED", Types.BOOLEAN)}) };

    /**
     * Set in open; its model is what tables, the metadata methods and the statements' name lookups
     * iterate.
     */
    MetaDatabase database;

    /**
     * The first session the context lists, replaced by the one whose schema equals DatabaseName
     * ignoring case; it is never null once open has returned.
     */
    MongoDBSession session;

    /** The model's schema of the DatabaseName, where unqualified table names are looked up. */
    String schema;

    /** A property of the URL or of connect, whatever the case of its name. */
    static String property(Properties properties, String name, String defaultValue) {
        // Every key is scanned, so databasename and DatabaseName both match; when two keys differ
        // only in case, whichever stringPropertyNames yields first wins, and that Set has no fixed
        // order.
        for (String key : properties.stringPropertyNames()) {
            if (key.equalsIgnoreCase(name)) {
                return properties.getProperty(key);
            }
        }
        // Callers pass null as the default to tell an absent property from one given as empty.
        return defaultValue;
    }

    /** The engine's error as an SQLException with its state and code. */
    static SQLException wrap(SqlException e) {
        // The engine exception is kept as the cause, so its message, state, code and stack all
        // travel with the SQLException.
        return new SQLException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
    }

    void open(Properties properties) throws SQLException {
        // Example: with neither serverName nor portNumber given, the string starts
        // servername=localhost;portnumber= followed by MongoDBProperties.DEFAULT_PORT.
        String server = property(properties, "serverName", "localhost");
        String port = property(properties, "portNumber", String.valueOf(MongoDBProperties.DEFAULT_PORT));
        String databaseName = property(properties, "DatabaseName", "");
        String user = property(properties, "user", "");
        // The password travels in the connection string: the open does not keep cloudpassword.
        StringBuilder connection = new StringBuilder("servername=" + server + ";portnumber=" + port
                + ";databasename=" + databaseName + ";userid=" + user + ";password=" + property(properties, "password", ""));
        // Only these two optional keys are forwarded, lower-cased and only when present;
        // RefreshSchema=true, for example, appends ;refreshschema=true.
        for (String key : new String[] {"NativeFetchSize", "RefreshSchema"}) {
            String value = property(properties, key, null);
            if (value != null) {
                connection.append(';').append(key.toLowerCase()).append('=').append(value);
            }
        }
        // The base path of the schema files, without extension: a path ending in .config, in any
        // case, is cut back, so maps/app.Config becomes maps/app.
        String base = property(properties, "SchemaDefinition", null);
        if (base == null) {
            // Without SchemaDefinition, each server and port gets its own base in the JVM's temp
            // directory; server db1 on port 27018 gives mongodb_db1_27018 there.
            base = new File(System.getProperty("java.io.tmpdir"), "mongodb_" + server + "_" + port).getPath();
        } else if (base.toLowerCase().endsWith(".config")) {
            base = base.substring(0, base.length() - ".config".length());
        }
        SessionSettings settings = new SessionSettings();
        settings.put("clouduser", user);
        settings.put("cloudadapter", "MongoDB");
        settings.put("cloudschema", databaseName);
        settings.put("cloudconnectionstring", connection.toString());
        settings.put("cloudconfigoptions", property(properties, "ConfigOptions", ""));
        // The adapter's refresh rebuilds the .native file from the schema map of the .config file; to
        // show the server's fields as they are now, both files are made anew.
        boolean refresh = Boolean.parseBoolean(property(properties, "RefreshSchema", "false"));
        // RefreshSchema=true overrides any CreateDb with ForceNew; otherwise CreateDb is passed
        // through, defaulting to NotExist.
        settings.put("cloudcreatedb", refresh ? "ForceNew" : property(properties, "CreateDb", "NotExist"));
        try {
            database = new MetaDatabase("MongoDB", base);
            SessionContext context = database.open(settings, new SqlContext(FileAccess.getInstance()));
            // Each mapped schema has a session. The loop keeps the first as a fallback and
            // switches to DatabaseName's session when it meets it, storing that schema's spelling
            // as the model has it.
            for (String name : context.getSchemaNames()) {
                BaseSession found = context.getSession(name);
                if (session == null || name.equalsIgnoreCase(databaseName)) {
                    session = (MongoDBSession) found;
                }
                if (name.equalsIgnoreCase(databaseName)) {
                    schema = name;
                }
            }
        } catch (SqlException e) {
            throw wrap(e);
        }
        // Reached only when the context lists no schema at all; a DatabaseName that matches none
        // still opens, using the fallback session with schema left null.
        if (session == null) {
            throw new SQLException("No database of the server could be mapped: " + databaseName, "08001");
        }
    }

    @Override
    public BaseImplStatement createImplStatement() {
        return new MongoDBImplStatement(this);
    }

    @Override
    public void close() throws SQLException {
        try {
            // Only the session is closed here; database stays referenced by this connection.
            session.close();
        } catch (SqlException e) {
            throw wrap(e);
        }
    }

    @Override
    public String getServerName() {
        return "MongoDB";
    }

    @Override
    public String getServerVersion() {
        // The version is asked of the session's server state on every call and never cached.
        return session.getServerState().getServerVersion();
    }

    @Override
    public String getSchema() {
        return schema;
    }

    /** The tables of the model: those of the schemas and with the names that match the patterns. */
    List<ColumnRef> tables(String schemaPattern, String tablePattern) {
        // The outer loop filters schemas by schemaPattern and the inner loop filters their tables
        // by tablePattern; the list is in model order, not sorted.
        List<ColumnRef> tables = new ArrayList<>();
        for (int s = 0; s < database.getModel().getSchemaCount(); s++) {
            TableDescriptor descriptor = database.getModel().getSchema(s);
            if (matches(schemaPattern, descriptor.getName())) {
                for (int t = 0; t < descriptor.getColumnCount(); t++) {
                    if (matches(tablePattern, descriptor.getColumn(t).getName())) {
                        tables.add(descriptor.getColumn(t));
                    }
                }
            }
        }
        return tables;
    }

    @Override
    public ResultCursor getSchemas(String catalog, String schemaPattern) {
        List<Object[]> rows = new ArrayList<>();
        for (int s = 0; s < database.getModel().getSchemaCount(); s++) {
            String name = database.getModel().getSchema(s).getName();
            if (matches(schemaPattern, name)) {
                // Each row holds the name and a null in the SCHEMAS layout; the catalog argument
                // is not consulted.
                rows.add(new Object[] {name, null});
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.SCHEMAS), rows);
    }

    @Override
    public ResultCursor getTables(String catalog, String schemaPattern, String tablePattern, String[] types) {
        List<Object[]> rows = new ArrayList<>();
        // Only the type TABLE is reported: a types array such as {"VIEW"} gives an empty result,
        // and the comparison is case-sensitive.
        if (types == null || List.of(types).contains("TABLE")) {
            for (ColumnRef table : tables(schemaPattern, tablePattern)) {
                rows.add(tableRow(table.getSchemaName(), table.getName()));
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.TABLES), rows);
    }

    @Override
    public ResultCursor getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) {
        List<Object[]> rows = new ArrayList<>();
        for (ColumnRef table : tables(schemaPattern, tablePattern)) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                ColumnMetadata column = table.getColumn(c);
                if (matches(columnPattern, column.getName())) {
                    // Ordinals count from 1 in the table's column order, even for columns the
                    // pattern skips, so a column keeps its position across calls with different
                    // patterns; the column's isComputed flag is passed along.
                    rows.add(columnRow(table.getSchemaName(), table.getName(), info(column), c + 1,
                            column.getColumn().isComputed()));
                }
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.COLUMNS), rows);
    }

    @Override
    public ResultCursor getProcedures(String catalog, String schemaPattern, String procedurePattern) {
        List<Object[]> rows = new ArrayList<>();
        // The list is fixed by PROCEDURES, so the catalog and schema arguments never narrow it.
        for (ParameterDescriptor procedure : PROCEDURES) {
            if (matches(procedurePattern, procedure.getName())) {
                rows.add(procedureRow(procedure.getName()));
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURES), rows);
    }

    @Override
    public ResultCursor getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) {
        List<Object[]> rows = new ArrayList<>();
        for (ParameterDescriptor procedure : PROCEDURES) {
            ParameterSpec[] parameters = procedure.getParameters();
            for (int p = 0; p < parameters.length; p++) {
                // GET_STATS has no parameters, so it never yields a row here; ENABLE_STATS gives
                // its ENABLED parameter at position 1 as BOOLEAN.
                if (matches(procedurePattern, procedure.getName()) && matches(columnPattern, parameters[p].getName())) {
                    rows.add(procedureColumnRow(procedure.getName(), parameters[p].getName(), parameters[p].typeCode,
                            p + 1));
                }
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURE_COLUMNS), rows);
    }

    /** The description of a column of the model. */
    static BaseColumnInfo info(ColumnMetadata column) {
        ColumnDef definition = column.getColumn();
        // The engine's type codes are java.sql.Types but for BIGINT, BINARY and VARBINARY.
        int code = column.getTypeCode();
        // The three engine codes become their java.sql.Types counterparts; any other code passes
        // unchanged, so ColumnType.SQL_VARBINARY becomes Types.VARBINARY while Types.INTEGER stays
        // as it is.
        int type = code == ColumnType.SQL_BIGINT ? Types.BIGINT : code == ColumnType.SQL_BINARY ? Types.BINARY
                : code == ColumnType.SQL_VARBINARY ? Types.VARBINARY : code;
        BaseColumnInfo info = new BaseColumnInfo(column.getName(), type, definition.getTypeName());
        boolean text = type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CHAR;
        // Character columns report their length as precision, other types the definition's
        // precision; display size is the length for every type.
        info.precision = text ? definition.getLength() : definition.getPrecision();
        info.scale = definition.getScale();
        info.displaySize = definition.getLength();
        info.nullable = definition.isNullable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls;
        // Only text is case-sensitive and unsigned; every other type, dates and binary included,
        // is reported as signed.
        info.caseSensitive = text;
        info.signed = !text;
        return info;
    }
}
