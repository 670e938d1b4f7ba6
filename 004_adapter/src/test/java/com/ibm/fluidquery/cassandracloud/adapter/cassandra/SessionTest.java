/*
 * Drives a CassandraSession against an in-process TestServer whose canned results map exact CQL
 * text to rows. It checks protocol negotiation, schema loading into tables plus child tables for
 * collection columns, WHERE-clause pushdown, paged SELECTs, DML text, concurrent date formatting
 * and error mapping. start fills server.results with rows for the three system schema queries.
 * open then adds the version row, builds a context and metadata, opens the session and calls
 * metadata.prepare with the opened session. Tests read server.queries, where the overridden
 * context execute also records commands, to see which CQL text was sent.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.cassandracloud.adapter.Modification;
import com.ibm.fluidquery.cassandracloud.adapter.SessionContext;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataKey;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.query.Filter;
import com.ibm.fluidquery.cassandracloud.adapter.query.Query;
import com.ibm.fluidquery.cassandracloud.sql.CassandraException;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.types.DateValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The session against a protocol peer: open, schema load, SELECT pushdown, DML text, errors. */
class SessionTest {

    /**
     * Package prefix of the marshal type class names found in the validator cells of schema rows;
     * col prepends it once, and nested type arguments spell it out again inside the parentheses.
     */
    static final String M = "org.apache.cassandra.db.marshal.";

    TestServer server;
    /**
     * One config per test instance; open also takes its error mapper for the connection
     * properties.
     */
    CassandraConfig config = new CassandraConfig(Logger.getLogger("cassandra.test"));

