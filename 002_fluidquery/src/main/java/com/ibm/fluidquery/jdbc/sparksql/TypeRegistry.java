/*
 * Maps each server type name to a ColumnInfo with JDBC type, size, decimal digits and radix, all
 * filled once in the constructor. find reduces a declared name such as "DECIMAL(10,2)" to its
 * lowercase base name before the lookup.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;

/**
 * What is known of each server type, by its name (case and any "(n)" or "&lt;...&gt;" ignored). The
 * complex types are read as text.
 */
public class TypeRegistry
{
	/**
	 * Keys are lowercase base names; find lowercases its input to match them.
	 */
	private final HashMap<String, ColumnInfo> types = new HashMap<String, ColumnInfo>();

	public TypeRegistry( int stringType )
	{
		// The arguments are size, digits and radix; null marks what does not apply to the type.
		put( "boolean", Types.BOOLEAN, 1, null, null );
		put( "tinyint", Types.TINYINT, 3, 0, 10 );
		put( "smallint", Types.SMALLINT, 5, 0, 10 );
		put( "int", Types.INTEGER, 10, 0, 10 );
		put( "bigint", Types.BIGINT, 19, 0, 10 );
		put( "float", Types.REAL, 7, null, 10 );
		put( "double", Types.DOUBLE, 15, null, 10 );
		put( "decimal", Types.DECIMAL, 38, 18, 10 );
		// "string" takes the JDBC type the connection chose, VARCHAR by default.
		put( "string", stringType, Integer.MAX_VALUE, null, null );
		put( "varchar", Types.VARCHAR, 65535, null, null );
		put( "char", Types.CHAR, 255, null, null );
		put( "date", Types.DATE, 10, null, null );
		// 29 characters, with 9 fractional digits.
		put( "timestamp", Types.TIMESTAMP, 29, 9, null );
		put( "binary", Types.LONGVARBINARY, Integer.MAX_VALUE, null, null );
		// Complex types have no JDBC type of their own and are described as the string type.
		put( "array", stringType, Integer.MAX_VALUE, null, null );
		put( "map", stringType, Integer.MAX_VALUE, null, null );
		put( "struct", stringType, Integer.MAX_VALUE, null, null );
	}

	private void put( String name, int type, Integer size, Integer digits, Integer radix )
	{
		types.put( name, new ColumnInfo( type, size, digits, radix ) );
	}

	/** Null for a type that is not known. */
	public ColumnInfo find( String typeName )
	{
		if (null == typeName)
			return null;
		// Locale.ROOT keeps the lowercasing independent of the default locale.
		String name = typeName.trim().toLowerCase( Locale.ROOT );
		// Splits at the first "(" or "<": "DECIMAL(10,2)" gives "decimal" and "array<int>" gives
		// "array".
		String[] base = name.split( "[(<]", 2 );
		// The trim lets "varchar (10)" find "varchar".
		return types.get( base[ 0 ].trim() );
	}
}
