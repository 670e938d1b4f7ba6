/*
 * Gives a binary value's bytes and its length, which takes a Table argument.
 */
package com.ibm.fluidquery.mongodbcloud.sql.types;

import com.ibm.fluidquery.mongodbcloud.sql.Table;

/** A binary value of the engine. */
public interface BinaryValue {

    byte[] getBytes();

    long getLength(Table session);
}
