/*
 * Starts an in-memory MongoDB wire server once for the whole class and fills it with data. A
 * "shop" database gets five orders, each with a nested address and a two-element items array, plus
 * one customer, and an "other" database gets one document. One MetaDatabase and one MongoDBSession
 * are then opened over the server and shared by every test through static fields. Helpers turn
 * model column names into Query objects, read every row of a query through a cursor, and send
 * one-row BatchRequests. The tests add and remove documents in the shared collections, so each
 * write uses its own _id values, away from ids 1 to 5 that the row counts rely on.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.mongodbcloud.adapter.BatchRequest;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultCursor;
import com.ibm.fluidquery.mongodbcloud.adapter.ResultRows;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocument2;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.OpQueryMessage;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Expression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.sql.Catalog;
import com.ibm.fluidquery.mongodbcloud.sql.QueryContext;
import com.ibm.fluidquery.mongodbcloud.sql.SqlContext;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FileAccess;
import com.ibm.fluidquery.mongodbcloud.sql.persist.SessionSettings;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The adapter against an in-memory MongoDB wire server, opened through MetaDatabase. */
class MongoDBAdapterTest {

    /**
     * Shared by the whole class; the schema files the adapter writes (test.config,
     * test.shop.native) land here.
     */
    @TempDir
    static Path dir;

    /**
     * Set once in open() and read by every test; close() shuts the server down after the last
     * test.
     */
    static MongoServer server;
    static MongoCollection<?> orders;
    static MongoCollection<?> customers;
    static SessionSettings settings;
    static MetaDatabase database;
    static MongoDBSession session;

    @BeforeAll
    static void open() {
        // The server answers only admin commands on "admin", so it lists the databases that hold data.
        MemoryBackend backend = new MemoryBackend() {
            @Override
            protected Set<String> listDatabaseNames() {
                // Copied into a TreeSet so the removal leaves the backend's own set alone and the
                // names come back sorted.
                Set<String> names = new TreeSet<>(super.listDatabaseNames());
                names.remove("admin");
                return names;
            }
        };
        server = new MongoServer(backend);
        // The port the server is bound to goes into the connection string below.
        int port = server.bind().getPort();
        orders = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        customers = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("customers", CollectionOptions.withDefaults());
        // Document i gets qty i*10, zip 1000+i and two items; for i = 3 that is qty 30, zip 1003,
        // items (s3, 3) and (t3, 2), which gives ten array elements over the five orders.
        for (int i = 1; i <= 5; i++) {
            orders.addDocument(new Document("_id", i).append("name", "n" + i).append("qty", i * 10)
                    .append("address", new Document("city", "c" + i).append("zip", 1000 + i))
                    .append("items", List.of(new Document("sku", "s" + i).append("n", i), new Document("sku", "t" + i).append("n", 2))));
        }
        customers.addDocument(new Document("_id", 1).append("name", "a").append("qty", 1));
        // A second database exists so sampleSetLimitsTheDatabasesMapped can show that it is mapped
        // by default and dropped when limited.
        backend.resolveDatabase("other").createCollectionOrThrowIfExists("things", CollectionOptions.withDefaults())
                .addDocument(new Document("_id", 1));

        settings = new SessionSettings();
        settings.put("clouduser", "u");
        settings.put("cloudadapter", "MongoDB");
        settings.put("cloudschema", "shop");
        // nativefetchsize=2 makes the server answer in batches of two documents, so reading three
        // rows needs a second batch.
        settings.put("cloudconnectionstring", "servername=127.0.0.1;portnumber=" + port + ";databasename=shop;nativefetchsize=2");
        // The path prefix names the files the model is written to and read back from.
        database = new MetaDatabase("MongoDB", dir.resolve("test").toString());
        session = open(database, settings);
    }

    /**
     * The model's schema names are upper case, so the "shop" database is asked for as "SHOP".
     */
    static MongoDBSession open(MetaDatabase db, SessionSettings properties) {
        return (MongoDBSession) db.open(properties, new SqlContext(FileAccess.getInstance())).getSession("SHOP");
    }

    @AfterAll
    static void close() {
        server.shutdownNow();
    }

    /**
     * Looks up a table of the SHOP schema in the model by its upper-case name.
     */
    static ColumnRef table(MetaDatabase db, String name) {
        return db.getModel().findTable("SHOP", name);
    }

