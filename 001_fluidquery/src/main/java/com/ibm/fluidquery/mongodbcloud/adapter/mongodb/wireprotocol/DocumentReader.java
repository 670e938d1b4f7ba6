/*
 * Indexes and looks up the elements of BSON documents held in a byte buffer, without copying
 * values. Each element is described by three buffer offsets: its type byte, the start of its value
 * and the value's byte length. setDocument or setRange builds the index for one range, and advance
 * and findField read from that index. findKey and resolveField walk dotted paths by parsing the
 * bytes again. Slices recorded with indexSlice stay until load switches to another buffer.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the elements of a BSON document held in a reply buffer. The reader works on a range: the
 * whole document after setDocument, or the value of an embedded document or array after setRange.
 * The elements of the range are indexed in fields, each as {type offset, value offset, value
 * length}; advance walks them in order and findField looks them up by name. Dotted paths descend
 * through embedded documents and arrays, whose element names are their indexes.
 */
public class DocumentReader {
	/**
	 * Shared empty index. It is never filled, because index replaces fields instead of writing
	 * into it.
	 */
	private static final int[][] NO_FIELDS = new int[0][];

	private byte[] buffer;
	/** Elements of the current range. */
	public int[][] fields = NO_FIELDS;
	private int next;
	/** Element offsets recorded under a path key by indexSlice. */
	private final HashMap<ByteSlice, int[]> slices = new HashMap<ByteSlice, int[]>();

	public byte[] getBuffer() {
		return buffer;
	}

	/** Uses the document of the given length at start in bytes. */
	public void setDocument(byte[] bytes, int start, int length) {
		load(bytes);
		// The first 4 bytes are the document length and the last byte is its closing NUL, so a
		// 16-byte document at 0 is indexed from 4 up to 15.
		index(start + 4, start + length - 1);
	}

	/** Switches to another buffer, dropping the index and the recorded slices. */
	public void load(byte[] bytes) {
		buffer = bytes;
		fields = NO_FIELDS;
		next = 0;
		slices.clear();
	}

	/** Narrows the range to the value of an embedded document or array; null gives no elements. */
	public void setRange(byte[] bytes, int[] field) {
		buffer = bytes;
		// A null or non-nested element gives an empty range rather than an error.
		if (null == field || !WireTypes.isNested(bytes[field[0]])) {
			fields = NO_FIELDS;
			next = 0;
			return;
		}
		// Same bounds as setDocument, applied to the nested value: skip its length int and stop
		// before its closing NUL. Recorded slices are kept.
		index(field[1] + 4, field[1] + field[2] - 1);
	}

	/** Positions the reader on the children of the element at offsets of bytes. */
	public void indexDocument(byte[] bytes, int[] offsets) {
		// Slices are only valid for the buffer they were recorded against, so a different buffer
		// goes through load, which clears them.
		if (bytes != buffer) {
			load(bytes);
		}
		setRange(bytes, offsets);
	}

	/** Records the element offsets under a path key, for resolveField calls without offsets. */
	public void indexSlice(ByteSlice key, int[] offsets) {
		// The offsets are cloned so that later reuse of the caller's array does not change the
		// recorded slice.
		slices.put(new ByteSlice(key.getBytes(), key.getOffset(), key.getLength()), offsets.clone());
	}

	private void index(int start, int end) {
		ArrayList<int[]> found = new ArrayList<int[]>();
		int cursor = start;
		// Each pass parses one element and moves the cursor past its value, so the range must end
		// exactly on an element boundary.
		while (cursor < end) {
			int[] field = new int[3];
			cursor = element(cursor, field);
			found.add(field);
		}
		fields = found.toArray(NO_FIELDS);
		next = 0;
	}

	/** Fills field for the element at cursor and returns the offset of the next element. */
	private int element(int cursor, int[] field) {
		field[0] = cursor;
		byte type = buffer[cursor++];
		// Scans the NUL-terminated name; field[1] then points just past the NUL, at the value.
		while (0 != buffer[cursor]) {
			cursor++;
		}
		field[1] = ++cursor;
		return cursor + skipValue(type, buffer, field, cursor);
	}

	public boolean hasMore() {
		return next < fields.length;
	}

	/** Copies the next element of the range into field; false when none is left. */
	public boolean advance(int[] field) {
		if (next >= fields.length) {
			return false;
		}
		System.arraycopy(fields[next++], 0, field, 0, 3);
		return true;
	}

	/** Element of the range with that name, or null. */
	public int[] findField(byte[] name) {
		for (int[] field : fields) {
			// A linear scan: when names repeat, the first occurrence wins.
			if (nameEquals(field, name, 0, name.length)) {
				return field;
			}
		}
		return null;
	}

