/*
 * Holds one logged-in Salesforce session for the JDBC layer. open turns the JDBC properties into
 * the adapter's data-source string, then builds the factory, metadata adapter, contexts and
 * adapter connection in that order, logs in and loads the schema. loadSchema runs again after each
 * DDL statement, with the objects that changed. The metadata methods answer from the loaded schema
 * under its single schema name, while procedures and their arguments come from the adapter.
 * SforceImplStatement reads the fields directly: the adapter, the contexts, the factory and the
 * call settings.
 */
package com.ibm.fluidquery.jdbc.sforce;

import com.ibm.fluidquery.jdbc.base.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.base.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.base.BaseImplConnection;
import com.ibm.fluidquery.jdbc.base.BaseImplStatement;
import com.ibm.fluidquery.jdbc.base.ListCursor;
import com.ibm.fluidquery.jdbc.base.ResultCursor;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterContext;
import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.sforce.ConnectionFactory;
import com.ibm.fluidquery.sforcecloud.sql.SqlContext;
import com.ibm.fluidquery.sforcecloud.sql.lib.SqlFileStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * A connection of the Salesforce driver: the adapter logged in with the connection's settings, and
 * the schema read from the describe cache, which the adapter writes under the temp directory.
 */
public class SforceImplConnection extends BaseImplConnection {

    ConnectionFactory factory;

    ConnectionInfo info;

    BaseMetadataAdapter metadata;

    MetadataContext context;

    AdapterConnection adapter;

    SqlContext sqlContext;

    /** The describe cache, relative to the file store of sqlContext. */
    String cachePath;

    /** The adapter's context, where each statement starts a budget of callLimit calls. */
    AdapterContext adapterContext;

    /**
     * Stays 0 unless stmtCallLimit is given; each statement builds its CallBudget from this value
     * and callBehavior.
     */
    int callLimit;

    String callBehavior = CallBudget.ERROR_ALWAYS;

