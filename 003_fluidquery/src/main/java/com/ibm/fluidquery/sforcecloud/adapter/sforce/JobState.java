/*
 * Job states with their capitalised wire names, used both to read job replies and to write state
 * change requests.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

public enum JobState
{
	OPEN("Open"), //$NON-NLS-1$

	CLOSED("Closed"), //$NON-NLS-1$

	ABORTED("Aborted"), //$NON-NLS-1$

	FAILED("Failed"); //$NON-NLS-1$

	private final String name;

	private JobState(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static JobState fromString(String name)
	{
		// Case-sensitive match on the wire name, e.g. "Closed" gives CLOSED and "closed" gives
		// null.
		JobState state = null;

		if (name.equals(JobState.OPEN.toString()))
		{
			state = JobState.OPEN;
		}
		else if (name.equals(JobState.CLOSED.toString()))
		{
			state = JobState.CLOSED;
		}
		else if (name.equals(JobState.FAILED.toString()))
		{
			state = JobState.FAILED;
		}
		else if (name.equals(JobState.ABORTED.toString()))
		{
			state = JobState.ABORTED;
		}

		return state;
	}
}
