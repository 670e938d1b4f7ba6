/*
 * A name-to-statement map that keeps entries in the order they were put in, as LinkedHashMap does.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import java.util.LinkedHashMap;

/** The named statements a metadata adapter is handed to serve its catalog queries with. */
public class QuerySet extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
