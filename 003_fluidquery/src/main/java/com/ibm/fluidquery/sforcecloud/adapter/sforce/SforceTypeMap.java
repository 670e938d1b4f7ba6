/*
 * Keeps parallel arrays indexed by column type, so one index gives a type's SQL name, JDBC code,
 * metadata field type, nullability, sizes, precision, length source and remark. The static block
 * builds the name lookup, the nullability flags and the remarks from TYPE_NAMES. The apex types
 * form a separate index space, used only by indexOfApexType. The index lookups check no bounds,
 * except toFieldType. handlerFor caches one FieldHandler for each JDBC code it serves.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.sforce.soap._2006._04.metadata.FieldType;

import java.sql.Types;
import java.util.HashMap;

/**
 * The adapter's column types (indices 0 to 26) with their SQL names, JDBC codes, sizes and
 * metadata field types, and the Salesforce (apex) field types that describe answers.
 */
final class SforceTypeMap
{
    /** The SQL type names, by column type index; DDL accepts the same names. */
    private static final String[] TYPE_NAMES = {
        "ADDRESS", "ENCRYPTEDTEXT", "AUTONUMBER", "BASE64", "CHECKBOX", "COMBOBOX", "CURRENCY",
        "DATE", "DATETIME", "EMAIL", "DATACATEGORYGROUPREFERENCE", "HTML", "ID", "INT",
        "LONGTEXTAREA", "MULTIPICKLIST", "NUMBER", "PERCENT", "PHONE", "PICKLIST", "REFERENCE",
        "TEXT", "TEXTAREA", "TIME", "URL", "LOCATION", "ANYTYPE"
    };

    /** The JDBC type code of each column type. */
    private static final int[] JDBC_TYPES = {
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.LONGVARBINARY, Types.BOOLEAN, Types.VARCHAR,
        Types.DOUBLE, Types.DATE, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.LONGVARCHAR,
        Types.VARCHAR, Types.INTEGER, Types.LONGVARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE,
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIME,
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR
    };

    /** The metadata field type that creates a column of each type; null where DDL cannot. */
    private static final FieldType[] FIELD_TYPES = {
        null, FieldType.ENCRYPTED_TEXT, FieldType.AUTO_NUMBER, null, FieldType.CHECKBOX, null,
        FieldType.CURRENCY, FieldType.DATE, FieldType.DATE_TIME, FieldType.EMAIL, null, FieldType.HTML,
        null, FieldType.NUMBER, FieldType.LONG_TEXT_AREA, FieldType.MULTISELECT_PICKLIST, FieldType.NUMBER,
        FieldType.PERCENT, FieldType.PHONE, FieldType.PICKLIST, null, FieldType.TEXT, FieldType.TEXT_AREA,
        FieldType.TIME, FieldType.URL, null, null
    };

    /** The column type index of each SQL type name. */
    static final HashMap<String, Integer> TYPE_CODES = new HashMap<String, Integer>();

    /**
     * Indexed like TYPE_NAMES and filled by the static block.
     */
    static final Boolean[] NULLABLE = new Boolean[TYPE_NAMES.length];

    /** The default (display) length of each type. */
    static final int[] TYPE_SIZES = {
        255, 175, 30, Integer.MAX_VALUE, 1, 255, 18, 10, 23, 80, 255, 32768, 18, 10, 32768, 4099, 18, 18,
        40, 255, 18, 255, 255, 12, 255, 255, 255
    };

    /** The largest length of each type. */
    static final int[] MAX_SIZES = {
        255, 175, 30, Integer.MAX_VALUE, 1, 255, 18, 10, 23, 80, 255, 131072, 18, 10, 131072, 4099, 18,
        18, 40, 255, 18, 255, 255, 12, 255, 255, 255
    };

