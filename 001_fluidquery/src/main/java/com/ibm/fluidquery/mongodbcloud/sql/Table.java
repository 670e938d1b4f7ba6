/*
 * Exposes the SqlContext a conversion needs; Parameters implements it.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

/** The session as the type conversions see it. */
public interface Table {

    SqlContext getSqlContext();
}
