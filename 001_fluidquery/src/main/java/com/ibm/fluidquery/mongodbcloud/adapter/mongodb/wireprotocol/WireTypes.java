/*
 * Maps BSON type codes to native names and to 21 dense statistics slots. Both tables are filled
 * once in the static initializer. typeCodes and typeIndexes are inverses for every code that has
 * its own slot.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

/**
 * BSON element type codes, their native type names, and the slots that per-type statistics use:
 * slot 0 is minKey (-1), slots 1 to 19 are the codes 1 to 19, slot 20 is maxKey (127).
 */
public final class WireTypes {

	/** Wire type code of each statistics slot. */
	public static final byte[] typeCodes = new byte[21];
	/** Statistics slot of each wire type code, indexed by code & 255. */
	public static final int[] typeIndexes = new int[256];

	private static final String[] NAMES = new String[256];

	static {
		for (int slot = 1; slot < 20; slot++) {
			typeCodes[slot] = (byte) slot;
		}
		typeCodes[0] = (byte) -1;
		typeCodes[20] = (byte) 127;
		// Every code without its own slot, including undefined ones, reads slot 0, the same slot
		// as minKey.
		java.util.Arrays.fill(typeIndexes, 0);
		for (int slot = 0; slot < typeCodes.length; slot++) {
			// Masking with 255 turns minKey's -1 into index 255; maxKey 127 gets slot 20.
			typeIndexes[typeCodes[slot] & 255] = slot;
		}
		String[] names = {null, "DOUBLE", "STRING", "OBJECT", "ARRAY", "BINDATA", "UNDEFINED", "OBJECTID", "BOOLEAN",
				"DATE", "NULL", "REGEX", "DBPOINTER", "JAVASCRIPT", "SYMBOL", "JAVASCRIPTWITHSCOPE", "INTEGER",
				"TIMESTAMP", "BIGINT", "DECIMAL128"};
		System.arraycopy(names, 0, NAMES, 0, names.length);
		// minKey's byte -1 is stored at index 255, to match the & 255 in getTypeName.
		NAMES[255] = "MINKEY";
		NAMES[127] = "MAXKEY";
	}

	private WireTypes() {
	}

	/** Native type name of a wire type code, "UNKNOWN" for a code BSON does not define. */
	public static String getTypeName(byte code) {
		String name = NAMES[code & 255];
		return null == name ? "UNKNOWN" : name;
	}

	/** Wire type code of a native type name, 0 when the name is unknown. */
	public static byte codeOf(String nativeName) {
		// Returns the first code with that name, so "MINKEY" gives (byte) 255, which is -1. Code 0
		// has no name, so a return of 0 means not found.
		for (int code = 0; code < NAMES.length; code++) {
			if (null != NAMES[code] && NAMES[code].equals(nativeName)) {
				return (byte) code;
			}
		}
		return 0;
	}

	/** True for embedded documents and arrays. */
	public static boolean isNested(byte code) {
		return 3 == code || 4 == code;
	}

	/** True for values held in place, that is every type but documents and arrays. */
	public static boolean isFixedType(byte code) {
		return !isNested(code);
	}
}