    /** The numeric precision of each type; 0 for types that are not numbers. */
    static final int[] TYPE_SCALES = {
        0, 0, 0, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 9, 0, 0, 18, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /** Where a column's length comes from: 1 its precision, 2 its length, 3 TYPE_SIZES. */
    static final int[] TYPE_KINDS = {
        3, 2, 2, 3, 3, 2, 1, 3, 3, 2, 2, 2, 3, 1, 2, 2, 1, 1, 2, 2, 3, 2, 2, 3, 2, 3, 2
    };

    /**
     * Filled by the static block; e.g. index 21 gives "Salesforce text field".
     */
    static final String[] TYPE_REMARKS = new String[TYPE_NAMES.length];

    /** The Salesforce field types, in the order of their apex type index. */
    private static final String[] APEX_TYPES = {
        "string", "picklist", "multipicklist", "combobox", "reference", "base64", "boolean",
        "currency", "textarea", "int", "double", "percent", "phone", "id", "date", "time",
        "datetime", "url", "email", "encryptedstring", "datacategorygroupreference", "location",
        "address", "anyType"
    };

    /**
     * Slots are filled lazily by handlerFor, which is synchronized so that each slot is created
     * only once.
     */
    private static final FieldHandler[] HANDLERS = new FieldHandler[TYPE_NAMES.length];

    /**
     * Every per-type array must keep the length and order of TYPE_NAMES, since they are all read
     * at the same index; adding a type means inserting its entry at the same position in each
     * array.
     */
    static
    {
        for (int i = 0; i < TYPE_NAMES.length; i++)
        {
            // The names are distinct, so each name maps back to its own index.
            TYPE_CODES.put(TYPE_NAMES[i], i);
            // Auto-numbers, checkboxes and ids always hold a value.
            NULLABLE[i] = (i == 2 || i == 4 || i == 12) ? Boolean.FALSE : Boolean.TRUE;
            TYPE_REMARKS[i] = "Salesforce " + TYPE_NAMES[i].toLowerCase() + " field";
        }
    }

    private SforceTypeMap()
    {
    }

    /** The SQL name of a column type, e.g. 21 gives TEXT. */
    static String getTypeName(int type)
    {
        return TYPE_NAMES[type];
    }

    /** The column type index of a SQL type name, or -1. */
    static int toSqlTypeCode(String typeName)
    {
        Integer code = typeName == null ? null : TYPE_CODES.get(typeName);
        // Exact, case-sensitive match: "TEXT" gives 21, while "text" or null gives -1.
        return code == null ? -1 : code.intValue();
    }

    /** The JDBC type code of a column type. */
    static int jdbcTypeCode(int type)
    {
        return JDBC_TYPES[type];
    }

    /** The JDBC type that a DEFAULT literal of a column type is read as. */
    static int toLiteralType(int type)
    {
        // Reads the same table as jdbcTypeCode, e.g. DATE (7) gives Types.DATE.
        return JDBC_TYPES[type];
    }

    /** The metadata field type of a column type; null for types DDL does not create. */
    static FieldType toFieldType(int type)
    {
        // The only lookup that checks its bounds, so the -1 from toSqlTypeCode gives null rather
        // than an exception.
        return type < 0 || type >= FIELD_TYPES.length ? null : FIELD_TYPES[type];
    }

    /** The index of a describe field type name, or -1 when it is unknown. */
    static int indexOfApexType(String apexType)
    {
        // Case-sensitive linear scan, e.g. "string" gives 0 and "address" gives 22.
        for (int i = 0; i < APEX_TYPES.length; i++)
            if (APEX_TYPES[i].equals(apexType))
                return i;
        return -1;
    }

    /** The value handler of a JDBC type; one instance per type. */
    static synchronized FieldHandler handlerFor(int jdbcType)
    {
        // Several types share a JDBC code, and the first index holding that code keeps the shared
        // handler: e.g. Types.VARCHAR always uses slot 0 and Types.DOUBLE slot 6.
        for (int i = 0; i < JDBC_TYPES.length; i++)
            if (JDBC_TYPES[i] == jdbcType)
            {
                if (HANDLERS[i] == null)
                    HANDLERS[i] = new FieldHandler(jdbcType);
                return HANDLERS[i];
            }
        // Other JDBC types are handled as text.
        return handlerFor(Types.VARCHAR);
    }
}
