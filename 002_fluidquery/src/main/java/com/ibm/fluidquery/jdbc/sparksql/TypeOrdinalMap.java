/*
 * Assigns each TypeIndex constant a fixed number from 1 to 21 that ColumnType's switch uses to
 * pick a column's type. The table is filled once when the class is first used, and each entry is
 * written in its own try block that ignores NoSuchFieldError, so a constant the enum lacks at run
 * time leaves only its own slot at 0 while the rest are still set.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;

class TypeOrdinalMap
{
	/**
	 * Sized by the enum's constant count at run time and indexed by ordinal; slots left unwritten
	 * hold 0, which ColumnType's switch sends to its varchar default.
	 */
	static final int[] ordinalMap = new int[ProtocolConstants.TypeIndex.values().length];

	static
	{

		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.BOOLEAN_TYPE_INDEX.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}

		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.TINYINT_TYPE_INDEX.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.SMALLINT_TYPE_INDEX.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.INT_TYPE_INDEX.ordinal()] = 4;
		}
		catch (NoSuchFieldError e)
		{

		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.BIGINT_TYPE_INDEX.ordinal()] = 5;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.FLOAT_TYPE_INDEX.ordinal()] = 6;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.DOUBLE_TYPE_INDEX.ordinal()] = 7;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.STRING_TYPE_INDEX.ordinal()] = 8;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.TIMESTAMP_TYPE_INDEX.ordinal()] = 9;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.BINARY_TYPE_INDEX.ordinal()] = 10;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.DECIMAL_TYPE_INDEX.ordinal()] = 11;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.NULL_TYPE_INDEX.ordinal()] = 12;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.DATE_TYPE_INDEX.ordinal()] = 13;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.CHAR_TYPE_INDEX.ordinal()] = 14;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			// No ColumnType case handles 15, so void columns take the varchar default there.
			ordinalMap[ProtocolConstants.TypeIndex.VOID_TYPE_INDEX.ordinal()] = 15;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			// 16 to 20 are listed together in ColumnType's switch and all fall into its varchar
			// default.
			ordinalMap[ProtocolConstants.TypeIndex.ARRAY_TYPE_INDEX.ordinal()] = 16;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.MAP_TYPE_INDEX.ordinal()] = 17;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.STRUCT_TYPE_INDEX.ordinal()] = 18;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.UNION_TYPE_INDEX.ordinal()] = 19;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			ordinalMap[ProtocolConstants.TypeIndex.USER_DEFINED_TYPE_INDEX.ordinal()] = 20;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			// 21 has no case of its own either and also reaches the varchar default.
			ordinalMap[ProtocolConstants.TypeIndex.VARCHAR_TYPE_INDEX.ordinal()] = 21;
		}
		catch (NoSuchFieldError e)
		{
		}
	}
}