    static List<String> columnNames(ColumnRef table) {
        List<String> names = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++) {
            names.add(table.getColumn(c).getName());
        }
        return names;
    }

    /**
     * The columns are added in the order given, so cursor column c of the result is columns[c].
     */
    static Query query(ColumnRef table, String... columns) {
        Query query = new Query(new QueryContext(new Catalog(table), true));
        for (String column : columns) {
            query.addColumn(table.getColumnByName(column));
        }
        return query;
    }

    /**
     * Fully qualified because the imported ColumnRef is the metadata type, not this query
     * expression.
     */
    static Expression reference(ColumnRef table, String column) {
        return new com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnRef(table.getColumnByName(column));
    }

    /**
     * The literal is typed with the target column's own type, so it compares against that column
     * as the model maps it.
     */
    static Expression compare(ColumnRef table, int operator, String column, Object value) {
        ColumnMetadata target = table.getColumnByName(column);
        return new ColumnExpression(operator, reference(table, column),
                new ColumnExpression.Value(value, target.getColumn().getColumnType()));
    }

    /**
     * Reads through the shared session opened in open().
     */
    static List<List<Object>> rows(Query query) {
        return rows(session, query);
    }

    /**
     * Reads every row until next() returns false, taking exactly query.columnCount() values per
     * row, then closes the cursor.
     */
    static List<List<Object>> rows(MongoDBSession session, Query query) {
        List<List<Object>> rows = new ArrayList<>();
        ResultCursor cursor = session.openCursor(query, 0, false);
        while (cursor.next()) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < query.columnCount(); c++) {
                row.add(cursor.getParameter(c));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * The tests pass 1 for insert, 3 for update and 2 for delete; updateColumns are indexes into
     * columns, so for columns _ID, NAME, QTY the indexes 1 and 2 set NAME and QTY on the document
     * that _ID picks.
     */
    static int write(String name, int type, String[] columns, Object[] row, int... updateColumns) {
        ColumnRef table = table(database, name);
        ColumnMetadata[] expressions = new ColumnMetadata[columns.length];
        for (int c = 0; c < columns.length; c++) {
            expressions[c] = table.getColumnByName(columns[c]);
        }
        return session.executeUpdate(new BatchRequest(type, table, expressions, new Object[][] {row}, null, updateColumns, null));
    }

    /**
     * Scans the whole collection and returns null when no document has the id; the cast expects
     * every _id in it to be an Integer.
     */
    static Document document(MongoCollection<?> collection, int id) {
        for (Document document : collection.queryAll()) {
            if (id == (Integer) document.get("_id")) {
                return document;
            }
        }
        return null;
    }

    /**
     * The values are the ones the in-memory server reports for itself.
     */
    @Test
    void connectsAndReadsServerSettings() {
        ServerSettings state = session.getServerState();
        assertEquals("3.0.0", state.getServerVersion());
        assertEquals(ServerSettings.VERSION_3_0, state.getVersionNumber());
        assertEquals(16 * 1024 * 1024, state.getMaxBsonObjectSize());
        assertNull(state.getHostName());
    }

    /**
     * Sampling yields one table per collection plus one per nested document and per array, named
     * collection_field; each child table starts with an ORDERS_ID column, and the array's table
     * also gets ITEMS_GENERATED_ID.
     */
    @Test
    void listsDatabasesAndSamplesCollectionsIntoTablesAndChildTables() {
        TableDescriptor shop = database.getModel().findSchema("SHOP");
        List<String> tables = new ArrayList<>();
        for (int t = 0; t < shop.getColumnCount(); t++) {
            tables.add(shop.getColumn(t).getName());
        }
        assertEquals(new TreeSet<>(List.of("ORDERS", "CUSTOMERS", "ORDERS_ADDRESS", "ORDERS_ITEMS")), new TreeSet<>(tables));
        ColumnRef orders = table(database, "ORDERS");
        // The expected order is the order the model keeps, not alphabetical.
        assertEquals(List.of("QTY", "_ID", "ADDRESS", "NAME", "ITEMS"), columnNames(orders));
        assertEquals(4, orders.getColumnByName("QTY").getTypeCode());
        assertEquals(12, orders.getColumnByName("NAME").getTypeCode());
        assertEquals(List.of("ORDERS_ID", "CITY", "ZIP"), columnNames(table(database, "ORDERS_ADDRESS")));
        assertEquals(List.of("ORDERS_ID", "ITEMS_GENERATED_ID", "N", "SKU"), columnNames(table(database, "ORDERS_ITEMS")));
    }

    @Test
    void writesTheSchemaFilesAndReadsThemBack() throws Exception {
        // The config maps the array's table back to its collection, and the native file names
        // nested fields by their dotted path.
        assertTrue(Files.readString(dir.resolve("test.config")).contains("<Table name=\"orders\" alias=\"ORDERS_ITEMS\""));
        assertTrue(Files.readString(dir.resolve("test.shop.native")).contains("name=\"address.city\""));
        // A field added on the server after the files were written stays out of the reopened model.
        customers.addDocument(new Document("_id", 50).append("extra", "x"));
        // Opening the same path again reads the written files rather than sampling the server
        // anew.
        MetaDatabase reopened = new MetaDatabase("MongoDB", dir.resolve("test").toString());
        MongoDBSession again = open(reopened, settings);
        assertEquals(columnNames(table(database, "CUSTOMERS")), columnNames(table(reopened, "CUSTOMERS")));
        assertEquals(columnNames(table(database, "ORDERS_ITEMS")), columnNames(table(reopened, "ORDERS_ITEMS")));
        // The array's table read back from the files still reads a row for each element.
        assertEquals(rows(query(table(database, "ORDERS_ITEMS"), "ORDERS_ID", "SKU")),
                rows(again, query(table(reopened, "ORDERS_ITEMS"), "ORDERS_ID", "SKU")));
    }

    @Test
    void sampleSetLimitsTheDatabasesMapped() {
        // Without sampleset every database the server lists is mapped.
        assertNotNull(database.getModel().findSchema("OTHER"));
        SessionSettings onlyShop = new SessionSettings();
        for (String key : List.of("clouduser", "cloudadapter", "cloudschema", "cloudconnectionstring")) {
            onlyShop.put(key, settings.getProperty(key));
        }
        onlyShop.put("cloudconfigoptions", "sampleset=shop");
        // A separate path keeps this model from reading the shared model's files.
        MetaDatabase limited = new MetaDatabase("MongoDB", dir.resolve("limited").toString());
        open(limited, onlyShop);
        assertNull(limited.getModel().findSchema("OTHER"));
        assertNotNull(limited.getModel().findSchema("SHOP"));
    }

    @Test
    void childTablesReadTheNestedDocumentAndEachArrayElement() {
        // The first two rows are the addresses of orders 1 and 2, keyed back by ORDERS_ID.
        assertEquals(List.of(List.of(1, "c1", 1001), List.of(2, "c2", 1002)),
                rows(query(table(database, "ORDERS_ADDRESS"), "ORDERS_ID", "CITY", "ZIP")).subList(0, 2));
        ColumnRef items = table(database, "ORDERS_ITEMS");
        List<List<Object>> rows = rows(query(items, "ORDERS_ID", "SKU", "N", "ITEMS_GENERATED_ID"));
        // Five orders with two items each give ten rows.
        assertEquals(10, rows.size());
        assertEquals(List.of(List.of(1, "s1", 1), List.of(1, "t1", 2), List.of(2, "s2", 2)),
                List.of(rows.get(0).subList(0, 3), rows.get(1).subList(0, 3), rows.get(2).subList(0, 3)));
        // The two elements of order 1 get different generated ids.
        assertNotEquals(rows.get(0).get(3), rows.get(1).get(3));
        // The generated id alone still walks the array it numbers.
        assertEquals(10, rows(query(items, "ITEMS_GENERATED_ID")).size());
        // The collection's own table keeps one row a document, with its array as one value.
        assertEquals(5, rows(query(table(database, "ORDERS"), "_ID", "ITEMS")).size());
    }

    @Test
    void groupByOverAnArrayTableIsPushedDown() {
        // SELECT N, MAX(SKU) FROM ORDERS_ITEMS WHERE N > 1 GROUP BY N, the elements unwound on the server.
        ColumnRef items = table(database, "ORDERS_ITEMS");
        // Elements with N > 1 are t1 to t5 (N = 2) and s2 to s5 (N = 2 to 5); the N = 2 group
        // holds s2 and t1 to t5, so its MAX(SKU) is "t5", and each other group holds one element.
        Query query = query(items, "N", "SKU");
        assertTrue(session.supportsFilter(query, compare(items, ColumnExpression.GREATER, "N", 1)));
        assertTrue(session.supportsOrder(query, new Expression[] {reference(items, "N")}));
        assertTrue(session.supportsColumns(query, new Expression[] {
                new ColumnDef("sku", ColumnDef.MAX, reference(items, "SKU"), null)}));
        List<List<Object>> rows = rows(query);
        // Sorted by N so the assertion does not depend on the order the groups come back in.
        rows.sort((a, b) -> (Integer) a.get(0) - (Integer) b.get(0));
        assertEquals(List.of(List.of(2, "t5"), List.of(3, "s3"), List.of(4, "s4"), List.of(5, "s5")), rows);
    }

    @Test
    void findWithFilterReadsEveryBatch() {
        ColumnRef orders = table(database, "ORDERS");
        Query query = query(orders, "QTY", "_ID", "NAME");
        // Only orders 3, 4 and 5 have qty above 20.
        query.setExpression(compare(orders, ColumnExpression.GREATER, "QTY", 20));
        // Two documents a batch: the third row comes from a getMore.
        assertEquals(List.of(List.of(30, 3, "n3"), List.of(40, 4, "n4"), List.of(50, 5, "n5")), rows(query));
        // a second message built on the session leaves the first one's filter as it was
        BsonDocument2 filter = (BsonDocument2) new OpQueryMessage(session, query, false).getQueryDocument().getElement("query");
        int size = filter.getSize();
        Query other = query(orders, "_ID");
        other.setExpression(compare(orders, ColumnExpression.EQUAL, "NAME", "n3"));
        new OpQueryMessage(session, other, false);
        assertEquals(size, filter.getSize());
    }

    @Test
    void pushedDownFilterRunsAsAggregate() {
        ColumnRef orders = table(database, "ORDERS");
        Query query = query(orders, "_ID", "NAME");
        // The session accepts the filter and tags the query, which makes it run as an aggregate;
        // qty <= 20 keeps orders 1 and 2.
        assertTrue(session.supportsFilter(query, compare(orders, ColumnExpression.LESS_EQUAL, "QTY", 20)));
        assertNotNull(query.getTag());
        assertEquals(List.of(List.of(1, "n1"), List.of(2, "n2")), rows(query));
        // A query run while the aggregate's first batch is half read leaves the rest of it as it was.
        ResultCursor cursor = session.openCursor(query, 0, false);
        assertTrue(cursor.next());
        rows(query(table(database, "CUSTOMERS"), "_ID"));
        assertTrue(cursor.next());
        // The second row of the half-read batch is still order 2.
        assertEquals(2, cursor.getParameter(0));
        cursor.close();
    }

    @Test
    void statisticsCountTheRowsOfTheLastQuery() {
        // Statistics are turned on before the query so its rows are counted.
        session.executeProcedure(new ParameterDescriptor("ENABLE_STATS", null), null, new Object[] {true});
        assertEquals(5, rows(query(table(database, "ORDERS"), "_ID")).size());
        ResultRows stats = session.executeProcedure(new ParameterDescriptor("GET_STATS", null), null, null);
        // The first row of the statistics is read past; the second holds the row count of the
        // query just run.
        assertTrue(stats.next());
        assertTrue(stats.next());
        assertEquals("Rows Returned To HSQL", stats.getValue(0));
        assertEquals("5", stats.getValue(1));
    }

    @Test
    void insertIsReadBack() {
        // Inserting returns the count of one row written.
        assertEquals(1, write("CUSTOMERS", 1, new String[] {"_ID", "NAME", "QTY"}, new Object[] {10, "n10", 100}));
        Query query = query(table(database, "CUSTOMERS"), "NAME", "QTY");
        query.setExpression(compare(table(database, "CUSTOMERS"), ColumnExpression.EQUAL, "_ID", 10));
        assertEquals(List.of(List.of("n10", 100)), rows(query));
    }

    @Test
    void duplicateKeyInsertFails() {
        // A customer with _id 1 already exists from open(), so the server refuses the insert.
        SqlException e = assertThrows(SqlException.class,
                () -> write("CUSTOMERS", 1, new String[] {"_ID", "NAME"}, new Object[] {1, "again"}));
        assertTrue(e.getMessage().contains("duplicate key"), e.getMessage());
    }

    @Test
    void updateSetsTheUpdateColumnsOfTheSelectedDocument() {
        customers.addDocument(new Document("_id", 11).append("name", "old").append("qty", 1));
        assertEquals(1, write("CUSTOMERS", 3, new String[] {"_ID", "NAME", "QTY"}, new Object[] {11, "new", 2}, 1, 2));
        assertEquals("new", document(customers, 11).get("name"));
        assertEquals(2, document(customers, 11).get("qty"));
    }

    @Test
    void deleteRemovesTheSelectedDocument() {
        customers.addDocument(new Document("_id", 12).append("name", "gone"));
        assertEquals(1, write("CUSTOMERS", 2, new String[] {"_ID"}, new Object[] {12}));
        assertNull(document(customers, 12));
        // Only the selected document is removed; customer 1 stays.
        assertNotNull(document(customers, 1));
        // A collection with an array field is deleted from through its own table.
        orders.addDocument(new Document("_id", 13).append("items", List.of(new Document("sku", "x"))));
        assertEquals(1, write("ORDERS", 2, new String[] {"_ID"}, new Object[] {13}));
        assertNull(document(orders, 13));
    }
}
