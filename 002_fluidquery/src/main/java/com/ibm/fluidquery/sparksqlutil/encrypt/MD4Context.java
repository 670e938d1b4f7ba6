/*
 * Holds mutable hashing work data: four state words, a two-int count and a zero-filled 64-byte
 * buffer.
 */
package com.ibm.fluidquery.sparksqlutil.encrypt;

public class MD4Context {
    // state
    public int state[] = null;
    // count
    public int count[] = null;
    // input buffer
    byte buffer[] = null;


    public MD4Context() {
        state = new int[4];
        count = new int[2];
        buffer = new byte[64];
    }
}