	/** Element at a dotted path below the range, or null. The column is not needed to find it. */
	public int[] findKey(ByteSlice path, MongoColumn column) {
		if (0 == fields.length) {
			return null;
		}
		// The range runs from the first element's type byte to the end of the last element's
		// value.
		int start = fields[0][0];
		int[] last = fields[fields.length - 1];
		return resolve(start, last[1] + last[2], path.getBytes(), path.getOffset(), path.getLength());
	}

	/**
	 * Element at a dotted path below the embedded document or array at offsets, or below the
	 * element recorded under key when offsets is null.
	 */
	public int[] resolveField(int[] offsets, ByteSlice key, String pathKey, String path) {
		int[] base = null != offsets ? offsets : slices.get(key);
		if (null == base || !WireTypes.isNested(buffer[base[0]])) {
			return null;
		}
		byte[] name = path.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// Skips the nested value's length int and stops before its closing NUL.
		return resolve(base[1] + 4, base[1] + base[2] - 1, name, 0, name.length);
	}

	private int[] resolve(int start, int end, byte[] path, int offset, int length) {
		int dot = offset;
		int stop = offset + length;
		// dot marks the end of the first path segment, or equals stop when there is no dot.
		while (dot < stop && '.' != path[dot]) {
			dot++;
		}
		int cursor = start;
		int[] field = new int[3];
		while (cursor < end) {
			cursor = element(cursor, field);
			// Elements are parsed again here rather than taken from fields, so lookups work at any
			// depth. Example: "a.0.b" matches "a", recurses into its value with "0.b", matches
			// array element "0", then matches "b".
			if (nameEquals(field, path, offset, dot - offset)) {
				if (dot >= stop) {
					return field;
				}
				// A segment that would have to descend into a non-nested value ends the search.
				if (!WireTypes.isNested(buffer[field[0]])) {
					return null;
				}
				return resolve(field[1] + 4, field[1] + field[2] - 1, path, dot + 1, stop - dot - 1);
			}
		}
		return null;
	}

	private boolean nameEquals(int[] field, byte[] name, int offset, int length) {
		// The name's length is the distance from the type byte to the value, minus the type byte
		// and the NUL. A type byte at 10 and a value at 14 mean a 2-byte name.
		if (field[1] - field[0] - 2 != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (buffer[field[0] + 1 + i] != name[offset + i]) {
				return false;
			}
		}
		return true;
	}

	public static int readInt32(byte[] b, int pos) {
		// Little-endian. The top byte is not masked, so its sign carries into the result. The
		// bytes 10 00 00 00 read as 16.
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8) | ((b[pos + 2] & 0xFF) << 16) | (b[pos + 3] << 24);
	}

	public static long readInt64(byte[] b, int pos) {
		// The low word is masked so its sign bit does not fill the high word.
		return (readInt32(b, pos) & 0xFFFFFFFFL) | ((long) readInt32(b, pos + 4) << 32);
	}

	/**
	 * Byte size of the value of the given type at cursor, also stored in offsets[2].
	 */
	public static int skipValue(byte type, byte[] buffer, int[] offsets, int cursor) {
		int size;
		switch (type) {
		case 1: // double
		case 9: // datetime
		case 17: // timestamp
		case 18: // int64
			size = 8;
			break;
		case 2: // string
		case 13: // javascript
		case 14: // symbol
			// A string's length int counts its bytes and NUL but not itself, hence the extra 4.
			size = 4 + readInt32(buffer, cursor);
			break;
		case 3: // document
		case 4: // array
		case 15: // javascript with scope
			// Document and array lengths already include their own length int.
			size = readInt32(buffer, cursor);
			break;
		case 5: // binary: length, subtype, bytes
			size = 5 + readInt32(buffer, cursor);
			break;
		case 7: // object id
			size = 12;
			break;
		case 8: // boolean
			size = 1;
			break;
		case 11: { // regular expression: two C strings
			int end = cursor;
			while (0 != buffer[end]) {
				end++;
			}
			end++;
			while (0 != buffer[end]) {
				end++;
			}
			// The size runs from cursor through the second NUL, inclusive.
			size = end + 1 - cursor;
			break;
		}
		case 12: // db pointer: string and object id
			size = 4 + readInt32(buffer, cursor) + 12;
			break;
		case 16: // int32
			size = 4;
			break;
		case 19: // decimal128
			size = 16;
			break;
		default: // undefined, null, minKey, maxKey
			// Any code not listed above also lands here, and its value is then taken to be empty.
			size = 0;
			break;
		}
		offsets[2] = size;
		return size;
	}
}
