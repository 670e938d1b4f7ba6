package com.ibm.fluidquery.jdbcx.mongodbbase;

/** The MongoDB driver's data source factory base. */
public abstract class BaseDataSourceFactory extends com.ibm.fluidquery.jdbcx.base.BaseDataSourceFactory<BaseDataSource> {
}
