/*
 * Names CloudDataSourcePropertyLoader as the object factory for every data source of this part
 * unless a subclass overrides it, as SforceDataSource does.
 */
package com.ibm.fluidquery.jdbcx.sforcebase;

/**
 * The data source base of the Salesforce part; its Reference is read back by
 * CloudDataSourcePropertyLoader.
 */
public abstract class BaseDataSource extends com.ibm.fluidquery.jdbcx.base.BaseDataSource {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getFactoryClassName() {
        return "com.ibm.fluidquery.jdbcx.sforcecloud.CloudDataSourcePropertyLoader";
    }
}
