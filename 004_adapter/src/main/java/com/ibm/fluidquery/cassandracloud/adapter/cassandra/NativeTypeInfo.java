/*
 * Holds the fixed properties of one native column type: its bare and reported names, JDBC type ID
 * and type code, size and nullability figures, and a TypeKind. CassandraColumn copies these into
 * its column metadata and reports getTypeId as the column's SQL type.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.sql.types.SqlTypeRegistry;
import com.ibm.fluidquery.cassandracloud.sql.types.TypeKind;

import java.sql.DatabaseMetaData;
import java.sql.Types;

public class NativeTypeInfo {
    protected static final int DEFAULT_RADIX = 10;

    protected static final SqlTypeRegistry SQL_TYPES = SqlTypeRegistry.getInstance();

    int radix = DEFAULT_RADIX;

    public String name; // bare native name
    public String typeName; // type name reported for the native type
    protected int typeId;
    private Integer precision;
    private int typeCode;
    private Integer scale;
    private Integer nullability;
    private Boolean caseSensitive;
    private Integer length;
    private Integer displaySize;
    private int maxLength;
	private TypeKind typeKind;
	int flags; // type flags; no type of DataTypes sets any

    /**
     * Length of a UUID in its standard hyphenated text form.
     */
    static final int UUID_LENGTH = 36;
    
    /**
     * precision, scale and nullability are boxed from ints, so they are never null after
     * construction; caseSensitive, length and displaySize may be null.
     */
    public NativeTypeInfo(String name, String typeName, int typeId,
	    int precision, int typeCode, int scale, int nullability,
	    Boolean caseSensitive, Integer length, Integer displaySize, int maxLength, TypeKind kind) {
	this.name = name;
	this.typeName = typeName;
	this.typeId = typeId;
	this.precision = precision;
	this.typeCode = typeCode;
	this.scale = scale;
	this.nullability = nullability;
	this.caseSensitive = caseSensitive;
	this.length = length;
	this.displaySize = displaySize;
	this.maxLength = maxLength;
	this.typeKind = kind;
    }

    public String getTypeName() {
	return typeName;
    }

    @Override
    public String toString() {
	return typeName;
    }

    public int getTypeId() {
	return typeId;
    }

    /**
     * Only VARCHAR and LONGVARCHAR count; CHAR does not.
     */
    public boolean isCharacterType() {
	return (typeCode == Types.VARCHAR || typeCode == Types.LONGVARCHAR);
    }

    public Integer getPrecision() {
	return precision;
    }

    public Integer getScale() {
	return scale;
    }

    public Integer getNullability() {
	return nullability;
    }

    public Boolean isNullable() {
	// True only when nullability equals DatabaseMetaData.typeNullable, so an unknown nullability
	// counts as false.
	return nullability.intValue() == DatabaseMetaData.typeNullable;
    }

    public Boolean isCaseSensitive() {
	return caseSensitive;
    }

    public Integer getLength() {
	return length;
    }

    public Integer getDisplaySize() {
	return displaySize;
    }

    public int getTypeCode() {
	return typeCode;
    }

    public int getMaxLength() {
	return maxLength;
    }
    
    public int getDecimalDigits() {
        // Always 0; CassandraColumn uses it as its starting indexFlags.
        return 0;
    }

	public TypeKind getTypeKind() {
		return typeKind;
	}

	public String getNativeName() {
		return name;
	}

	public Integer getPrecisionRadix() {
		// 10 unless radix was changed within the package.
		return radix;
	}

	/** The position of the type in DataTypes.ALL_TYPES, counted from 1: its type ID. */
	public Integer getOrdinalPosition() {
		return typeId;
	}

	/** How a column of this type reports its size; see TypeKind.getKind. */
	public int getKind() {
		return typeKind.getKind();
	}

}
