/*
 * Drives the Salesforce JDBC driver end to end, through DriverManager and through a data source,
 * against a local server. start() opens the server once for all tests and stop() closes it. Each
 * test opens its own connection with extra URL properties appended, runs SQL and checks the
 * results. The server's request log lets tests count the SOAP and bulk calls the driver made. All
 * tests share the server's data, so a test that inserts rows deletes them again before it closes.
 */
package com.ibm.fluidquery.jdbc.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.jdbcx.sforce.SforceDataSource;
import com.ibm.fluidquery.jdbcx.sforce.SforceDataSourceFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.sforce.SforceStandIn;

/** The Salesforce driver through DriverManager, against the Salesforce stand-in on 127.0.0.1:443. */
class SforceDriverTest {

    /**
     * connect appends further properties to this URL, each starting with a semicolon, such as
     * ;WSFetchSize=2.
     */
    static final String URL = "jdbc:fluidquery:sforce://127.0.0.1;SecurityToken=T";

    /**
     * The server is shared by every test and records each request, which count and
     * bulkLoadsAMultiRowInsert read.
     */
    static SforceStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = SforceStandIn.start("u@example.com", "secret", "T");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static Connection connect(String more) throws SQLException {
        return DriverManager.getConnection(URL + more, "u@example.com", "secret");
    }

