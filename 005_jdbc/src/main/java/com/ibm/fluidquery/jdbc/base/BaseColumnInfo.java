package com.ibm.fluidquery.jdbc.base;

/** The description of one result column that ResultSetMetaData reports. */
public class BaseColumnInfo {

    public String columnName;

    public String columnLabel;

    public String typeName;

    public int sqlType;

    public int nullable = java.sql.ResultSetMetaData.columnNullableUnknown;

    public boolean caseSensitive;

    public int displaySize;

    public int precision;

    public int scale;

    public boolean signed;

    public BaseColumnInfo() {
    }

    public BaseColumnInfo(String name, int sqlType, String typeName) {
        this.columnName = name;
        this.columnLabel = name;
        this.sqlType = sqlType;
        this.typeName = typeName;
    }
}
