/*
 * Accumulates the statistics of one IndexSchema slot. The count grows by one per sampled value,
 * and the adapter's size hints widen size and scale. copy makes an independent snapshot, so later
 * samples on a linked column leave the source's slot unchanged.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.schematool;

/** What the sampled values of one native type in a column showed: how many, and how large. */
public class ColumnSpec {

    public int size;

    public int scale;

    private int count;

    private String nativeType;

    public int getCount() {
        return count;
    }

    public void addCount() {
        count++;
    }

    public String getNativeType() {
        return nativeType;
    }

    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    public void setSize(int size) {
        this.size = size;
    }

    ColumnSpec copy() {
        ColumnSpec copy = new ColumnSpec();
        copy.size = size;
        copy.scale = scale;
        copy.count = count;
        copy.nativeType = nativeType;
        return copy;
    }
}