    /**
     * Collects one column from every row and then closes the result set.
     */
    static List<Object> column(ResultSet rs, int column) throws SQLException {
        List<Object> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getObject(column));
        }
        rs.close();
        return values;
    }

    static List<Object> query(Connection c, String sql) throws SQLException {
        return column(c.createStatement().executeQuery(sql), 1);
    }

    /**
     * Counts the logged requests that equal the given text exactly, such as "SOAP queryMore".
     * Tests compare counts taken before and after a statement to see what that statement sent.
     */
    static long count(String request) {
        return server.requests().stream().filter(request::equals).count();
    }

    @Test
    void connectsLogsInAgainAfterTheSessionExpiresAndRefusesAWrongPassword() throws SQLException {
        try (Connection c = connect("")) {
            assertEquals("Salesforce", c.getMetaData().getDatabaseProductName());
            // Expiring the sessions after connecting makes the next query fail on its first try.
            // Getting the expected row back shows that the driver logged in again and repeated the
            // call.
            server.expireSessions();
            assertEquals(List.of("Acme"), query(c, "SELECT NAME FROM ACCOUNT WHERE NUMBEROFEMPLOYEES > 100"));
        }
        // A wrong password must fail in getConnection itself, not later.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "u@example.com", "wrong"));
    }

    @Test
    void logsInAgainForDdlAndBulkAfterTheSessionExpires() throws SQLException {
        try (Connection c = connect(";EnableBulkLoad=true;BulkLoadThreshold=1")) {
            Statement s = c.createStatement();
            // The sessions expire once before the DDL and again before the insert. With
            // BulkLoadThreshold=1 the two-row INSERT takes the bulk path, so the DDL path and the
            // bulk path must each log in again.
            server.expireSessions();
            s.execute("CREATE TABLE RELOGIN (ID ID PRIMARY KEY, NAME AUTONUMBER START WITH 1, AMOUNT DECIMAL(10,2))");
            server.expireSessions();
            assertEquals(2, s.executeUpdate("INSERT INTO ACCOUNT (NAME) VALUES ('Relogin1'), ('Relogin2')"));
            assertEquals(2, s.executeUpdate("DELETE FROM ACCOUNT WHERE NAME LIKE 'Relogin%'"));
            s.execute("DROP TABLE RELOGIN");
        }
    }

    @Test
    void listsTablesAndColumnsFromTheDescribeCache() throws SQLException {
        try (Connection c = connect("")) {
            // Column 3 of getTables is TABLE_NAME.
            List<Object> tables = column(c.getMetaData().getTables(null, "SFORCE", "%", null), 3);
            assertTrue(tables.containsAll(List.of("ACCOUNT", "CONTACT", "LEAD")), tables.toString());
            ResultSet columns = c.getMetaData().getColumns(null, "SFORCE", "ACCOUNT", "%");
            List<Object> names = new ArrayList<>();
            while (columns.next()) {
                names.add(columns.getString("COLUMN_NAME"));
                if (columns.getString("COLUMN_NAME").equals("NUMBEROFEMPLOYEES")) {
                    // The employee count field must map to Types.INTEGER, not to a decimal type.
                    assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
                }
            }
            assertTrue(names.containsAll(List.of("ID", "NAME", "NUMBEROFEMPLOYEES")), names.toString());
        }
        // Reading metadata must also leave the describe cache behind as an XML file in the
        // temporary directory, named after the user and the server.
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "sforce/u@example.com@127.0.0.1.xml").isFile());
    }

    @Test
    void selectsFilteredSortedPagedAndWithAParentColumn() throws SQLException {
        try (Connection c = connect(";WSFetchSize=2")) {
            assertEquals(List.of("Acme", "Globex"),
                    query(c, "SELECT NAME FROM ACCOUNT WHERE NUMBEROFEMPLOYEES >= 50 ORDER BY NAME"));
            // With WSFetchSize=2 each page holds at most two rows. Reading three or four accounts
            // therefore costs exactly one more queryMore request.
            long pages = count("SOAP queryMore");
            assertTrue(query(c, "SELECT ID, NAME FROM ACCOUNT").size() >= 3);
            assertEquals(pages + 1, count("SOAP queryMore"));
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT C.LASTNAME, A.NAME FROM CONTACT C JOIN ACCOUNT A ON C.ACCOUNTID = A.ID WHERE A.NAME = 'Acme'");
            assertTrue(rs.next());
            assertNotNull(rs.getString(1));
            assertEquals("Acme", rs.getString(2));
        }
    }

    @Test
    void selectsRowsByTheirIds() throws SQLException {
        try (Connection c = connect("")) {
            List<Object> ids = query(c, "SELECT ID FROM ACCOUNT WHERE NAME IN ('Acme', 'Globex')");
            // A WHERE on ID IN uses the retrieve call instead of a query, which the rising
            // retrieve count shows.
            long retrieves = count("SOAP retrieve");
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT ID, NAME FROM ACCOUNT WHERE ID IN ('" + ids.get(0) + "', '" + ids.get(1) + "')");
            assertEquals(2, column(rs, 2).size());
            assertTrue(count("SOAP retrieve") > retrieves);
            // An Id that does not exist gives no row, and the rows are sorted as asked, on either key path.
            assertEquals(List.of("Globex", "Acme"), query(c, "SELECT NAME FROM ACCOUNT WHERE ID IN ('" + ids.get(0)
                    + "', '001000000000999AAA', '" + ids.get(1) + "') ORDER BY NAME DESC"));
            assertEquals(List.of("Globex", "Acme"),
                    query(c, "SELECT NAME FROM ACCOUNT WHERE NAME IN ('Acme', 'Globex') ORDER BY NAME DESC"));
            // An update that matches no row returns 0 rather than failing.
            assertEquals(0, c.createStatement().executeUpdate(
                    "UPDATE ACCOUNT SET NAME = 'x' WHERE ID = '001000000000999AAA'"));
        }
    }

    @Test
    void insertsUpsertsUpdatesAndDeletes() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            assertEquals(1, s.executeUpdate("INSERT INTO ACCOUNT (NAME, NUMBEROFEMPLOYEES) VALUES ('Hooli', 7)"));
            assertEquals(1, query(c, "SELECT ID FROM ACCOUNT WHERE NAME = 'Hooli'").size());
            assertEquals(1, s.executeUpdate("UPDATE ACCOUNT SET NUMBEROFEMPLOYEES = 8 WHERE NAME = 'Hooli'"));
            assertEquals(List.of(8), query(c, "SELECT NUMBEROFEMPLOYEES FROM ACCOUNT WHERE NAME = 'Hooli'"));
            // UPSERT keys on EXTID: the first statement inserts a row and the second, with the
            // same key, updates it, and each reports one row.
            assertEquals(1, s.executeUpdate("UPSERT INTO ACCOUNT (EXTID, NAME) VALUES ('X1', 'Pied')"));
            assertEquals(1, s.executeUpdate("UPSERT INTO ACCOUNT (EXTID, NAME) VALUES ('X1', 'Piper')"));
            assertEquals(List.of("Piper"), query(c, "SELECT NAME FROM ACCOUNT WHERE EXTID = 'X1'"));
            assertEquals(1, s.executeUpdate("DELETE FROM ACCOUNT WHERE NAME = 'Hooli'"));
            assertEquals(List.of(), query(c, "SELECT ID FROM ACCOUNT WHERE NAME = 'Hooli'"));
            // Deleting the same row again finds nothing and returns 0.
            assertEquals(0, s.executeUpdate("DELETE FROM ACCOUNT WHERE NAME = 'Hooli'"));
        }
    }

    @Test
    void dataSourceReferenceOpensTheSameConnection() throws Exception {
        SforceDataSource ds = new SforceDataSource();
        ds.setServerName("127.0.0.1");
        ds.setUser("u@example.com");
        ds.setPassword("secret");
        ds.setSecurityToken("T");
        // Sends the data source through its JNDI Reference and SforceDataSourceFactory. Every
        // property, the password included, must come back unchanged.
        SforceDataSource back = (SforceDataSource) new SforceDataSourceFactory()
                .getObjectInstance(ds.getReference(), null, null, null);
        assertEquals(ds.getPropertyNameValuePairs(), back.getPropertyNameValuePairs());
        assertEquals("secret", back.getPassword());
        try (Connection c = back.getConnection()) {
            // Each statement has its own budget of StmtCallLimit calls (20 by default).
            for (int i = 0; i < 21; i++) {
                // Twenty-one queries on one connection go one past the default budget, so a count
                // shared across statements would fail on the last run.
                assertEquals(List.of("Acme", "Globex"),
                        query(c, "SELECT NAME FROM ACCOUNT WHERE NUMBEROFEMPLOYEES >= 50 ORDER BY NAME"));
            }
        }
    }

    @Test
    void refusesWhatSoqlCannotTake() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // SQLSTATE 0A000 marks what SOQL cannot express, here an aggregate and an ordering on
            // two columns. 42S02 marks an unknown table.
            assertEquals("0A000", assertThrows(SQLException.class,
                    () -> s.executeQuery("SELECT COUNT(*) FROM ACCOUNT")).getSQLState());
            assertEquals("0A000", assertThrows(SQLException.class,
                    () -> s.executeQuery("SELECT NAME FROM ACCOUNT ORDER BY NAME, ID")).getSQLState());
            assertEquals("42S02", assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NOPE")).getSQLState());
            // execute returns false for a statement that produces an update count, even a count of
            // zero.
            assertFalse(s.execute("DELETE FROM ACCOUNT WHERE NAME = 'nobody'"));
        }
    }

    @Test
    void bulkLoadsAMultiRowInsert() throws SQLException {
        try (Connection c = connect(";EnableBulkLoad=true;BulkLoadThreshold=2")) {
            // The log is read before and after, and the slice between the two readings holds only
            // this INSERT's requests.
            List<String> before = server.requests();
            assertEquals(3, c.createStatement().executeUpdate(
                    "INSERT INTO ACCOUNT (NAME) VALUES ('Bulk1'), ('Bulk2'), ('Bulk3')"));
            List<String> sent = server.requests().subList(before.size(), server.requests().size());
            // With BulkLoadThreshold=2, three rows go through the bulk API as exactly one job
            // creation and one batch upload.
            assertEquals(1, sent.stream().filter("POST /services/async/30.0/job"::equals).count());
            assertEquals(1, sent.stream().filter(r -> r.startsWith("POST") && r.endsWith("/batch")).count());
            assertEquals(List.of("Bulk1", "Bulk2", "Bulk3"),
                    query(c, "SELECT NAME FROM ACCOUNT WHERE NAME LIKE 'Bulk%' ORDER BY NAME"));
            // The rows are removed again because every test shares the server's data.
            c.createStatement().executeUpdate("DELETE FROM ACCOUNT WHERE NAME LIKE 'Bulk%'");
        }
    }

    static List<Object> columnNames(Connection c, String table) throws SQLException {
        // Column 4 of getColumns is COLUMN_NAME.
        return column(c.getMetaData().getColumns(null, "SFORCE", table, "%"), 4);
    }

    @Test
    void createsAltersAndDropsTables() throws SQLException {
        try (Connection c = connect("")) {
            Statement s = c.createStatement();
            // ID ID declares the Id column, and AUTONUMBER START WITH 100 makes NAME a generated
            // value, which the insert below expects as INVOICE-00100.
            s.execute("CREATE TABLE INVOICE (ID ID PRIMARY KEY, NAME AUTONUMBER START WITH 100, AMOUNT DECIMAL(10,2))");
            assertTrue(columnNames(c, "INVOICE").containsAll(List.of("ID", "NAME", "AMOUNT")));
            s.execute("ALTER TABLE INVOICE ADD NOTE VARCHAR(40)");
            assertTrue(columnNames(c, "INVOICE").contains("NOTE"));
            s.execute("ALTER TABLE INVOICE DROP COLUMN NOTE");
            assertFalse(columnNames(c, "INVOICE").contains("NOTE"));
            assertEquals(1, s.executeUpdate("INSERT INTO INVOICE (AMOUNT) VALUES (12.5)"));
            ResultSet rs = s.executeQuery("SELECT NAME, AMOUNT FROM INVOICE");
            assertTrue(rs.next());
            // This is the first autonumber value, shown as the table name followed by five digits.
            assertEquals("INVOICE-00100", rs.getString(1));
            assertEquals(12.5, rs.getDouble(2));
            s.execute("DROP TABLE INVOICE");
            assertEquals(List.of(), column(c.getMetaData().getTables(null, "SFORCE", "INVOICE", null), 3));
            // A cascade drop takes the custom objects of its master-detail children with it.
            s.execute("DROP TABLE BOX CASCADE");
            // ITEM is checked as the child that the cascade drop of BOX must remove.
            assertEquals(List.of(), column(c.getMetaData().getTables(null, "SFORCE", "ITEM", null), 3));
        }
    }

    @Test
    void callsTheTestProceduresAndListsThem() throws SQLException {
        // EnableTestProcs=1 is set for the procedure calls, and the report names are expected in
        // the same procedure list.
        try (Connection c = connect(";EnableTestProcs=1")) {
            List<Object> procedures = column(c.getMetaData().getProcedures(null, null, "%"), 3);
            assertTrue(procedures.containsAll(List.of("GETROWCOUNT", "CONVERTLEAD", "GETDELETED", "Accounts by Size",
                    "Pipeline")), procedures.toString());
            assertEquals(List.of("TABLENAME", "STARTDATE", "ENDDATE"),
                    column(c.getMetaData().getProcedureColumns(null, null, "GETDELETED", "%"), 4));
            int accounts = query(c, "SELECT ID FROM ACCOUNT").size();
            // GETROWCOUNT returns the count as text, so it is compared with the string form of the
            // list size.
            assertEquals(List.of(String.valueOf(accounts)), query(c, "CALL GETROWCOUNT('ACCOUNT')"));
            ResultSet converted = c.createStatement().executeQuery("CALL CONVERTLEAD(NULL, NULL, 'Closed - Converted',"
                    + " TRUE, '00Q000000000001EAA', NULL, FALSE, NULL, FALSE)");
            assertTrue(converted.next());
            // CONVERTLEAD returns one row whose SUCCESS column reads "TRUE" and whose ACCOUNTID
            // holds the account made from the lead.
            assertEquals("TRUE", converted.getString("SUCCESS"));
            assertNotNull(converted.getString("ACCOUNTID"));

            // The window starts a minute before the changes so that they fall inside it.
            Timestamp before = new Timestamp(System.currentTimeMillis() - 60000);
            Statement s = c.createStatement();
            s.executeUpdate("INSERT INTO ACCOUNT (NAME) VALUES ('Gone')");
            Object gone = query(c, "SELECT ID FROM ACCOUNT WHERE NAME = 'Gone'").get(0);
            s.executeUpdate("UPDATE ACCOUNT SET NUMBEROFEMPLOYEES = 1 WHERE NAME = 'Gone'");
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form that the TIMESTAMP literal
            // takes.
            assertTrue(query(c, "CALL GETUPDATEDROWS('ACCOUNT', TIMESTAMP '" + before + "', NULL)").contains(gone));
            s.executeUpdate("DELETE FROM ACCOUNT WHERE NAME = 'Gone'");
            assertTrue(query(c, "CALL GETDELETED('ACCOUNT', TIMESTAMP '" + before + "', NULL)").contains(gone));
            // An unknown table name must raise an error rather than return a count.
            assertThrows(SQLException.class, () -> s.executeQuery("CALL GETROWCOUNT('NOPE')"));
        }
    }

    @Test
    void runsTheReportsWithAndWithoutParameters() throws SQLException {
        try (Connection c = connect("")) {
            // A double-quoted name keeps its case and spaces, which is how the report is called. A
            // report with no parameters still takes empty parentheses.
            assertEquals(List.of("Acme", "Globex", "Initech"), query(c, "CALL \"Accounts by Size\"()").subList(0, 3));
            List<Object> all = query(c, "CALL \"Pipeline\"('2000-01-01')");
            List<Object> recent = query(c, "CALL \"Pipeline\"('2026-01-01')");
            // The earlier start date must return more rows than the later one, and the later one
            // must still return some.
            assertTrue(all.size() > recent.size() && !recent.isEmpty(), all + " " + recent);
        }
    }
}
