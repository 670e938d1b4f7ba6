// Stand-in for the result sets of a HiveServer2: rows held for one operation, described in Hive types
// (TTableSchema) and fetched as a TRowSet, by columns with a nulls bitmap from protocol V6 on, by rows below.
package stubs.hive;

import static org.apache.hive.service.rpc.thrift.TTypeId.*;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.hive.service.rpc.thrift.*;

final class ResultTable
{
    /** A result column: its name, Hive type, and length (char, varchar) or precision and scale (decimal). */
    record Column(String name, TTypeId type, int precision, int scale)
    {
        Column(String name, TTypeId type)
        {
            this(name, type, 0, 0);
        }
    }

    final List<Column> columns;
    final List<Object[]> rows = new ArrayList<>();
    private int next;

    ResultTable(List<Column> columns)
    {
        this.columns = columns;
    }

    /** Reads all rows of an H2 result; a type Hive has no primitive for goes out as its text, as Hive sends complex types. */
    static ResultTable of(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        List<Column> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            TTypeId type = typeOf(md.getColumnType(i), md.getPrecision(i));
            columns.add(new Column(md.getColumnLabel(i), null == type ? STRING_TYPE : type, md.getPrecision(i),
                    md.getScale(i)));
        }
        ResultTable table = new ResultTable(columns);
        while (rs.next())
        {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++)
                row[i] = value(rs, i + 1, columns.get(i).type());
            table.rows.add(row);
        }
        return table;
    }

    /** The Hive type of a JDBC type, or null where Hive has no primitive type for it. */
    static TTypeId typeOf(int sqlType, long precision)
    {
        return switch (sqlType)
        {
            case Types.BOOLEAN, Types.BIT -> BOOLEAN_TYPE;
            case Types.TINYINT -> TINYINT_TYPE;
            case Types.SMALLINT -> SMALLINT_TYPE;
            case Types.INTEGER -> INT_TYPE;
            case Types.BIGINT -> BIGINT_TYPE;
            case Types.REAL -> FLOAT_TYPE;
            case Types.FLOAT, Types.DOUBLE -> DOUBLE_TYPE;
            // Decimals keep the precision and scale that H2 reports, which may exceed the 38
            // digits a Hive decimal allows.
            case Types.DECIMAL, Types.NUMERIC -> DECIMAL_TYPE;
            // Hive's char holds at most 255 characters and its varchar 65535; longer ones are strings
            case Types.CHAR, Types.NCHAR -> precision <= 255 ? CHAR_TYPE : STRING_TYPE;
            case Types.VARCHAR, Types.NVARCHAR -> precision <= 65535 ? VARCHAR_TYPE : STRING_TYPE;
            case Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> STRING_TYPE;
            case Types.DATE -> DATE_TYPE;
            case Types.TIMESTAMP -> TIMESTAMP_TYPE;
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> BINARY_TYPE;
            case Types.NULL -> NULL_TYPE;
            default -> null;
        };
    }

    /** The type as Hive writes it in DDL and describe: "int", "varchar(20)", "decimal(10,2)". */
    static String typeName(Column c)
    {
        String name = c.type().name().substring(0, c.type().name().length() - 5).toLowerCase();
        return switch (c.type())
        {
            case DECIMAL_TYPE -> name + "(" + c.precision() + "," + c.scale() + ")";
            case VARCHAR_TYPE, CHAR_TYPE -> name + "(" + c.precision() + ")";
            default -> name;
        };
    }

    private static Object value(ResultSet rs, int i, TTypeId type) throws SQLException
    {
        Object value = switch (type)
        {
            case BOOLEAN_TYPE -> rs.getBoolean(i);
            case TINYINT_TYPE -> rs.getByte(i);
            case SMALLINT_TYPE -> rs.getShort(i);
            case INT_TYPE -> rs.getInt(i);
            case BIGINT_TYPE -> rs.getLong(i);
            // a float travels as a double; its decimal text keeps 0.1f from turning into 0.10000000149
            case FLOAT_TYPE -> Double.valueOf(Float.toString(rs.getFloat(i)));
            case DOUBLE_TYPE -> rs.getDouble(i);
            case BINARY_TYPE -> rs.getBytes(i);
            case DECIMAL_TYPE -> {
                BigDecimal d = rs.getBigDecimal(i);
                yield null == d ? null : d.toPlainString();
            }
            default -> rs.getString(i);
        };
        return rs.wasNull() ? null : value;
    }

    boolean hasResultSet()
    {
        return !columns.isEmpty();
    }

    boolean hasMoreRows()
    {
        return next < rows.size();
    }

    void rewind()
    {
        next = 0;
    }

    TTableSchema schema()
    {
        TTableSchema schema = new TTableSchema(new ArrayList<>());
        for (int i = 0; i < columns.size(); i++)
        {
            Column c = columns.get(i);
            TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(c.type());
            Map<String, TTypeQualifierValue> qualifiers = new HashMap<>();
            if (VARCHAR_TYPE == c.type() || CHAR_TYPE == c.type())
                qualifiers.put("characterMaximumLength", TTypeQualifierValue.i32Value(c.precision()));
            if (DECIMAL_TYPE == c.type())
            {
                qualifiers.put("precision", TTypeQualifierValue.i32Value(c.precision()));
                qualifiers.put("scale", TTypeQualifierValue.i32Value(c.scale()));
            }
            if (!qualifiers.isEmpty())
                entry.setTypeQualifiers(new TTypeQualifiers(qualifiers));
            schema.addToColumns(new TColumnDesc(c.name(), new TTypeDesc(List.of(TTypeEntry.primitiveEntry(entry))), i + 1));
        }
        return schema;
    }

    /** The next rows, at most maxRows of them. */
    TRowSet fetch(long maxRows, boolean byColumns)
    {
        int from = next;
        next = (int) Math.min(rows.size(), from + Math.max(0, Math.min(maxRows, Integer.MAX_VALUE)));
        List<Object[]> batch = rows.subList(from, next);
        TRowSet set = new TRowSet(from, new ArrayList<>());
        if (byColumns)
        {
            set.setColumns(new ArrayList<>());
            for (int c = 0; c < columns.size(); c++)
                set.addToColumns(column(columns.get(c).type(), batch, c));
        }
        else
            for (Object[] row : batch)
            {
                List<TColumnValue> values = new ArrayList<>();
                for (int c = 0; c < columns.size(); c++)
                    values.add(cell(columns.get(c).type(), row[c]));
                set.addToRows(new TRow(values));
            }
        return set;
    }

    /** One column of a batch; a null holds the type's empty value and sets its bit (lowest bit first) in the bitmap. */
    private static TColumn column(TTypeId type, List<Object[]> batch, int c)
    {
        byte[] bits = new byte[1 + batch.size() / 8];
        List<Object> values = new ArrayList<>();
        for (int r = 0; r < batch.size(); r++)
        {
            if (null == batch.get(r)[c])
                bits[r >> 3] |= (byte) (1 << (r & 7));
            values.add(batch.get(r)[c]);
        }
        ByteBuffer nulls = ByteBuffer.wrap(bits);
        return switch (type)
        {
            case BOOLEAN_TYPE -> TColumn.boolVal(new TBoolColumn(list(values, false, v -> (Boolean) v), nulls));
            case TINYINT_TYPE -> TColumn.byteVal(new TByteColumn(list(values, (byte) 0, v -> ((Number) v).byteValue()), nulls));
            case SMALLINT_TYPE -> TColumn.i16Val(new TI16Column(list(values, (short) 0, v -> ((Number) v).shortValue()), nulls));
            case INT_TYPE -> TColumn.i32Val(new TI32Column(list(values, 0, v -> ((Number) v).intValue()), nulls));
            case BIGINT_TYPE -> TColumn.i64Val(new TI64Column(list(values, 0L, v -> ((Number) v).longValue()), nulls));
            case FLOAT_TYPE, DOUBLE_TYPE -> TColumn.doubleVal(new TDoubleColumn(list(values, 0.0, v -> ((Number) v).doubleValue()), nulls));
            case BINARY_TYPE -> TColumn.binaryVal(new TBinaryColumn(list(values, ByteBuffer.allocate(0), v -> ByteBuffer.wrap((byte[]) v)), nulls));
            default -> TColumn.stringVal(new TStringColumn(list(values, "", ResultTable::text), nulls));
        };
    }

    private static <T> List<T> list(List<Object> values, T empty, Function<Object, T> convert)
    {
        List<T> list = new ArrayList<>(values.size());
        for (Object v : values)
            list.add(null == v ? empty : convert.apply(v));
        return list;
    }

    /** One value of a row; a null is the type's value struct with no value set. */
    private static TColumnValue cell(TTypeId type, Object v)
    {
        switch (type)
        {
            case BOOLEAN_TYPE:
                TBoolValue b = new TBoolValue();
                if (null != v)
                    b.setValue((Boolean) v);
                return TColumnValue.boolVal(b);
            case TINYINT_TYPE:
                TByteValue t = new TByteValue();
                if (null != v)
                    t.setValue(((Number) v).byteValue());
                return TColumnValue.byteVal(t);
            case SMALLINT_TYPE:
                TI16Value s = new TI16Value();
                if (null != v)
                    s.setValue(((Number) v).shortValue());
                return TColumnValue.i16Val(s);
            case INT_TYPE:
                TI32Value i = new TI32Value();
                if (null != v)
                    i.setValue(((Number) v).intValue());
                return TColumnValue.i32Val(i);
            case BIGINT_TYPE:
                TI64Value l = new TI64Value();
                if (null != v)
                    l.setValue(((Number) v).longValue());
                return TColumnValue.i64Val(l);
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                TDoubleValue d = new TDoubleValue();
                if (null != v)
                    d.setValue(((Number) v).doubleValue());
                return TColumnValue.doubleVal(d);
            default:
                TStringValue text = new TStringValue();
                if (null != v)
                    text.setValue(text(v));
                return TColumnValue.stringVal(text);
        }
    }

    private static String text(Object v)
    {
        return v instanceof byte[] bytes ? new String(bytes, StandardCharsets.ISO_8859_1) : v.toString();
    }
}
