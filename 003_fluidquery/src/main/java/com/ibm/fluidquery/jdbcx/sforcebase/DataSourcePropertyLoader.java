package com.ibm.fluidquery.jdbcx.sforcebase;

import com.ibm.fluidquery.jdbcx.base.BaseDataSourceFactory;

/**
 * The object factory base of the Salesforce part's data sources.
 */
public abstract class DataSourcePropertyLoader extends BaseDataSourceFactory<BaseDataSource> {
}
