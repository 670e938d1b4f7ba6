/*
 * Checks that the adapter logs in to a MongoStandIn server started with user u, password p and a
 * named mechanism, then maps and reads the seeded customers. Each test starts its own server in
 * try-with-resources, so the server is closed when the test ends. Connecting reuses the open,
 * query and rows helpers of MongoDBAdapterTest, with the credentials carried in the connection
 * string.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.persist.SessionSettings;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStandIn;

/** The adapter's login against the MongoDB stand-in: SCRAM-SHA-1, MONGODB-CR, and a refused password. */
class MongoLoginTest {

    /**
     * The fields are not static, so each test gets its own directory for the login schema files.
     */
    @TempDir
    Path dir;

    MetaDatabase database;

    MongoDBSession open(MongoStandIn server, String password) {
        SessionSettings settings = new SessionSettings();
        settings.put("clouduser", "u");
        settings.put("cloudadapter", "MongoDB");
        settings.put("cloudschema", "shop");
        // A null password leaves the password key out entirely, which gives the missing-password
        // error in the refusal test.
        settings.put("cloudconnectionstring", "servername=127.0.0.1;portnumber=" + server.getPort()
                + ";databasename=shop;userid=u" + (null == password ? "" : ";password=" + password));
        // Kept in a field so the caller can look up tables after open returns.
        database = new MetaDatabase("MongoDB", dir.resolve("login").toString());
        return MongoDBAdapterTest.open(database, settings);
    }

    /** Logs in, finds the seeded collections as tables and reads the customers. */
    void logsInAndReads(String mechanism, String version) {
        try (MongoStandIn server = MongoStandIn.start("u", "p", mechanism)) {
            MongoDBSession session = open(server, "p");
            // The tests pair the scram mechanism with server version 3.6.0 and cr with 3.0.0.
            assertEquals(version, session.getServerState().getServerVersion());
            assertTrue(session.getAuthEnabled());
            ColumnRef customers = database.getModel().findTable("SHOP", "CUSTOMERS");
            assertEquals(List.of(List.of(1, "a"), List.of(2, "b"), List.of(3, "c")),
                    MongoDBAdapterTest.rows(session, MongoDBAdapterTest.query(customers, "_ID", "NAME")));
        }
    }

    @Test
    void logsInWithScramSha1() {
        logsInAndReads("scram", "3.6.0");
    }

    @Test
    void logsInWithMongodbCr() {
        logsInAndReads("cr", "3.0.0");
    }

    @Test
    void refusesAWrongOrMissingPassword() {
        try (MongoStandIn server = MongoStandIn.start("u", "p", "scram")) {
            SqlException wrong = assertThrows(SqlException.class, () -> open(server, "x"));
            // A wrong password comes back as SQLState 08000, with the server's auth failed text in
            // the message.
            assertEquals("08000", wrong.getSqlState(), wrong.getMessage());
            assertTrue(wrong.getMessage().contains("auth failed"), wrong.getMessage());
            SqlException none = assertThrows(SqlException.class, () -> open(server, null));
            assertTrue(none.getMessage().contains("Authentication is required"), none.getMessage());
        }
    }
}
