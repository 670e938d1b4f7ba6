/*
 * Maps the batch states named in batchInfo to constants; toString gives back the exact server
 * name.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * The states of a Bulk API batch.
 */
public enum BulkBatchState
{
	QUEUED("Queued"),

	INPROGRESS("InProgress"),

	COMPLETED("Completed"),

	FAILED("Failed");

	private final String name;

	private BulkBatchState(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/** The constant with the given Bulk API name, or null. */
	public static BulkBatchState fromString(String name)
	{
		// Case-sensitive: Completed matches, while completed gives null, which callers must
		// handle.
		for (BulkBatchState value : values())
			if (value.name.equals(name))
				return value;
		return null;
	}
}
