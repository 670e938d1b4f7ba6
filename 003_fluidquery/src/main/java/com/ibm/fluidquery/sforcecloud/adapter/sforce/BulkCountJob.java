/*
 * Runs each batch immediately through the adapter's executeBatch and keeps a running total of the
 * counts it returns, numbering batches in the order they arrive. finish returns that total and
 * does nothing with the errors list. create only marks the plan open and sends nothing.
 * getBatchSizeLimit caps batches at 200 rows.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterQueryPlan;
import com.ibm.fluidquery.sforcecloud.adapter.BatchRequest;
import com.ibm.fluidquery.sforcecloud.adapter.RowError;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.util.ArrayList;

public class BulkCountJob extends AdapterQueryPlan
{
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * Index handed to the next batch; post-increment numbers batches 0, 1, 2 in arrival order.
	 */
	private int nextBatchIndex;
	/**
	 * Sum of executeBatch results over every batch added so far, e.g. 200 then 150 gives 350.
	 */
	private int recordCount;

	protected BulkCountJob(AdapterConnection connection, JobOptions options)
	{
		super(connection, options);
	}

	@Override
	public void addBatch(BatchRequest batch) throws SforceException
	{
		batch.setIndex(this.nextBatchIndex++);

		SforceAdapter connection = (SforceAdapter) this.connection;
		this.recordCount += connection.executeBatch(batch);
	}

	@Override
	public int finish(int operation, ArrayList<RowError> errors)
			throws SforceException
	{
		this.open = false;
		return this.recordCount;
	}

	@Override
	public int getBatchSizeLimit()
	{
		return 200;
	}

	@Override
	public void create() throws SforceException
	{
		this.open = true;
	}
}
