/*
 * Lets metadata code reach the parameter list of the session it serves.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

import com.ibm.fluidquery.cassandracloud.adapter.ParameterList;

/**
 * Gives access to the session whose metadata a table belongs to.
 */
public interface MetadataProvider {

    ParameterList getSession();
}
