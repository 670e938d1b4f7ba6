/*
 * Part of the Cassandra 2.x stand-in (see CassandraServer): an error as the server reports it in
 * an ERROR frame, with its native-protocol code (0x2000 syntax, 0x2200 invalid, 0x2400 already
 * exists, ...) and message.
 */
package stubs.cassandra;

final class CqlError extends RuntimeException {

    static final int SERVER = 0x0000;
    static final int PROTOCOL = 0x000A;
    static final int BAD_CREDENTIALS = 0x0100;
    static final int SYNTAX = 0x2000;
    static final int UNAUTHORIZED = 0x2100;
    static final int INVALID = 0x2200;
    static final int ALREADY_EXISTS = 0x2400;

    final int code;
    /** Keyspace and table of an "already exists" error */
    final String keyspace;
    final String table;

    CqlError(int code, String message) {
        this(code, message, null, null);
    }

    CqlError(int code, String message, String keyspace, String table) {
        super(message);
        this.code = code;
        this.keyspace = keyspace;
        this.table = table;
    }

    static CqlError invalid(String message) {
        return new CqlError(INVALID, message);
    }

    /** Throws the error when the condition holds. */
    static void raise(boolean when, int code, String message) {
        if (when) {
            throw new CqlError(code, message);
        }
    }
}
