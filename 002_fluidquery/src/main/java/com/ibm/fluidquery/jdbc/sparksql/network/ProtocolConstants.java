/*
 * Byte constants for the server protocol, stored as byte arrays that can be compared with or
 * copied into raw packet bytes with no character encoding step. There are three groups: column
 * type names, call messages each paired with its bare call name, and table-type words and
 * literals. typeNames lines up one for one with the TypeIndex enum. Further enums list protocol
 * versions, server protocol kinds and operation states. Every member is static, so all users of
 * the class share the same arrays.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

public class ProtocolConstants {

	private static String revision = "$Revision: #2 $";

	/**
	 * Lowercase ASCII spellings of the column type names. typeNames below gathers them in
	 * TypeIndex order, which differs from the order they are declared in here.
	 */
	public static final byte[] bigintName = { (byte)'b', (byte)'i', (byte)'g', (byte)'i', (byte)'n', (byte)'t' };

	public static final byte[] binaryName = { (byte)'b', (byte)'i', (byte)'n', (byte)'a', (byte)'r', (byte)'y' };

	public static final byte[] booleanName = { (byte)'b', (byte)'o', (byte)'o', (byte)'l', (byte)'e', (byte)'a', (byte)'n' };

	public static final byte[] doubleName = { (byte)'d', (byte)'o', (byte)'u', (byte)'b', (byte)'l', (byte)'e' };

	public static final byte[] floatName = { (byte)'f', (byte)'l', (byte)'o', (byte)'a', (byte)'t' };

	public static final byte[] intName = { (byte)'i', (byte)'n', (byte)'t' };

	public static final byte[] smallintName = { (byte)'s', (byte)'m', (byte)'a', (byte)'l', (byte)'l', (byte)'i', (byte)'n', (byte)'t' };

	public static final byte[] stringName = { (byte)'s', (byte)'t', (byte)'r', (byte)'i', (byte)'n', (byte)'g' };

	public static final byte[] timestampName = { (byte)'t', (byte)'i', (byte)'m', (byte)'e', (byte)'s', (byte)'t', (byte)'a', (byte)'m', (byte)'p' };

	public static final byte[] tinyintName = { (byte)'t', (byte)'i', (byte)'n', (byte)'y', (byte)'i', (byte)'n', (byte)'t' };

	public static final byte[] varcharName = { (byte)'v', (byte)'a', (byte)'r', (byte)'c', (byte)'h', (byte)'a', (byte)'r' };

	public static final byte[] arrayName = { (byte)'a', (byte)'r', (byte)'r', (byte)'a', (byte)'y' };

	public static final byte[] mapName = { (byte)'m', (byte)'a', (byte)'p' };

	public static final byte[] unionName = { (byte)'u', (byte)'n', (byte)'i', (byte)'o', (byte)'n' };

	public static final byte[] structName = { (byte)'s', (byte)'t', (byte)'r', (byte)'u', (byte)'c', (byte)'t' };

	/**
	 * userdefined is one word with no underscore, unlike USER_DEFINED_TYPE_INDEX, so any byte
	 * match must use exactly this spelling.
	 */
	public static final byte[] userDefinedName = { (byte)'u', (byte)'s', (byte)'e', (byte)'r', (byte)'d', (byte)'e', (byte)'f', (byte)'i', (byte)'n', (byte)'e', (byte)'d' };

	public static final byte[] decimalName = { (byte)'d', (byte)'e', (byte)'c', (byte)'i', (byte)'m', (byte)'a', (byte)'l' };

	/**
	 * Holds the same four bytes as nullLiteral further down, but the two are separate array
	 * objects.
	 */
	public static final byte[] nullName = { (byte)'n', (byte)'u', (byte)'l', (byte)'l' };

	public static final byte[] dateName = { (byte)'d', (byte)'a', (byte)'t', (byte)'e' };

	public static final byte[] charName = { (byte)'c', (byte)'h', (byte)'a', (byte)'r' };

	public static final byte[] voidName = { (byte)'v', (byte)'o', (byte)'i', (byte)'d' };

	/**
	 * Each ...Message array starts with the same four lead bytes, then three zero bytes, then a
	 * byte equal to the length of the call name that ends the array. Here 0x07 matches the seven
	 * bytes of execute, so renaming a call means changing that byte as well.
	 */
	public static final byte[] executeMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x07, (byte)'e', (byte)'x', (byte)'e', (byte)'c', (byte)'u', (byte)'t', (byte)'e' };

	/**
	 * The bare call name, identical to the last seven bytes of executeMessage.
	 */
	public static final byte[] executeName = { (byte)'e', (byte)'x', (byte)'e', (byte)'c', (byte)'u', (byte)'t', (byte)'e' };

	/**
	 * 0x09 matches the nine characters of getSchema.
	 */
	public static final byte[] getSchemaMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x09, (byte)'g', (byte)'e', (byte)'t', (byte)'S', (byte)'c', (byte)'h', (byte)'e', (byte)'m', (byte)'a' };

	public static final byte[] getSchemaName = { (byte)'g', (byte)'e', (byte)'t', (byte)'S', (byte)'c', (byte)'h', (byte)'e', (byte)'m', (byte)'a' };

	/**
	 * 0x06 matches fetchN, six characters.
	 */
	public static final byte[] fetchNMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x06, (byte)'f', (byte)'e', (byte)'t', (byte)'c', (byte)'h', (byte)'N' };

	public static final byte[] fetchNName = { (byte)'f', (byte)'e', (byte)'t', (byte)'c', (byte)'h', (byte)'N' };

	/**
	 * 0x05 counts the five characters of clean.
	 */
	public static final byte[] cleanMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x05, (byte)'c', (byte)'l', (byte)'e', (byte)'a', (byte)'n' };

	public static final byte[] cleanName = { (byte)'c', (byte)'l', (byte)'e', (byte)'a', (byte)'n' };

	/**
	 * Shaped unlike the other messages: it lacks their four lead bytes, and 0x05 sits both just
	 * before and just after the five letters of PLAIN.
	 */
	public static final byte[] plainMessage = { (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte)'\005', (byte)'P', (byte)'L', (byte)'A', (byte)'I', (byte)'N', (byte)'\005' };

	/**
	 * 0x0b is 11, the length of OpenSession. This capitalized set of calls differs in case, byte
	 * for byte, from the lowercase execute, getSchema, fetchN and clean above.
	 */
	public  static final byte[] openSessionMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0b, (byte)'O', (byte)'p', (byte)'e', (byte)'n', (byte)'S', (byte)'e', (byte)'s', (byte)'s', (byte)'i', (byte)'o', (byte)'n' };

	public  static final byte[] openSessionName = { (byte)'O', (byte)'p', (byte)'e', (byte)'n', (byte)'S', (byte)'e', (byte)'s', (byte)'s', (byte)'i', (byte)'o', (byte)'n' };

	/**
	 * 0x0c is 12, the length of CloseSession.
	 */
	public  static final byte[] closeSessionMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0c, (byte)'C', (byte)'l', (byte)'o', (byte)'s', (byte)'e', (byte)'S', (byte)'e', (byte)'s', (byte)'s', (byte)'i', (byte)'o', (byte)'n' };
	public  static final byte[] closeSessionName = { (byte)'C', (byte)'l', (byte)'o', (byte)'s', (byte)'e', (byte)'S', (byte)'e', (byte)'s', (byte)'s', (byte)'i', (byte)'o', (byte)'n' };

	/**
	 * 0x10 is 16 for ExecuteStatement.
	 */
	public  static final byte[] executeStatementMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x10, (byte)'E', (byte)'x', (byte)'e', (byte)'c', (byte)'u', (byte)'t', (byte)'e', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	public  static final byte[] executeStatementName = { (byte)'E', (byte)'x', (byte)'e', (byte)'c', (byte)'u', (byte)'t', (byte)'e', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	/**
	 * 0x0e is 14 for ReadyStatement.
	 */
	public  static final byte[] readyStatementMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0e, (byte)'R', (byte)'e', (byte)'a', (byte)'d', (byte)'y', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	public  static final byte[] readyStatementName = { (byte)'R', (byte)'e', (byte)'a', (byte)'d', (byte)'y', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	/**
	 * 0x15 is 21: Execute 7, Ready 5 and Statement 9.
	 */
	public  static final byte[] executeReadyStatementMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x15, (byte)'E', (byte)'x', (byte)'e', (byte)'c', (byte)'u', (byte)'t', (byte)'e', (byte)'R', (byte)'e', (byte)'a', (byte)'d', (byte)'y', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	public  static final byte[] executeReadyStatementName = { (byte)'E', (byte)'x', (byte)'e', (byte)'c', (byte)'u', (byte)'t', (byte)'e', (byte)'R', (byte)'e', (byte)'a', (byte)'d', (byte)'y', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	/**
	 * 0x0f is 15 for CancelStatement.
	 */
	public  static final byte[] cancelStatementMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0f, (byte)'C', (byte)'a', (byte)'n', (byte)'c', (byte)'e', (byte)'l', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	public  static final byte[] cancelStatementName = { (byte)'C', (byte)'a', (byte)'n', (byte)'c', (byte)'e', (byte)'l', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'e', (byte)'m', (byte)'e', (byte)'n', (byte)'t' };

	/**
	 * 0x0e again, because CloseOperation also has 14 characters, the same as ReadyStatement.
	 */
	public  static final byte[] closeOperationMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0e, (byte)'C', (byte)'l', (byte)'o', (byte)'s', (byte)'e', (byte)'O', (byte)'p', (byte)'e', (byte)'r', (byte)'a', (byte)'t', (byte)'i', (byte)'o', (byte)'n' };

	public  static final byte[] closeOperationName = { (byte)'C', (byte)'l', (byte)'o', (byte)'s', (byte)'e', (byte)'O', (byte)'p', (byte)'e', (byte)'r', (byte)'a', (byte)'t', (byte)'i', (byte)'o', (byte)'n' };

	/**
	 * 0x14 is 20: Get 3, Result 6, Set 3 and Metadata 8.
	 */
	public  static final byte[] getResultSetMetadataMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x14, (byte)'G', (byte)'e', (byte)'t', (byte)'R', (byte)'e', (byte)'s', (byte)'u', (byte)'l', (byte)'t', (byte)'S', (byte)'e', (byte)'t', (byte)'M', (byte)'e', (byte)'t', (byte)'a', (byte)'d', (byte)'a', (byte)'t', (byte)'a' };

	public  static final byte[] getResultSetMetadataName = { (byte)'G', (byte)'e', (byte)'t', (byte)'R', (byte)'e', (byte)'s', (byte)'u', (byte)'l', (byte)'t', (byte)'S', (byte)'e', (byte)'t', (byte)'M', (byte)'e', (byte)'t', (byte)'a', (byte)'d', (byte)'a', (byte)'t', (byte)'a' };

	/**
	 * 0x0c, 12 for FetchResults.
	 */
	public  static final byte[] fetchResultsMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0c, (byte)'F', (byte)'e', (byte)'t', (byte)'c', (byte)'h', (byte)'R', (byte)'e', (byte)'s', (byte)'u', (byte)'l', (byte)'t', (byte)'s' };

	public  static final byte[] fetchResultsName = { (byte)'F', (byte)'e', (byte)'t', (byte)'c', (byte)'h', (byte)'R', (byte)'e', (byte)'s', (byte)'u', (byte)'l', (byte)'t', (byte)'s' };

	/**
	 * 0x07 for GetInfo, the same length as execute, yet the two headers differ only in the name
	 * bytes that follow.
	 */
	public  static final byte[] getInfoMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x07, (byte)'G', (byte)'e', (byte)'t', (byte)'I', (byte)'n', (byte)'f', (byte)'o' };

	public  static final byte[] getInfoName = { (byte)'G', (byte)'e', (byte)'t', (byte)'I', (byte)'n', (byte)'f', (byte)'o' };

	/**
	 * 0x09 for GetTables.
	 */
	public  static final byte[] getTablesMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x09, (byte)'G', (byte)'e', (byte)'t', (byte)'T', (byte)'a', (byte)'b', (byte)'l', (byte)'e', (byte)'s' };

	public  static final byte[] getTablesName = { (byte)'G', (byte)'e', (byte)'t', (byte)'T', (byte)'a', (byte)'b', (byte)'l', (byte)'e', (byte)'s' };

	/**
	 * Uppercase table-type words. The space-separated forms (SYSTEM TABLE, GLOBAL TEMPORARY, LOCAL
	 * TEMPORARY) are not interchangeable byte for byte with the underscore-joined ones further
	 * down, such as MANAGED_TABLE.
	 */
	public  static final byte[] tableWord = { (byte)'T', (byte)'A', (byte)'B', (byte)'L', (byte)'E' };

	public  static final byte[] viewWord = { (byte)'V', (byte)'I', (byte)'E', (byte)'W' };

	public  static final byte[] systemTableWord = { (byte)'S', (byte)'Y', (byte)'S', (byte)'T', (byte)'E', (byte)'M', (byte)' ', (byte)'T', (byte)'A', (byte)'B', (byte)'L', (byte)'E' };

	public  static final byte[] globalTemporaryWord = { (byte)'G', (byte)'L', (byte)'O', (byte)'B', (byte)'A', (byte)'L', (byte)' ', (byte)'T', (byte)'E', (byte)'M', (byte)'P', (byte)'O', (byte)'R', (byte)'A', (byte)'R', (byte)'Y' };

	public  static final byte[] localTemporaryWord = { (byte)'L', (byte)'O', (byte)'C', (byte)'A', (byte)'L', (byte)' ', (byte)'T', (byte)'E', (byte)'M', (byte)'P', (byte)'O', (byte)'R', (byte)'A', (byte)'R', (byte)'Y' };

	public  static final byte[] aliasWord = { (byte)'A', (byte)'L', (byte)'I', (byte)'A', (byte)'S' };

	public  static final byte[] synonymWord = { (byte)'S', (byte)'Y', (byte)'N', (byte)'O', (byte)'N', (byte)'Y', (byte)'M' };

	/**
	 * Underscore-joined forms, 13 bytes for MANAGED_TABLE and 14 for EXTERNAL_TABLE.
	 */
	public  static final byte[] managedTableWord = { (byte)'M', (byte)'A', (byte)'N', (byte)'A', (byte)'G', (byte)'E', (byte)'D', (byte)'_', (byte)'T', (byte)'A', (byte)'B', (byte)'L', (byte)'E' };

	public  static final byte[] externalTableWord = { (byte)'E', (byte)'X', (byte)'T', (byte)'E', (byte)'R', (byte)'N', (byte)'A', (byte)'L', (byte)'_', (byte)'T', (byte)'A', (byte)'B', (byte)'L', (byte)'E' };

	public  static final byte[] virtualViewWord = { (byte)'V', (byte)'I', (byte)'R', (byte)'T', (byte)'U', (byte)'A', (byte)'L', (byte)'_', (byte)'V', (byte)'I', (byte)'E', (byte)'W' };

	public  static final byte[] indexTableWord = { (byte)'I', (byte)'N', (byte)'D', (byte)'E', (byte)'X', (byte)'_', (byte)'T', (byte)'A', (byte)'B', (byte)'L', (byte)'E' };

	/**
	 * 0x0a is 10 for GetColumns.
	 */
	public  static final byte[] getColumnsMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x0a, (byte)'G', (byte)'e', (byte)'t', (byte)'C', (byte)'o', (byte)'l', (byte)'u', (byte)'m', (byte)'n', (byte)'s' };

	public  static final byte[] getColumnsName = { (byte)'G', (byte)'e', (byte)'t', (byte)'C', (byte)'o', (byte)'l', (byte)'u', (byte)'m', (byte)'n', (byte)'s' };

	/**
	 * A camel-case field name, unlike the lowercase type names above, 22 bytes long: character 9,
	 * Maximum 7 and Length 6.
	 */
	public  static final byte[] characterMaximumLengthName = { (byte)'c', (byte)'h', (byte)'a', (byte)'r', (byte)'a', (byte)'c', (byte)'t', (byte)'e', (byte)'r', (byte)'M', (byte)'a', (byte)'x', (byte)'i', (byte)'m', (byte)'u', (byte)'m', (byte)'L', (byte)'e', (byte)'n', (byte)'g', (byte)'t', (byte)'h' };

	public  static final byte[] precisionName = { (byte)'p', (byte)'r', (byte)'e', (byte)'c', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n' };

	public  static final byte[] scaleName = { (byte)'s', (byte)'c', (byte)'a', (byte)'l', (byte)'e' };

	/**
	 * Positions match TypeIndex one for one across all 21 entries. For example, INT_TYPE_INDEX has
	 * ordinal 3 and typeNames[3] is intName. Inserting a type in one list but not the other shifts
	 * every later pair.
	 */
	public  static final byte[][] typeNames = { booleanName, tinyintName, smallintName, intName, bigintName, floatName, doubleName, stringName, timestampName, binaryName, arrayName, 
										  mapName, structName, unionName, userDefinedName, decimalName, nullName, dateName, varcharName, charName, 
										  voidName };

	/**
	 * 0x12 is 18 for GetOperationStatus.
	 */
	public  static final byte[] getOperationStatusMessage = { (byte) 0x80, (byte) 0x01, (byte)'\0', (byte) 0x01, (byte)'\0', (byte)'\0', (byte)'\0', (byte) 0x12, (byte)'G', (byte)'e', (byte)'t', (byte)'O', (byte)'p', (byte)'e', (byte)'r', (byte)'a', (byte)'t', (byte)'i', (byte)'o', (byte)'n', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'u', (byte)'s' };

	public  static final byte[] getOperationStatusName = { (byte)'G', (byte)'e', (byte)'t', (byte)'O', (byte)'p', (byte)'e', (byte)'r', (byte)'a', (byte)'t', (byte)'i', (byte)'o', (byte)'n', (byte)'S', (byte)'t', (byte)'a', (byte)'t', (byte)'u', (byte)'s' };

	/**
	 * Uppercase and underscore-joined, 22 bytes, and, unlike the call names, it has no ...Message
	 * array with a header.
	 */
	public  static final byte[] defaultOrderByLimitName = { (byte)'D', (byte)'E', (byte)'F', (byte)'A', (byte)'U', (byte)'L', (byte)'T', (byte)'_', (byte)'O', (byte)'R', (byte)'D', (byte)'E', (byte)'R', (byte)'_', (byte)'B', (byte)'Y', (byte)'_', (byte)'L', (byte)'I', (byte)'M', (byte)'I', (byte)'T' };

	/**
	 * The same bytes as nullName. upperNullLiteral below is the uppercase spelling in its own
	 * array.
	 */
	public  static final byte[] nullLiteral = { (byte)'n', (byte)'u', (byte)'l', (byte)'l' };

	public  static final byte[] upperNullLiteral = { (byte)'N', (byte)'U', (byte)'L', (byte)'L' };

	/**
	 * true and false are defined in lowercase only; no uppercase forms exist here.
	 */
	public  static final byte[] trueLiteral = { (byte)'t', (byte)'r', (byte)'u', (byte)'e' };

	public  static final byte[] falseLiteral = { (byte)'f', (byte)'a', (byte)'l', (byte)'s', (byte)'e' };

	/**
	 * Ordinals 0 to 20, one per typeNames entry in the same order, ending with VOID_TYPE_INDEX at
	 * 20.
	 */
	public  static enum TypeIndex { BOOLEAN_TYPE_INDEX, TINYINT_TYPE_INDEX, SMALLINT_TYPE_INDEX, INT_TYPE_INDEX, BIGINT_TYPE_INDEX, FLOAT_TYPE_INDEX, DOUBLE_TYPE_INDEX, STRING_TYPE_INDEX, TIMESTAMP_TYPE_INDEX, BINARY_TYPE_INDEX, ARRAY_TYPE_INDEX, 
										  MAP_TYPE_INDEX, STRUCT_TYPE_INDEX, UNION_TYPE_INDEX, USER_DEFINED_TYPE_INDEX, DECIMAL_TYPE_INDEX, NULL_TYPE_INDEX, DATE_TYPE_INDEX, VARCHAR_TYPE_INDEX, CHAR_TYPE_INDEX, 
										  VOID_TYPE_INDEX };

	/**
	 * Eight versions, V1 at ordinal 0 through V8 at ordinal 7, so a version's ordinal is one less
	 * than its number.
	 */
	public  static enum ProtocolVersion { QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V1, QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V2, QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V3, QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V4, QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V5, 
										  QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V6, QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V7, QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V8 };

	/**
	 * SPARKSQL_PROTO_UNKNOWN takes ordinal 0, ahead of the three named kinds.
	 */
	public  static enum ServerProtocol { SPARKSQL_PROTO_UNKNOWN, SPARKSQL_SERVER1_NOT_SUPPORTED, SPARKSQL_SERVER2, SPARKSQL_SERVER2C };

	/**
	 * Seven states, with UKNOWN_STATE, spelled as it stands, last at ordinal 6.
	 */
	public  static enum OperationState { INITIALIZED_STATE, RUNNING_STATE, FINISHED_STATE, CANCELED_STATE, CLOSED_STATE, ERROR_STATE, UKNOWN_STATE };
}
