/*
 * Runs the Cassandra JDBC driver end to end through DriverManager against a stubs CassandraServer
 * that requires a user and password. start creates keyspace ks with a user type, a users table
 * holding a frozen tuple, a frozen user type and set, map and list columns, and an every table
 * with one column per scalar type plus a row that is null apart from its key. Tests open
 * connections through url and connect and read results back with the rows, query and column
 * helpers. Together they cover connects per release, catalog metadata including the users$ tables
 * derived from collections, the SchemaMap cache file, filters, scalar reads, DML on plain and
 * collection tables, EXEC_NATIVE calls and SQLState mapping.
 */
package com.ibm.fluidquery.jdbc.cassandra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.cassandra.CassandraServer;

/** The Cassandra driver through DriverManager, against the Cassandra stand-in with a login. */
class CassandraDriverTest {

    @TempDir
    Path dir;

    CassandraServer server;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is passed here; url reads the actual port back from getPort.
        server = new CassandraServer(0).auth("user", "pass");
        server.execute("CREATE KEYSPACE ks WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        server.execute("CREATE TYPE ks.address (city text, zip int)");
        // id is the partition key and seq the clustering key, so a full row address needs both.
        server.execute("CREATE TABLE ks.users (id int, seq int, name text, pos frozen<tuple<int, int>>, "
                + "addr frozen<address>, tags set<text>, scores map<text, int>, items list<int>, PRIMARY KEY (id, seq))");
        // Only row (1, 0) has collection values, so every users$ table starts with rows from that
        // row alone.
        server.execute("INSERT INTO ks.users (id, seq, name, tags, scores, items) VALUES (1, 0, 'a', {'x', 'y'}, "
                + "{'k': 3}, [7, 8])");
        server.execute("INSERT INTO ks.users (id, seq, name) VALUES (1, 1, 'b')");
        server.execute("INSERT INTO ks.users (id, seq, name) VALUES (2, 0, 'c')");
        server.execute("CREATE TABLE ks.every (k int PRIMARY KEY, a ascii, bi bigint, bl blob, bo boolean, de decimal, "
                + "do double, fl float, ine inet, ts timestamp, uu uuid, tu timeuuid, te text, vi varint, da date, "
                + "ti time, sm smallint, tiny tinyint)");
        server.execute("INSERT INTO ks.every (k, a, bi, bl, bo, de, do, fl, ine, ts, uu, tu, te, vi, da, ti, sm, tiny) "
                + "VALUES (1, 'asc', 5000000000, 0x0102ff, true, 12.50, -2.25, 1.5, '127.0.0.1', "
                + "'2021-03-04 05:06:07.123+0000', 123e4567-e89b-12d3-a456-426614174000, "
                + "50554d6e-29bb-11e5-b345-feff819cdc9f, 'h\u00e9llo', 123456789012345678901234567890, '2021-03-04', "
                + "'05:06:07.5', 300, -7)");
        // Row 2 gives only k, leaving every other column null for the null checks.
        server.execute("INSERT INTO ks.every (k) VALUES (2)");
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    String url(String more) {
        // more goes after KeyspaceName so a test can add options such as SchemaMap or
        // NativeFetchSize.
        return "jdbc:fluidquery:cassandra://127.0.0.1:" + server.getPort() + ";KeyspaceName=ks" + more;
    }

    Connection connect(String more) throws SQLException {
        // Credentials go in as DriverManager arguments, not in the URL.
        return DriverManager.getConnection(url(more), "user", "pass");
    }

    /**
     * Reads every column through getObject, re-reading the column count for each row, then closes
     * the result set.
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

    /**
     * Collects one named column and leaves the result set open.
     */
    static List<Object> column(ResultSet rs, String name) throws SQLException {
        List<Object> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getObject(name));
        }
        return values;
    }

    @Test
    void connectsAtEachReleaseAndRefusesAWrongPassword() throws SQLException {
        for (String release : new String[] {"2.0.17", "2.1.9", "2.2.8"}) {
            server.release(release);
            try (Connection c = connect("")) {
                // The release the server is set to is what the connection reports as the product
                // version.
                assertEquals(release, c.getMetaData().getDatabaseProductVersion());
                assertEquals(List.of(List.of(1, 0, "a")), query(c, "SELECT id, seq, name FROM users WHERE id = 1 AND seq = 0"));
            }
        }
        SQLException wrong = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url(""), "user", "wrong"));
        assertEquals("08004", wrong.getSQLState());
        // A password with a semicolon, the URL's option separator, still logs in because it is
        // passed as a DriverManager argument.
        server.auth("user", "pa;ss");
        DriverManager.getConnection(url(""), "user", "pa;ss").close();
    }

    @Test
    void listsTablesOfCollectionsAndTheirColumns() throws SQLException {
        try (Connection c = connect("")) {
            assertEquals(List.of("every", "users", "users$items", "users$scores", "users$tags"),
                    column(c.getMetaData().getTables(null, "ks", "%", null), "TABLE_NAME").stream().sorted().toList());
            ResultSet users = c.getMetaData().getColumns(null, "ks", "users", null);
            List<Object> names = new ArrayList<>();
            List<Object> types = new ArrayList<>();
            while (users.next()) {
                names.add(users.getString("COLUMN_NAME"));
                types.add(users.getInt("DATA_TYPE"));
            }
            // Collection columns are left out of users, and the tuple and user type appear as
            // flattened columns.
            assertEquals(List.of("id", "seq", "name", "pos_1", "pos_2", "addr_city", "addr_zip"), names);
            assertEquals(List.of(Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
                    Types.VARCHAR, Types.INTEGER), types);
            assertEquals(List.of("users_id", "users_seq", "items", "current_list_index"),
                    column(c.getMetaData().getColumns(null, "ks", "users$items", null), "COLUMN_NAME"));
            assertEquals(Types.BIGINT, column(c.getMetaData().getColumns(null, "ks", "every", "bi"), "DATA_TYPE").get(0));
            // EXEC_NATIVE takes the CQL text and a flag named REFRESH_AFTER_EXEC.
            assertEquals(List.of("CQL", "REFRESH_AFTER_EXEC"),
                    column(c.getMetaData().getProcedureColumns(null, null, "EXEC_NATIVE", null), "COLUMN_NAME"));
        }
    }

    @Test
    void cachesTheSchemaInTheSchemaMapFile() throws SQLException {
        Path map = dir.resolve("schema.xml");
        connect(";SchemaMap=" + map).close();
        assertTrue(Files.exists(map));
        // The next connection reads the model from the file, not from the schema tables.
        server.failNext("system.schema_columns", 0x2200, "schema tables are off");
        try (Connection c = connect(";SchemaMap=" + map)) {
            assertEquals(List.of(List.of("c")), query(c, "SELECT name FROM users WHERE id = 2"));
        }
    }

    @Test
    void selectsWithTheFilterPushedOrOnTheRows() throws SQLException {
        // NativeFetchSize=1 makes each result arrive one row per page, so paging is exercised on
        // every query here.
        try (Connection c = connect(";NativeFetchSize=1")) {
            assertEquals(List.of(List.of(1, 0, "a"), List.of(1, 1, "b")),
                    query(c, "SELECT id, seq, name FROM users WHERE id = 1"));
            // NE is not pushed down, but the rows still come back filtered: two of the three users
            // have a name other than 'a'.
            assertEquals(2, query(c, "SELECT id FROM users WHERE name <> 'a'").size());
            assertEquals(1, query(c, "SELECT id FROM users LIMIT 1").size());
            // The OR cannot be pushed, so only IN matches. name DESC puts c before b.
            assertEquals(List.of(List.of(2, "c"), List.of(1, "b")),
                    query(c, "SELECT id, name FROM users WHERE name IN ('b', 'c') OR seq > 5 ORDER BY name DESC"));
            // COUNT comes back as a Long: 2L.
            assertEquals(List.of(List.of(2L)), query(c, "SELECT COUNT(*) FROM users WHERE id = 1"));
            // ti holds 05:06:07.5, so it is greater than 05:06:06.5 but not strictly greater than
            // itself.
            assertEquals(List.of(List.of(1)), query(c, "SELECT k FROM every WHERE ti > '05:06:06.5'"));
            assertEquals(List.of(), query(c, "SELECT k FROM every WHERE ti > '05:06:07.5'"));
            c.createStatement().executeUpdate("INSERT INTO every (k, vi) VALUES (3, 98765432109876543210)");
            // A varint beyond the long range is read back as a BigDecimal.
            assertEquals(List.of(List.of(new BigDecimal("98765432109876543210"))),
                    query(c, "SELECT vi FROM every WHERE k = 3"));
        }
    }

    @Test
    void readsEveryScalarTypeAndNulls() throws SQLException {
        try (Connection c = connect("")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT * FROM every ORDER BY k");
            assertTrue(rs.next());
            assertEquals("asc", rs.getString("a"));
            assertEquals(5000000000L, rs.getLong("bi"));
            assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, rs.getBytes("bl"));
            assertTrue(rs.getBoolean("bo"));
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal("de"));
            assertEquals(-2.25, rs.getDouble("do"));
            assertEquals(1.5f, rs.getFloat("fl"));
            assertEquals("127.0.0.1", rs.getString("ine"));
            // The stored timestamp has a +0000 offset, so it equals the UTC instant with
            // milliseconds kept.
            assertEquals(Timestamp.from(java.time.Instant.parse("2021-03-04T05:06:07.123Z")), rs.getTimestamp("ts"));
            assertEquals("123e4567-e89b-12d3-a456-426614174000", rs.getString("uu"));
            assertEquals("50554d6e-29bb-11e5-b345-feff819cdc9f", rs.getString("tu"));
            assertEquals("h\u00e9llo", rs.getString("te"));
            assertEquals(new BigDecimal("123456789012345678901234567890"), rs.getBigDecimal("vi"));
            assertEquals(Date.valueOf("2021-03-04"), rs.getDate("da"));
            // The half second of the stored time comes back as 500 extra milliseconds.
            assertEquals(new Time(Time.valueOf("05:06:07").getTime() + 500), rs.getTime("ti"));
            assertEquals(300, rs.getShort("sm"));
            assertEquals(-7, rs.getByte("tiny"));
            assertTrue(rs.next());
            // Column 1 is k, so the null checks start at column 2, and wasNull must agree with
            // every null.
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                assertNull(rs.getObject(i));
                assertTrue(rs.wasNull());
            }
            assertFalse(rs.next());
        }
    }

    @Test
    void readsTheTablesOfCollections() throws SQLException {
        try (Connection c = connect("")) {
            // The quoted, unquoted and upper-case spellings all resolve to the collection tables.
            // List rows come back in list order with their index: 7 at 0 and 8 at 1.
            assertEquals(List.of(List.of(1, 0, "x"), List.of(1, 0, "y")), query(c, "SELECT * FROM \"users$tags\""));
            assertEquals(List.of(List.of(1, 0, 7, 0), List.of(1, 0, 8, 1)), query(c, "SELECT * FROM users$items"));
            assertEquals(List.of(List.of(1, 0, "k", 3)), query(c, "SELECT * FROM USERS$SCORES WHERE keycol = 'k'"));
        }
    }

    @Test
    void modifiesTablesAndCollections() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            assertEquals(1, s.executeUpdate("INSERT INTO users (id, seq, name) VALUES (3, 0, 'd')"));
            assertEquals(1, s.executeUpdate("UPDATE users SET name = 'z' WHERE id = 3 AND seq = 0"));
            assertEquals(List.of(List.of("z")), query(c, "SELECT name FROM users WHERE id = 3"));
            // Changing the partition key through UPDATE is refused with error code 11010.
            SQLException key = assertThrows(SQLException.class, () -> s.executeUpdate("UPDATE users SET id = 4 WHERE id = 3"));
            assertEquals(11010, key.getErrorCode());
            assertEquals(1, s.executeUpdate("DELETE FROM users WHERE id = 3"));
            assertEquals(List.of(), query(c, "SELECT name FROM users WHERE id = 3"));

            // Inserting into the set table adds an element, so it reads back with x and y in the
            // order w, x, y.
            assertEquals(1, s.executeUpdate("INSERT INTO \"users$tags\" VALUES (1, 0, 'w')"));
            assertEquals(List.of("w", "x", "y"), column(s.executeQuery("SELECT tags FROM users$tags"), "tags"));
            // Updating the list table by index replaces element 0, giving 9 then 8.
            assertEquals(1, s.executeUpdate("UPDATE users$items SET items = 9 WHERE current_list_index = 0"));
            assertEquals(List.of(9, 8), column(s.executeQuery("SELECT items FROM users$items"), "items"));
            // Deleting by keycol removes the only map entry, which empties the map table.
            assertEquals(1, s.executeUpdate("DELETE FROM users$scores WHERE keycol = 'k'"));
            assertEquals(List.of(), query(c, "SELECT * FROM users$scores"));

            s.execute("CALL EXEC_NATIVE('CREATE TABLE ks.days (d date, n int, v text, PRIMARY KEY (d, n))')");
            assertEquals(1, s.executeUpdate("INSERT INTO days (d, n, v) VALUES ('2021-03-04', 1, 'a')"));
            // Here the partition key d appears in SET with the row's current value while WHERE
            // names only n, and the update affects one row, unlike the id change above.
            assertEquals(1, s.executeUpdate("UPDATE days SET d = '2021-03-04', v = 'b' WHERE n = 1"));
            assertEquals(List.of(List.of(Date.valueOf("2021-03-04"), 1, "b")), query(c, "SELECT * FROM days"));
        }
    }

    @Test
    void runsNativeStatementsAndRefreshesTheModel() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            assertEquals(List.of(List.of("ok")),
                    query(c, "CALL EXEC_NATIVE('CREATE TABLE ks.t2 (id int PRIMARY KEY, v text)')"));
            assertEquals(List.of("t2"), column(c.getMetaData().getTables(null, "ks", "t2", null), "TABLE_NAME"));
            s.execute("{call EXEC_NATIVE('DROP TABLE ks.t2', FALSE)}");
            // With FALSE as the second argument the model is not refreshed, so the dropped t2 is
            // still listed.
            assertEquals(List.of("t2"), column(c.getMetaData().getTables(null, "ks", "t2", null), "TABLE_NAME"));
        }
    }

    @Test
    void reportsServerAndStatementErrors() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // Makes the next SELECT fail with code 0x1200, which the message shows in decimal as
            // 4608.
            server.failNext("SELECT", 0x1200, "Operation timed out");
            SQLException timeout = assertThrows(SQLException.class, () -> s.executeQuery("SELECT id FROM users"));
            assertEquals("Cassandra code 4608 - Operation timed out", timeout.getMessage());
            assertEquals(11014, timeout.getErrorCode());
            // A null element inserted into a list or set child table maps to SQLState 23000.
            assertEquals("23000", assertThrows(SQLException.class,
                    () -> s.executeUpdate("INSERT INTO users$items (users_id, users_seq, items) VALUES (1, 0, NULL)"))
                    .getSQLState());
            assertEquals("23000", assertThrows(SQLException.class,
                    () -> s.executeUpdate("INSERT INTO \"users$tags\" VALUES (1, 0, NULL)")).getSQLState());
            // An unknown table maps to 42S02 and a join to 0A000.
            assertEquals("42S02", assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM nope")).getSQLState());
            assertEquals("0A000", assertThrows(SQLException.class,
                    () -> s.executeQuery("SELECT * FROM users JOIN every ON users.id = every.k")).getSQLState());
        }
    }
}
