/*
 * Groups three fixed-size arrays, created zero-filled by the constructor, for other code to fill.
 */
package com.ibm.fluidquery.sybaseutil.encrypt;

public class MD4Context
{
    public int[]    state = null;
    public int[]    count = null;
    /**
     * Package-private, unlike the two public arrays above.
     */
    byte[]	        buffer = null;
    
    public MD4Context()
    {
        this.state = new int[4];
        this.count = new int[2];
        this.buffer = new byte[64];
    }
}
