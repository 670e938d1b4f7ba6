/*
 * Builds the metadata for one result column from a type descriptor. The first pcisize bytes of
 * typeDescriptor are compared with each WireConstants type in turn, and the first match sets
 * typeName, sqlType, precision, display size and signedness. The same branch picks the
 * ResultFetcher for this column's values, from the impalaServer1 or impalaServer2 package
 * according to the connection's serverVersion. A type that has no reader for that version, or an
 * unknown descriptor, raises the connection's error 7002 with catalog as its argument.
 */
package com.ibm.fluidquery.jdbc.impala;

import com.ibm.fluidquery.jdbc.impalabase.BaseColumnInfo;
import com.ibm.fluidquery.jdbc.impalabase.BaseImplConnection;
import com.ibm.fluidquery.jdbc.impalabase.BaseRequest;

import java.sql.SQLException;

public class ColumnType extends BaseColumnInfo {
    private static String footprint = "$Revision$";
    /**
     * Reader chosen by the constructor; each reader is given this column when built.
     */
    public ResultFetcher valueReader;

    /**
     * Only the first candidateLength bytes count, so the descriptor need only begin with the
     * constant.
     */
    private final boolean matchPrefix(byte[] targetPrefix, byte[] candidate, int candidateLength) {
        for (int i = 0; i < candidateLength; i++) {
            if (targetPrefix[i] != candidate[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * schema becomes both name and label. index is the declared length for varchar and char and
     * the precision for decimal, and start is the decimal scale. catalog appears only in the error
     * for an unsupported type.
     */
    public ColumnType(int catalog, String schema, byte[] typeDescriptor, int pcisize, ImpalaRequest driver, int index,
            int start) throws SQLException {
        ImpalaImplConnection conn = (ImpalaImplConnection) ((BaseRequest) driver).connection;
        columnName = schema;
        columnLabel = schema;
        // Every column is reported with nullability 1, whatever its type.
        nullability = 1;
        if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_STRING, pcisize)) {
            typeName = "string";
            caseSensitive = true;
            // String length and JDBC type come from connection settings rather than the
            // descriptor.
            precision = displaySize = conn.getStringColumnLength();
            sqlType = conn.stringColumnType;
            signed = false;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.StringColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.StringColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_INT, pcisize)) {
            typeName = "int";
            sqlType = 4;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.IntColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.IntColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_BIGINT, pcisize)) {
            typeName = "bigint";
            sqlType = -5;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.BigIntColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.BigIntColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_SMALLINT, pcisize)) {
            typeName = "smallint";
            sqlType = 5;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.SmallIntColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.SmallIntColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_BOOLEAN, pcisize)) {
            typeName = "boolean";
            sqlType = 16;
            signed = false;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.BooleanColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.BooleanColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_TINYINT, pcisize)) {
            typeName = "tinyint";
            sqlType = -6;
            // On server version 1 a tinyint is read with the smallint reader; on version 2 it has
            // its own.
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.SmallIntColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.TinyIntColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_DOUBLE, pcisize)) {
            typeName = "double";
            sqlType = 8;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.DoubleColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.DoubleColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_FLOAT, pcisize)) {
            typeName = "float";
            sqlType = 7;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.FloatColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.FloatColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_TIMESTAMP, pcisize)) {
            typeName = "timestamp";
            sqlType = 93;
            signed = false;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.TimestampColumnValue(driver, this);
            } else {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.TimestampColumnValue(driver, this);
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_BINARY, pcisize)) {
            typeName = "binary";
            // Both precision and display size are the largest int; only server version 1 has a
            // reader for this type.
            displaySize = precision = 2147483647;
            sqlType = -3;
            signed = false;
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.BinaryColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_VARCHAR, pcisize)) {
            typeName = "varchar";
            sqlType = 12;
            caseSensitive = true;
            // The declared length from index sets both precision and display size.
            displaySize = precision = index;
            signed = false;
            if (2 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.StringColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_CHAR, pcisize)) {
            typeName = "char";
            sqlType = 1;
            caseSensitive = true;
            displaySize = precision = index;
            signed = false;
            if (2 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.StringColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_DECIMAL, pcisize)) {
            typeName = "decimal";
            sqlType = 3;
            // -1 means no value was given and 38 is used. Display size adds one position to the
            // precision and one more when scale is positive: index 10 and start 2 give precision
            // 10, scale 2 and displaySize 12, while -1 and -1 give 38, 38 and 40.
            precision = -1 == index ? 38 : index;
            displaySize = precision + 1;
            scale = -1 == start ? 38 : start;
            if (scale > 0) {
                displaySize++;
            }
            if (2 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.DecimalColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_DATE, pcisize)) {
            typeName = "date";
            sqlType = 91;
            signed = false;
            if (2 == conn.serverVersion) {
                // Date and null columns are read with the string reader, and only on server
                // version 2.
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.StringColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_NULL, pcisize)) {
            typeName = "null";
            sqlType = 0;
            signed = false;
            if (2 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer2.StringColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else if (matchPrefix(typeDescriptor, com.ibm.fluidquery.jdbc.impala.network.WireConstants.TYPE_VOID, pcisize)) {
            typeName = "void";
            sqlType = 0;
            signed = false;
            // Void is the one type here read through a server-1 string reader and refused on
            // version 2.
            if (1 == conn.serverVersion) {
                valueReader = new com.ibm.fluidquery.jdbc.impala.impalaServer1.StringColumnValue(driver, this);
            } else {
                throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
            }
        } else {

            // A descriptor matching none of the constants is refused.
            throw ((BaseImplConnection) conn).exceptions.createException(7002, new String[]{"" + catalog});
        }

        // Reached only after a branch set sqlType and a reader; every failing branch has already
        // thrown.
        initializeType(sqlType);
    }

}
