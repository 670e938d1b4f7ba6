/*
 * Pairs a byte array with the count of its bytes holding the value.
 */
package com.ibm.fluidquery.jdbc.impala;

public class ColumnBuffer {
  public int length;
  public byte data[];

  private static String footprint = "$Revision$";
}
