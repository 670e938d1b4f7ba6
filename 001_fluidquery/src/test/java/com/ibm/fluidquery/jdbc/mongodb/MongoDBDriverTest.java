/*
 * Exercises the driver end to end through DriverManager and JDBC, against a server that start
 * creates and stop closes around every test, using the collections of its shop database. url
 * points SchemaDefinition at a per-test temporary path and sets NativeFetchSize=2 on every
 * connection. rows, query and column read result sets into lists that compare with List.of. The
 * tests cover metadata, saved schema files, and queries answered on the server or on the rows.
 * They also cover writes, prepared statements, the statistics procedures, data source references
 * and SQL states.
 */
package com.ibm.fluidquery.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.jdbcx.mongodb.MongoDBDataSource;
import com.ibm.fluidquery.jdbcx.mongodb.MongoDBDataSourceFactory;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStandIn;

/** The MongoDB driver through DriverManager, against the stand-in's shop database with its login. */
class MongoDBDriverTest {

    /**
     * JUnit gives each test a fresh directory, so schema files written by one test never reach the
     * next.
     */
    @TempDir
    Path dir;

    MongoStandIn server;

    @BeforeEach
    void start() {
        // A new server for each test means inserts, updates and deletes never carry over.
        server = MongoStandIn.start("u", "p", "scram");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    String url(String more) {
        // more is appended as is, so callers start it with a semicolon, as in ;RefreshSchema=true.
        return "jdbc:fluidquery:mongodb://127.0.0.1:" + server.getPort() + ";DatabaseName=shop;SchemaDefinition="
                + dir.resolve("t") + ";NativeFetchSize=2" + more;
    }

    Connection connect(String more) throws SQLException {
        return DriverManager.getConnection(url(more), "u", "p");
    }

    /**
     * Reads the remaining rows by column position with getObject, then closes the result set.
     */
    static List<List<Object>> rows(ResultSet rs) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                row.add(rs.getObject(c));
            }
            rows.add(row);
        }
        rs.close();
        return rows;
    }

    static List<List<Object>> query(Connection c, String sql) throws SQLException {
        return rows(c.createStatement().executeQuery(sql));
    }

    static List<Object> column(ResultSet rs, String name) throws SQLException {
        List<Object> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getObject(name));
        }
        return values;
    }

    @Test
    void connectsAndReportsTheServer() throws SQLException {
        try (Connection c = connect("")) {
            // The single schema is the database name in upper case.
            assertEquals("3.6.0", c.getMetaData().getDatabaseProductVersion());
            assertEquals(List.of("SHOP"), column(c.getMetaData().getSchemas(), "TABLE_SCHEM"));
        }
    }

    @Test
    void listsTablesChildTablesAndColumns() throws SQLException {
        try (Connection c = connect("")) {
            DatabaseMetaData md = c.getMetaData();
            // Sorted because table order is not asserted; ORDERS_ADDRESS and ORDERS_ITEMS are
            // child tables named after ORDERS.
            assertEquals(List.of("CUSTOMERS", "ORDERS", "ORDERS_ADDRESS", "ORDERS_ITEMS"),
                    column(md.getTables(null, "SHOP", "%", null), "TABLE_NAME").stream().sorted().toList());
            ResultSet columns = md.getColumns(null, "SHOP", "ORDERS_ITEMS", "%");
            // Column order matters here: ORDERS_ID and ITEMS_GENERATED_ID come before the item's
            // own fields N and SKU.
            assertEquals(List.of("ORDERS_ID", "ITEMS_GENERATED_ID", "N", "SKU"), column(columns, "COLUMN_NAME"));
            assertEquals(List.of("ENABLE_STATS", "GET_STATS"),
                    column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME").stream().sorted().toList());
        }
    }

    @Test
    void writesTheSchemaFilesAndReadsThemBack() throws Exception {
        // Connecting once writes the schema files, whose names come from the t prefix and the
        // database name.
        connect("").close();
        assertTrue(Files.exists(dir.resolve("t.config")));
        assertTrue(Files.exists(dir.resolve("t.shop.native")));
        // The later document adds the field extra; while the saved schema is reused, the column
        // count stays 3.
        server.getBackend().resolveDatabase("shop").resolveCollection("customers", false)
                .addDocument(new Document("_id", 50).append("extra", "x"));
        String customerColumns = "SELECT * FROM CUSTOMERS WHERE _ID = 50";
        try (Connection c = connect("")) {
            assertEquals(3, c.createStatement().executeQuery(customerColumns).getMetaData().getColumnCount());
        }
        // RefreshSchema=true rebuilds the schema from the data, so EXTRA now exists and reads back
        // x.
        try (Connection c = connect(";RefreshSchema=true")) {
            ResultSet rs = c.createStatement().executeQuery(customerColumns);
            assertTrue(rs.next());
            assertEquals("x", rs.getString("EXTRA"));
        }
    }

    @Test
    void selectsWithFilterSortAndRange() throws SQLException {
        try (Connection c = connect("")) {
            assertEquals(List.of(List.of(3, "n3"), List.of(4, "n4"), List.of(5, "n5")),
                    query(c, "SELECT _ID, NAME FROM ORDERS WHERE QTY > 20"));
            // Only _ID 3, 4 and 5 pass QTY > 20, so descending order starts with n5; OFFSET 1
            // skips it and LIMIT 2 keeps n4, then n3.
            assertEquals(List.of(List.of("n4"), List.of("n3")),
                    query(c, "SELECT NAME FROM ORDERS ORDER BY QTY DESC LIMIT 2 OFFSET 1"));
            // Terms the server's filter cannot take are tested on the rows.
            assertEquals(List.of(List.of("n2"), List.of("n4")),
                    query(c, "select name from orders where qty >= 20 and (name like '%2' or not _id <> 4)"));
        }
    }

    @Test
    void readsTheRowsOfAChildTable() throws SQLException {
        try (Connection c = connect("")) {
            // Every child row carries its parent's ORDERS_ID; order 1 has items s1 and t1, with N
            // 1 and 2.
            assertEquals(List.of(List.of(1, "s1", 1), List.of(1, "t1", 2)),
                    query(c, "SELECT ORDERS_ID, SKU, N FROM ORDERS_ITEMS WHERE ORDERS_ID = 1"));
        }
    }

    @Test
    void groupsOnTheServerOrOnTheRows() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // Statistics must be on before the query whose rows GET_STATS reports.
            s.execute("CALL ENABLE_STATS(1)");
            // MAX(SKU) compares text, so group 2 yields t5.
            assertEquals(List.of(List.of(2, "t5"), List.of(3, "s3"), List.of(4, "s4"), List.of(5, "s5")),
                    query(c, "SELECT N, MAX(SKU) FROM ORDERS_ITEMS WHERE N > 1 GROUP BY N ORDER BY N"));
            // The server sent one document a group.
            List<List<Object>> stats = query(c, "{call GET_STATS()}");
            // Statistic values come back as text, and the message prints the whole table on
            // failure.
            assertTrue(stats.contains(List.of("Native Rows From Server", "4")), stats.toString());
            assertEquals(List.of(List.of(5L)), query(c, "SELECT COUNT(*) FROM ORDERS"));
            // Group 2 holds six of the ten items. AVG(N) of a group is its own N as a Double,
            // while counts come back as Long.
            assertEquals(List.of(List.of(2, 6L, 2.0), List.of(1, 1L, 1.0)),
                    query(c, "SELECT N, COUNT(SKU) AS C, AVG(N) FROM ORDERS_ITEMS GROUP BY N ORDER BY C DESC LIMIT 2"));
        }
    }

    @Test
    void readsComparesAndWritesInt64DateAndBinaryFields() throws SQLException {
        // The collection is added before connecting, so the first connection's schema includes
        // EVENTS.
        MongoCollection<?> events = server.getBackend().resolveDatabase("shop")
                .createCollectionOrThrowIfExists("events", CollectionOptions.withDefaults());
        // 5000000000 is above the int range, so this field must map to BIGINT.
        events.addDocument(new Document("_id", 1).append("at", Instant.parse("2024-01-02T03:04:05Z"))
                .append("big", 5000000000L).append("bin", new BinData(new byte[] {1, (byte) 0xff})));
        try (Connection c = connect("")) {
            // The field at is addressed as AT_ in SQL; the date maps to TIMESTAMP and the binary
            // data to VARBINARY.
            assertEquals(List.of(Types.TIMESTAMP, Types.VARBINARY, Types.INTEGER, Types.BIGINT),
                    column(c.getMetaData().getColumns(null, "SHOP", "EVENTS", "%"), "DATA_TYPE"));
            Statement s = c.createStatement();
            // The text '-7' is accepted for the BIGINT column and reads back as the Long -7.
            assertEquals(1, s.executeUpdate("INSERT INTO EVENTS (_ID, AT_, BIG, BIN) VALUES "
                    + "(2, TIMESTAMP '2026-01-01 10:00:00', '-7', X'CAFE')"));
            ResultSet rs = s.executeQuery(
                    "SELECT BIG, AT_, BIN FROM EVENTS WHERE AT_ > TIMESTAMP '2025-01-01 00:00:00'");
            assertTrue(rs.next());
            assertEquals(-7L, rs.getObject(1));
            assertEquals(Timestamp.valueOf("2026-01-01 10:00:00"), rs.getTimestamp(2));
            assertArrayEquals(new byte[] {(byte) 0xca, (byte) 0xfe}, rs.getBytes(3));
            assertEquals(List.of(List.of(Timestamp.from(Instant.parse("2024-01-02T03:04:05Z")))),
                    query(c, "SELECT AT_ FROM EVENTS WHERE BIG = 5000000000 AND BIN = X'01FF'"));
            assertEquals("22018", assertThrows(SQLException.class,
                    () -> s.executeUpdate("UPDATE EVENTS SET BIG = 9223372036854775808 WHERE _ID = 1")).getSQLState());
        }
    }

    @Test
    void groupsAndCountsOnTheRowsWhatTheServerWouldGetWrong() throws SQLException {
        MongoCollection<?> scores = server.getBackend().resolveDatabase("shop")
                .createCollectionOrThrowIfExists("scores", CollectionOptions.withDefaults());
        // Team x gets points 1 and 2, and team y gets 4, 6 and 7.
        int[] points = {1, 2, 4, 6, 7};
        for (int i = 0; i < points.length; i++) {
            scores.addDocument(new Document("_id", i).append("team", i < 2 ? "x" : "y").append("pts", points[i]));
        }
        try (Connection c = connect("")) {
            // Averages keep their fraction: x gives 1.5, not 1, and y gives 17/3, about 5.667.
            assertEquals(List.of(List.of("x", 1.5), List.of("y", 17 / 3.0)),
                    query(c, "SELECT TEAM, AVG(PTS) FROM SCORES GROUP BY TEAM ORDER BY TEAM"));
            // CUSTOMERS forms three QTY groups, 1 to 3, whose largest _ID equals the key.
            assertEquals(List.of(List.of(1, 1), List.of(2, 2), List.of(3, 3)),
                    query(c, "SELECT QTY, MAX(_ID) FROM CUSTOMERS GROUP BY QTY ORDER BY QTY"));
            // Counts the ten item rows of the child table, not the five ORDERS documents.
            assertEquals(List.of(List.of(10L)), query(c, "SELECT COUNT(*) FROM ORDERS_ITEMS"));
            // There is one row per item, so order 1's two items give ORDERS_ID 1 twice.
            assertEquals(List.of(List.of(1), List.of(1)),
                    query(c, "SELECT ORDERS_ID FROM ORDERS_ITEMS WHERE ORDERS_ID = 1"));
        }
    }

    @Test
    void insertsAndRefusesADuplicateKey() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            assertEquals(1, s.executeUpdate("INSERT INTO CUSTOMERS (_ID, NAME, QTY) VALUES (10,'n10',100)"));
            assertEquals(List.of(List.of("n10", 100)), query(c, "SELECT NAME, QTY FROM CUSTOMERS WHERE _ID = 10"));
            // A second insert with _ID 10 must fail, with the server's duplicate key text in the
            // message.
            SQLException e = assertThrows(SQLException.class,
                    () -> s.executeUpdate("INSERT INTO CUSTOMERS (_ID, NAME, QTY) VALUES (10,'n10',100)"));
            assertTrue(e.getMessage().contains("duplicate key"), e.getMessage());
        }
    }

    @Test
    void updatesAndDeletesTheSelectedRows() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // Changes both columns of the row with _ID 2; the next query finds it by its new name.
            assertEquals(1, s.executeUpdate("UPDATE CUSTOMERS SET NAME='new', QTY=2 WHERE _ID = 2"));
            assertEquals(List.of(List.of(2, "new", 2)), query(c, "SELECT _ID, NAME, QTY FROM CUSTOMERS WHERE NAME = 'new'"));
            // A DELETE that matches nothing reports 0 rather than failing.
            assertEquals(0, s.executeUpdate("DELETE FROM CUSTOMERS WHERE NAME = 'none'"));
            assertEquals(1, s.executeUpdate("DELETE FROM CUSTOMERS WHERE NAME='new'"));
            assertEquals(List.of(List.of(1), List.of(3)), query(c, "SELECT _ID FROM CUSTOMERS ORDER BY _ID"));
        }
    }

    @Test
    void runsAPreparedStatementWithItsParameters() throws SQLException {
        try (Connection c = connect("")) {
            PreparedStatement update = c.prepareStatement("UPDATE CUSTOMERS SET NAME = ? WHERE _ID = ?");
            // The embedded quote must round-trip through the parameter unchanged.
            update.setString(1, "it's");
            update.setInt(2, 2);
            assertEquals(1, update.executeUpdate());
            PreparedStatement select = c.prepareStatement("SELECT NAME FROM CUSTOMERS WHERE _ID = ?");
            select.setInt(1, 2);
            assertEquals(List.of(List.of("it's")), rows(select.executeQuery()));
        }
    }

    @Test
    void callsTheStatisticsProcedures() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // TRUE is accepted as well as the 1 used elsewhere, and execute returns true because
            // the call yields a result set.
            assertTrue(s.execute("CALL ENABLE_STATS(TRUE)"));
            assertEquals(5, query(c, "SELECT _ID FROM ORDERS").size());
            // The stats row counts the five ORDERS rows just read.
            assertTrue(query(c, "CALL GET_STATS()").contains(List.of("Rows Returned To HSQL", "5")));
            // The call without its argument is refused.
            assertThrows(SQLException.class, () -> s.execute("CALL ENABLE_STATS()"));
        }
    }

    @Test
    void dataSourceReferenceOpensTheSameConnection() throws Exception {
        // Configures the source, then rebuilds it from its Reference through the factory, as a
        // JNDI lookup would.
        MongoDBDataSource ds = new MongoDBDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName("shop");
        ds.setSchemaDefinition(dir.resolve("ds").toString());
        ds.setNativeFetchSize(2);
        ds.setCreateDb("ForceNew");
        ds.setUser("u");
        ds.setPassword("p");
        MongoDBDataSource back = (MongoDBDataSource) new MongoDBDataSourceFactory()
                .getObjectInstance(ds.getReference(), null, null, null);
        // The copy must carry the same property pairs, with the password and the CreateDb value
        // among them.
        assertEquals(ds.getPropertyNameValuePairs(), back.getPropertyNameValuePairs());
        assertEquals("p", back.getPassword());
        assertTrue(back.getPropertyNameValuePairs().contains("createdb=ForceNew"));
        try (Connection c = back.getConnection()) {
            assertEquals(List.of(List.of(3, "n3"), List.of(4, "n4"), List.of(5, "n5")),
                    query(c, "SELECT _ID, NAME FROM ORDERS WHERE QTY > 20"));
        }
    }

    @Test
    void reportsStatementErrors() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // A misspelt keyword and a missing table name both give 42000, syntax error or access
            // rule violation.
            assertEquals("42000", assertThrows(SQLException.class, () -> s.execute("SELEC * FROM ORDERS")).getSQLState());
            assertEquals("42000", assertThrows(SQLException.class, () -> s.execute("SELECT * FROM")).getSQLState());
            // 42S02 marks an unknown table and 42S22 an unknown column.
            assertEquals("42S02", assertThrows(SQLException.class, () -> s.execute("SELECT * FROM NOPE")).getSQLState());
            assertEquals("42S22", assertThrows(SQLException.class, () -> s.execute("SELECT NOPE FROM ORDERS")).getSQLState());
            // DISTINCT and CREATE TABLE are refused with 0A000, feature not supported.
            assertEquals("0A000", assertThrows(SQLException.class,
                    () -> s.execute("SELECT DISTINCT NAME FROM ORDERS")).getSQLState());
            assertEquals("0A000", assertThrows(SQLException.class,
                    () -> s.execute("CREATE TABLE T (A INT)")).getSQLState());
            // The quoted "_ID" names the same column; execute returns false because a DELETE
            // yields an update count.
            assertFalse(s.execute("DELETE FROM ORDERS WHERE \"_ID\" = 99"));
        }
    }
}
