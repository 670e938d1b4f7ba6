package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;

/**
 * Range of bytes within an array, compared and hashed by its content.
 */
public class ByteSlice {
		static String revision = "$Revision: #1 $";
		private byte[] bytes;
		private int    offset;
		private int    length;
		
		public  ByteSlice (){}
		public  ByteSlice (byte[] newBytes, int offset, int length) {
			setRange(newBytes, offset, length);
		}

		/**
		 * Sets byte range.
		 * @param newBytes to copy array reference
		 * @param offset in array.
		 * @param length of bytes. 
		 */
		public void setRange (byte[] newBytes, int offset, int length) {
			// Keeps the array reference without copying, so later changes to that array change
			// this slice's content and hash.
			this.bytes = newBytes;
			this.offset = offset;
			this.length = length;
		}
		
		/**
		 * Combines two byte slices with period (.) between. Combined BSON notation
		 */
		public void setConcatenated (byte[] first, int firstOff, int firstSize,
									 byte[] second, int secondOff, int secondSize) {
			// With no first part the slice points at second in place. Otherwise a new array holds
			// second, '.', first: second "a" and first "b" give "a.b" with length 3.
			if ( null == first || 0 == firstSize) {
				setRange(second, secondOff, secondSize);
				return;
			}
			length = firstSize + secondSize + 1;
			bytes = new byte[length];
			System.arraycopy(second, secondOff, bytes, 0, secondSize);
			bytes[secondSize] = '.';
			System.arraycopy(first, firstOff, bytes, secondSize + 1, firstSize);
			offset = 0;
		}
		
		/**
		 * Sets byte range to contain string represented with UTF-8 encoding.
		 * @param newString string to encode.
		 */
		public void setString (String newString) {
			try {
				bytes = newString.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {//encoding is hardcoded, should never happen
			}
			offset = 0; length = bytes.length;
		}

		public byte[] getBytes  () {return bytes;}
		public int    getOffset () {return offset;}
		public int    getLength () {return length;}
	
		/**
		 * Compares the bytes of both slices.
		 */
		@Override
		public boolean equals (Object other) {
			if (!(other instanceof ByteSlice)) {return false;}
			ByteSlice otherSlice = (ByteSlice) other;
			return matches(otherSlice.bytes, otherSlice.offset, otherSlice.length);
		}
		
		public boolean matches  (byte[] bytes, int off, int len  ) {
			// Slices of different length never match. Two null arrays of equal length do.
			if (len != length) {return false;}
			if ( null == this.bytes && null == bytes) {return true;}
			if ( null == this.bytes || null == bytes) {return false;}
			int thisIt = offset, thisEnd = off + len, otherIt = off;
			while (otherIt < thisEnd) {
				if (this.bytes[thisIt++] != bytes[otherIt++]) {return false;}
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Null or empty slices hash to 0. Otherwise the hash is 31-based over the bytes in
			// range, so equal content gives equal hashes.
			if ( null == bytes || 0 == length) {return 0;}
			final int prime = 31;
			int result = 1, marker = offset, end = offset + length;
			while (marker < end) {
				result = prime * result + bytes[marker++];
			}
			return result;
		}
		
		/**
		 * Converts bytes in the slice to string. 
		 */
		@Override
		public String toString () {
			if ( null == bytes) {return null;}
			return new String(bytes, offset, length);
		}
}