    void open(Properties properties) throws SQLException {
        // The URL's host is the login host; user is the settings' userid; the statement call
        // budget is the engine's; every other property is a setting of the data source.
        StringBuilder dataSource = new StringBuilder();
        // The userid value, kept for the cache file name.
        String user = "";
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            // Keys are compared in lower case, so any spelling of a property name works.
            String name = key.toLowerCase();
            // portNumber is never passed to the data source.
            if (name.equals("portnumber")) {
                continue;
            } else if (name.equals("stmtcalllimit")) {
                // A value that is not a number throws NumberFormatException out of open.
                callLimit = Integer.parseInt(value.trim());
                continue;
            } else if (name.equals("stmtcalllimitbehavior")) {
                callBehavior = value;
                continue;
            }
            name = name.equals("servername") ? "loginhost" : name.equals("user") ? "userid" : name;
            if (name.equals("userid")) {
                user = value;
            }
            // Entries are joined with ';', and a value that contains ';' is wrapped in parentheses
            // so it stays one value: user a;b gives userid=(a;b). The order follows
            // stringPropertyNames, a set with no fixed order.
            dataSource.append(dataSource.length() == 0 ? "" : ";").append(name).append('=')
                    .append(value.indexOf(';') < 0 ? value : "(" + value + ")");
        }
        factory = new ConnectionFactory("Salesforce");
        // The same string later feeds getSettings, so the info and the settings agree.
        info = factory.getConnectionInfo(dataSource.toString());
        metadata = factory.createMetadataAdapter(info);
        context = new MetadataContext(info, metadata);
        // The cache directory is the sforce folder under java.io.tmpdir, shared by every
        // connection in that directory.
        File cache = new File(System.getProperty("java.io.tmpdir"), "sforce");
        cache.mkdirs();
        sqlContext = new SqlContext(new SqlFileStore(cache));
        cachePath = (user + "@" + properties.getProperty("serverName", "login")).replaceAll("[^A-Za-z0-9@._-]", "_")
                + ".xml";
        // Built after the loop so the budget uses the parsed limit and behavior; each execute
        // replaces it.
        adapterContext = new AdapterContext(context, sqlContext, new CallBudget(callLimit, callBehavior));
        adapter = factory.createConnection(adapterContext, factory.getSettings(dataSource.toString()), context);
        context.setAdapter(adapter);
        adapter.connect(info);
        // Loaded last, since it needs the connected adapter, the file store and cachePath.
        loadSchema(false, null);
    }

    /**
     * Reads the schema from the describe cache, which the adapter writes first when it is missing,
     * when refresh is asked for, or for the objects given.
     */
    void loadSchema(boolean refresh, HashMap<String, Integer> objects) throws SQLException {
        // The fetch and the read use the same file store and cachePath, so the load reads whatever
        // the fetch left there.
        metadata.fetchRelatedObjects(adapter, cachePath, sqlContext, refresh, objects);
        try (InputStream in = sqlContext.getFileStore().openInput(cachePath)) {
            metadata.load(in);
        } catch (IOException e) {
            // A read failure becomes an SQLException with state HY000 that names the path and
            // keeps the cause.
            throw new SQLException("Cannot read the describe cache " + cachePath + ": " + e.getMessage(), "HY000", e);
        }
        // Replaces the context's schema, so every later call to schema() sees the reloaded
        // objects, filtered for this connection's info.
        context.setSchema(new SchemaMetadata(metadata, factory.createMetadataFilter(info)));
    }

    SchemaMetadata schema() {
        return context.getSchema();
    }

    @Override
    public BaseImplStatement createImplStatement() {
        return new SforceImplStatement(this);
    }

    @Override
    public void close() {
        // Only the adapter is disconnected; the loaded schema and cache file remain.
        adapter.disconnect();
    }

    @Override
    public String getServerName() {
        return ConnectionFactory.PRODUCT_NAME;
    }

    /** The version of the API the session logged in to. */
    @Override
    public String getServerVersion() {
        return ConnectionFactory.lastServiceName;
    }

    @Override
    public String getSchema() {
        return metadata.getSchema();
    }

    /** The tables of the schema whose names match the patterns. */
    List<TableMetadata> tables(String schemaPattern, String tablePattern) {
        List<TableMetadata> tables = new ArrayList<>();
        // There is one schema, so a pattern that misses its name gives no tables at all.
        if (matches(schemaPattern, metadata.getSchema())) {
            for (int t = 0; t < schema().getTableCount(); t++) {
                if (matches(tablePattern, schema().getTable(t).getTableName())) {
                    tables.add(schema().getTable(t));
                }
            }
        }
        return tables;
    }

    @Override
    public ResultCursor getSchemas(String catalog, String schemaPattern) {
        List<Object[]> rows = new ArrayList<>();
        if (matches(schemaPattern, metadata.getSchema())) {
            // One row: the schema name, with TABLE_CATALOG null.
            rows.add(new Object[] {metadata.getSchema(), null});
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.SCHEMAS), rows);
    }

    @Override
    public ResultCursor getTables(String catalog, String schemaPattern, String tablePattern, String[] types) {
        List<Object[]> rows = new ArrayList<>();
        // Objects are listed only as TABLE: a type filter without TABLE gives no rows, and null
        // lists every object.
        if (types == null || List.of(types).contains("TABLE")) {
            for (TableMetadata table : tables(schemaPattern, tablePattern)) {
                rows.add(tableRow(metadata.getSchema(), table.getTableName()));
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.TABLES), rows);
    }

    @Override
    public ResultCursor getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) {
        List<Object[]> rows = new ArrayList<>();
        for (TableMetadata table : tables(schemaPattern, tablePattern)) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                ColumnMetadata column = table.getColumn(c);
                if (matches(columnPattern, column.getName())) {
                    // ORDINAL_POSITION is 1-based, so the first column is 1.
                    rows.add(columnRow(metadata.getSchema(), table.getTableName(), info(column), c + 1, false));
                }
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.COLUMNS), rows);
    }

    /** The procedures of the source, the reports and the test procedures, with the names that match the pattern. */
    List<MetadataColumnList> procedures(String pattern) throws SQLException {
        List<MetadataColumnList> procedures = new ArrayList<>();
        for (MetadataColumnList procedure : adapter.getTables()) {
            if (matches(pattern, procedure.getName())) {
                procedures.add(procedure);
            }
        }
        return procedures;
    }

    /** A procedure's arguments, read from the source first when they are not known yet. */
    ArgumentMetadata[] arguments(MetadataColumnList procedure) throws SQLException {
        // Arguments are filled in by executeDdl, so the first lookup of a procedure may call the
        // server.
        if (!procedure.isPrepared()) {
            adapter.executeDdl(procedure);
        }
        ArgumentMetadata[] arguments = new ArgumentMetadata[procedure.getArgumentCount()];
        for (int a = 0; a < arguments.length; a++) {
            arguments[a] = procedure.getArgument(a);
        }
        return arguments;
    }

    @Override
    public ResultCursor getProcedures(String catalog, String schemaPattern, String procedurePattern)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (MetadataColumnList procedure : procedures(procedurePattern)) {
            rows.add(procedureRow(procedure.getName()));
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURES), rows);
    }

    @Override
    public ResultCursor getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (MetadataColumnList procedure : procedures(procedurePattern)) {
            ArgumentMetadata[] arguments = arguments(procedure);
            for (int a = 0; a < arguments.length; a++) {
                if (matches(columnPattern, arguments[a].getName())) {
                    // Argument positions are 1-based here as well.
                    rows.add(procedureColumnRow(procedure.getName(), arguments[a].getName(),
                            arguments[a].getSqlType(), a + 1));
                }
            }
        }
        return new ListCursor(BaseDatabaseMetaData.layout(BaseDatabaseMetaData.PROCEDURE_COLUMNS), rows);
    }

    /** The description of a column of the schema. */
    BaseColumnInfo info(ColumnMetadata column) {
        ColumnInfo info = column.getColumnInfo();
        BaseColumnInfo result = new BaseColumnInfo(column.getName(), info.getDataType(), info.getTypeName());
        Integer length = metadata.getColumnLength(info);
        Integer digits = metadata.getDigits(info);
        // A length or digit count the metadata does not give becomes 0.
        result.precision = length == null ? 0 : length;
        result.scale = digits == null ? 0 : digits;
        result.displaySize = info.getDisplaySize();
        result.nullable = info.isNullable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls;
        return result;
    }
}
