/*
 * Points this driver's data sources at CloudDataSourceReferenceLoader, named as a string, for
 * rebuilding them from a naming Reference.
 */
package com.ibm.fluidquery.jdbcx.mongodbbase;

/** The MongoDB driver's data source base; its Reference is read back by CloudDataSourceReferenceLoader. */
public abstract class BaseDataSource extends com.ibm.fluidquery.jdbcx.base.BaseDataSource {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getFactoryClassName() {
        return "com.ibm.fluidquery.jdbcx.mongodbcloud.CloudDataSourceReferenceLoader";
    }
}
