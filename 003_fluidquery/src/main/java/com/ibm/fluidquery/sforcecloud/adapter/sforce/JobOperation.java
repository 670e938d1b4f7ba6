/*
 * Maps bulk job operations to their lowercase wire names and to the numeric operation codes
 * callers pass in, such as 1 for insert and 4 for upsert.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

public enum JobOperation
{
	INSERT("insert"), //$NON-NLS-1$

	UPDATE("update"), //$NON-NLS-1$

	DELETE("delete"), //$NON-NLS-1$

	UPSERT("upsert"); //$NON-NLS-1$

	private final String name;

	private JobOperation(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static JobOperation fromCode(int code)
	{
		JobOperation operation = null;
		// Codes 1 to 4 pick insert, delete, update and upsert; any other code, e.g. 0, falls back
		// to INSERT.
		switch (code)
		{
		case 1:
			operation = INSERT;
			break;
		case 2:
			operation = DELETE;
			break;
		case 3:
			operation = UPDATE;
			break;
		case 4:
			operation = UPSERT;
			break;
		default:
			operation = INSERT;
		}
		return operation;
	}

	public static JobOperation fromString(String name)
	{
		// Matches the exact lowercase wire name, so "Insert" gives null; a null name throws
		// NullPointerException from equals.
		JobOperation operation = null;

		if (name.equals(JobOperation.INSERT.toString()))
		{
			operation = JobOperation.INSERT;
		}
		else if (name.equals(JobOperation.UPDATE.toString()))
		{
			operation = JobOperation.UPDATE;
		}
		else if (name.equals(JobOperation.DELETE.toString()))
		{
			operation = JobOperation.DELETE;
		}
		else if (name.equals(JobOperation.UPSERT.toString()))
		{
			operation = JobOperation.UPSERT;
		}

		return operation;
	}
}