    /**
     * Text cells are UTF-8 bytes; null passes through so a row can hold a null cell.
     */
    static byte[] t(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Int cells are four bytes in ByteBuffer's default big-endian order, e.g. 1 becomes 00 00 00
     * 01.
     */
    static byte[] i(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    static byte[][] row(byte[]... values) {
        return values;
    }

    /**
     * Builds a system.schema_columns row in the column order of the query registered in start:
     * keyspace, table, column, prefixed validator and kind, then null index_name and
     * index_options, then component_index as an int cell or null.
     */
    static byte[][] col(String ks, String cf, String name, String validator, String type, Integer index) {
        return row(t(ks), t(cf), t(name), t(M + validator), t(type), null, null, index == null ? null : i(index));
    }

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
        // Three keyspaces; "empty" has no tables, so its schema must load with an empty table
        // list.
        server.results.put("SELECT keyspace_name FROM system.schema_keyspaces",
                List.of(row(t("ks")), row(t("ks2")), row(t("empty"))));
        server.results.put("SELECT keyspace_name, columnfamily_name, comment FROM system.schema_columnfamilies",
                List.of(row(t("ks"), t("users"), t("")), row(t("ks"), t("hidden"), t("unused")),
                        row(t("ks2"), t("users"), t(""))));
        // ks.users lists name before seq and id, yet the schema test expects id then seq first, so
        // the loader orders key columns by kind rather than by row order. The rows cover a
        // reversed clustering type, set, map and list collections, a frozen tuple, a frozen user
        // type, a static column and a compact value.
        server.results.put("SELECT keyspace_name, columnfamily_name, column_name, validator, type, index_name, "
                + "index_options, component_index FROM system.schema_columns", List.of(
                col("ks", "hidden", "x", "Int32Type", "partition_key", null),
                col("ks", "users", "name", "UTF8Type", "regular", 1),
                col("ks", "users", "seq", "ReversedType(" + M + "Int32Type)", "clustering_key", 0),
                col("ks", "users", "id", "Int32Type", "partition_key", null),
                col("ks", "users", "tags", "SetType(" + M + "UTF8Type)", "regular", 1),
                col("ks", "users", "scores", "MapType(" + M + "UTF8Type," + M + "Int32Type)", "regular", 1),
                col("ks", "users", "items", "ListType(" + M + "Int32Type)", "regular", 1),
                col("ks", "users", "pos", "FrozenType(" + M + "TupleType(" + M + "Int32Type," + M + "Int32Type))", "regular", 1),
                col("ks", "users", "addr", "FrozenType(" + M + "UserType(ks,61646472,63697479:" + M + "UTF8Type,7a6970:"
                        + M + "Int32Type))", "regular", 1),
                col("ks", "users", "st", "UTF8Type", "static", null),
                col("ks", "users", "blank", "EmptyType", "compact_value", null),
                col("ks2", "users", "id", "Int32Type", "partition_key", null)));
    }

    /**
     * Closes the server made in start so the next test begins with a new one.
     */
    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    /**
     * The release string fills the first cell of the version row. extra is appended after the
     * URL's own options, so ";KeyspaceName=" blanks the keyspace and ";password=wrong" makes open
     * throw.
     */
    CassandraSession open(String release, String extra) {
        server.results.put(AbstractStatement.VERSION_QUERY, List.<byte[][]>of(row(t(release), t("3.2.0"), t("3"))));
        String url = "jdbc:fluidquery:cassandra://127.0.0.1:" + server.port() + ";KeyspaceName=ks;user=user;password=pass" + extra;
        CassandraConnectionProperties props = new CassandraConnectionProperties(url, config.errorMapper());
        ConnectionInfo info = new ConnectionInfo(url, "ks", null, null, false);
        // The anonymous context records each command in server.queries instead of running it, and
        // uses a UTC calendar for date values.
        SessionContext context = new SessionContext(config, info, new CassandraCursor(info),
                Calendar.getInstance(TimeZone.getTimeZone("UTC"))) {
            @Override
            public void execute(String command) {
                server.queries.add(command);
            }
        };
        CassandraMetadata metadata = new CassandraMetadata(null, config, info);
        CassandraSession session = new CassandraSession(config, context, props, metadata);
        session.open(info);
        assertTrue(info.isConnected());
        metadata.prepare(session);
        return session;
    }

    /**
     * Always looks in keyspace ks.
     */
    static TableMetadata table(CassandraSession session, String name) {
        return session.getMetadata().getSchema("ks").getTable(name);
    }

    /**
     * Pairs a column, found by name through its index, with its table's key; Filters and
     * Modifications are built from these pairs.
     */
    static MetadataColumn column(TableMetadata table, String name) {
        return new MetadataColumn(new MetadataKey(table), table.getColumn(table.indexOfColumn(name)));
    }

    /**
     * Marks key columns with "*" when getKeyPosition is zero or more, e.g. "id*", so one list
     * comparison checks both order and key membership.
     */
    static List<String> names(TableMetadata table) {
        List<String> names = new ArrayList<>();
        for (ColumnMetadata c : table.getColumnMetadata()) {
            names.add(c.getName() + (c.getKeyPosition() >= 0 ? "*" : ""));
        }
        return names;
    }

    @Test
    void opensWithTheProtocolOfTheServerRelease() {
        String[][] cases = {{"2.0.17", "2"}, {"2.1.9", "3"}, {"2.2.8", "4"}};
        for (String[] c : cases) {
            server.versions.clear();
            CassandraSession session = open(c[0], "");
            assertEquals(c[0], session.getServerVersion());
            // The server first sees protocol 2 and last the negotiated one: 2.0.17 ends at 2,
            // 2.1.9 at 3 and 2.2.8 at 4.
            assertEquals(2, server.versions.get(0));
            assertEquals(Integer.valueOf(c[1]), server.versions.get(server.versions.size() - 1));
            assertEquals(Integer.parseInt(c[1]), session.connection.protocol);
            assertTrue(server.queries.contains("use \"ks\""));
            session.close();
        }
        server.queries.clear();
        // With an empty KeyspaceName after the earlier one, no use statement is sent.
        open("2.1.9", ";KeyspaceName=").close();
        assertTrue(server.queries.stream().noneMatch(q -> q.startsWith("use")));
    }

    @Test
    void schemaRowsLoadIntoTablesColumnsAndChildTables() {
        CassandraSession session = open("2.1.9", "");
        SchemaMetadata ks = session.getMetadata().getSchema("ks");
        List<String> tables = new ArrayList<>();
        for (TableMetadata t : ks.getTables()) {
            tables.add(t.getName());
        }
        // hidden is absent from the loaded tables. Each collection column of users becomes a child
        // table named users$ plus the column name.
        assertEquals(List.of("users", "users$tags", "users$scores", "users$items"), tables);
        // The tuple pos flattens to pos_1 and pos_2, the user type addr to one column per field,
        // and the static st stays. The collections and the compact value do not appear in the main
        // table.
        assertEquals(List.of("id*", "seq*", "name", "pos_1", "pos_2", "addr_city", "addr_zip", "st"), names(table(session, "users")));
        // Child tables carry the parent keys with a users_ prefix. A set adds its element as a
        // key. A map adds keycol as a key plus valuecol. A list adds the element and
        // current_list_index, both as keys.
        assertEquals(List.of("users_id*", "users_seq*", "tags*"), names(table(session, "users$tags")));
        assertEquals(List.of("users_id*", "users_seq*", "keycol*", "valuecol"), names(table(session, "users$scores")));
        assertEquals(List.of("users_id*", "users_seq*", "items*", "current_list_index*"), names(table(session, "users$items")));
        CassandraColumn city = (CassandraColumn) column(table(session, "users"), "addr_city").getNativeColumn();
        // A flattened field keeps the quoted parent.field path that CQL needs to address it.
        assertEquals("\"addr\".\"city\"", city.qualifiedName);
        assertEquals("users", table(session, "users$items").getRelation(0).getTarget().getName());
        assertEquals(1, session.getMetadata().getSchema("ks2").getTables().size());
        assertTrue(session.getMetadata().getSchema("empty").getTables().isEmpty());

        // Round trip through the XML form: the copy is never prepared against a session, so it is
        // given column types directly before readStream.
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        session.getMetadata().writeStream(xml);
        CassandraMetadata copy = new CassandraMetadata(null, config, new ConnectionInfo("u", "ks", null, null, false));
        copy.columnTypes = new DataTypes(3);
        assertTrue(copy.readStream("cache", new ByteArrayInputStream(xml.toByteArray()), "read"));
        TableMetadata items = copy.getSchema("ks").getTable("users$items");
        assertEquals(List.of("users_id*", "users_seq*", "items*", "current_list_index*"), names(items));
        // The list index column keeps its COMPLEX_LIST_ID marker and its relation to users after
        // the round trip.
        assertEquals(CassandraColumn.COMPLEX_LIST_ID, ((CassandraColumn) items.getColumn(3)).complexFieldType);
        assertEquals("users", items.getRelation(0).getTarget().getName());
    }

    @Test
    void whereClauseBuilderWritesEachFilterKind() {
        CassandraSession session = open("2.1.9", "");
        TableMetadata users = table(session, "users");
        MetadataColumn id = column(users, "id");
        MetadataColumn name = column(users, "name");
        WhereClauseBuilder where = new WhereClauseBuilder(session, false);
        // Conditions join with AND in filter order. Strings are quoted with inner quotes doubled,
        // so b'c becomes 'b''c'.
        assertEquals("\"id\" = 1 AND \"name\" IN ('a', 'b''c') AND \"id\" < 9 AND \"id\" <= 8 AND \"id\" > 0 AND \"id\" >= 1",
                where.build(Filter.combine(Filter.AND, Filter.compare(Filter.EQ, id, 1), Filter.in(name, "a", "b'c"),
                        Filter.compare(Filter.LT, id, 9), Filter.compare(Filter.LE, id, 8),
                        Filter.compare(Filter.GT, id, 0), Filter.compare(Filter.GE, id, 1))).toString());
        TableMetadata scores = table(session, "users$scores");
        Filter key = Filter.compare(Filter.EQ, column(scores, "keycol"), "k");
        Filter value = Filter.compare(Filter.EQ, column(scores, "valuecol"), 3);
        Filter both = Filter.combine(Filter.AND, Filter.compare(Filter.EQ, column(scores, "users_id"), 1), key, value);
        // On a child table, users_id maps back to the parent's "id". An equality on keycol becomes
        // CONTAINS KEY on the map column, and one on valuecol becomes CONTAINS.
        assertEquals("\"id\" = 1 AND \"scores\" CONTAINS KEY 'k' AND \"scores\" CONTAINS 3", where.build(both).toString());
        // A builder made with true writes only the parent key condition for the same filter.
        assertEquals("\"id\" = 1", new WhereClauseBuilder(session, true).build(both).toString());
        // NE, OR and a condition on one part of a flattened tuple are not supported. build throws
        // SqlException for an unsupported filter instead of skipping it.
        assertFalse(where.supports(Filter.compare(Filter.NE, id, 1)));
        assertFalse(where.supports(Filter.combine(Filter.OR, key, value)));
        assertFalse(where.supports(Filter.compare(Filter.EQ, column(users, "pos_1"), 1)));
        assertFalse(session.supportsFilter(null, Filter.compare(Filter.GT, column(scores, "keycol"), "k")));
        assertThrows(SqlException.class, () -> where.build(Filter.compare(Filter.NE, id, 1)));
    }

    @Test
    void selectPushesDownAndReadsPagedCollectionRows() {
        CassandraSession session = open("2.1.9", ";nativefetchsize=2");
        TableMetadata tags = table(session, "users$tags");
        Query query = new Query(new MetadataKey(tags), Filter.compare(Filter.EQ, column(tags, "users_id"), 1));
        query.columns.add(column(tags, "users_id"));
        query.columns.add(column(tags, "tags"));
        // Selecting from the child table reads the parent table's key and collection column, with
        // ALLOW FILTERING appended.
        String cql = "SELECT \"id\", \"tags\" FROM \"ks\".\"users\" WHERE \"id\" = 1 ALLOW FILTERING";
        assertEquals(cql, session.buildQuery(query));
        // Each collection cell expands into one row per element. Row 2 has an empty set and yields
        // no rows, so the result is 1:a, 1:b and 3:c.
        server.results.put(cql, List.of(row(i(1), CodecTest.collection(t("a"), t("b"))),
                row(i(2), CodecTest.collection()), row(i(3), CodecTest.collection(t("c")))));
        ResultReader reader = (ResultReader) session.query(query, 0, false);
        List<String> rows = new ArrayList<>();
        while (reader.next()) {
            rows.add(reader.values[0] + ":" + ((CassandraResponseHandler) reader.values[1]).getValue());
        }
        assertEquals(List.of("1:a", "1:b", "3:c"), rows);
        // With fetch size 2 and three rows, the first page holds rows 1 and 2 and the second holds
        // row 3, so the same CQL is sent twice.
        assertEquals(2, server.queries.stream().filter(cql::equals).count());
    }

    @Test
    void modificationsBecomeCqlStatements() {
        CassandraSession session = open("2.1.9", "");
        TableMetadata users = table(session, "users");
        MetadataColumn[] cols = {column(users, "addr_city"), column(users, "id"), column(users, "seq"), column(users, "pos_2")};
        session.executeModify(new Modification(Modification.INSERT, new MetadataKey(users), cols, new MetadataColumn[0],
                new Object[][] {{"Oslo", 1, 2, 7}}, null));
        // Key columns are written first whatever the given order. A single user-type field becomes
        // the literal {city: 'Oslo'}, and a lone pos_2 becomes a tuple with null in the first
        // place.
        assertEquals("INSERT INTO \"ks\".\"users\" (\"id\", \"seq\", \"addr\", \"pos\") VALUES (1, 2, {city: 'Oslo'}, ( null, 7)); ",
                last());

        TableMetadata items = table(session, "users$items");
        MetadataColumn[] itemCols = {column(items, "users_id"), column(items, "users_seq"), column(items, "items"),
            column(items, "current_list_index")};
        session.executeModify(new Modification(Modification.UPDATE, new MetadataKey(items), itemCols,
                new MetadataColumn[] {itemCols[0], itemCols[1]}, new Object[][] {{1, 2, 5, 0}},
                new Object[][] {{Integer.valueOf(1), Integer.valueOf(2), 4, 0}}));
        // An update on a list child table sets the element at its current_list_index, with the
        // parent keys in WHERE, and is wrapped in a batch.
        assertEquals("BEGIN BATCH UPDATE \"ks\".\"users\" SET \"items\"[0] = 5 WHERE \"id\" = 1 AND \"seq\" = 2; APPLY BATCH ", last());
        // A DELETE on the list child table that gives no current_list_index column is refused with
        // error code 11013.
        SqlException noPosition = assertThrows(SqlException.class, () -> session.executeModify(new Modification(
                Modification.DELETE, new MetadataKey(items), new MetadataColumn[] {itemCols[0], itemCols[2]},
                new MetadataColumn[] {itemCols[0]}, new Object[][] {{1, 5}}, null)));
        assertEquals(11013, noPosition.getErrorCode());

        // a map entry that keeps its key, with no value column, is left as it is
        TableMetadata scores = table(session, "users$scores");
        MetadataColumn[] scoreCols = {column(scores, "users_id"), column(scores, "users_seq"), column(scores, "keycol")};
        // Counts the statements already recorded so the check below looks only at what this update
        // sends.
        int sent = server.queries.size();
        session.executeModify(new Modification(Modification.UPDATE, new MetadataKey(scores), scoreCols,
                new MetadataColumn[] {scoreCols[0], scoreCols[1]}, new Object[][] {{1, 2, "k"}}, new Object[][] {{1, 2, "k"}}));
        assertFalse(server.queries.subList(sent, server.queries.size()).toString().contains("scores"));
    }

    @Test
    void twoThreadsWriteTheirOwnDates() throws Exception {
        CassandraSession session = open("2.1.9", "");
        List<String> wrong = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Thread 0 formats days 0 to 19999 and thread 1 days 100000 to 119999, so the ranges
            // never overlap.
            long first = t * 100000L;
            threads[t] = new Thread(() -> {
                for (long day = first; day < first + 20000; day++) {
                    StringBuilder cql = new StringBuilder();
                    // DateValue takes seconds, so day 1 is 86400 and must be written as
                    // '1970-01-02'. Any mismatch is collected in the synchronized list.
                    session.appendValue(cql, DataTypes.DATE_TYPE_ID, new DateValue(day * 86400L));
                    if (!cql.toString().equals("'" + LocalDate.ofEpochDay(day) + "'")) {
                        wrong.add(cql.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(List.of(), wrong);
    }

    /**
     * The most recent recorded statement; this throws if nothing was recorded.
     */
    String last() {
        return server.queries.get(server.queries.size() - 1);
    }

    @Test
    void serverErrorsBecomeSqlErrors() {
        CassandraSession session = open("2.1.9", "");
        // The exception message carries the server's numeric code and text, and its error code is
        // 11014.
        CassandraException error = assertThrows(CassandraException.class, () -> session.executeText("SELECT * FROM nowhere"));
        assertEquals("Cassandra code 8704 - unconfigured table", error.getMessage());
        assertEquals(11014, error.getErrorCode());
        // A wrong password during open surfaces as SQLState 08004.
        SqlException login = assertThrows(SqlException.class, () -> open("2.1.9", ";password=wrong"));
        assertEquals("08004", login.getSQLState());
        assertNull(session.getSchema());
    }
}
