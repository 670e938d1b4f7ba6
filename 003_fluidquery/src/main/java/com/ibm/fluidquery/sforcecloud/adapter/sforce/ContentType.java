/*
 * Lists the Bulk API job content types this adapter knows, only CSV, with lookup by the exact
 * server name.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * The content types of a Bulk API job.
 */
public enum ContentType
{
	CSV("CSV");

	private final String name;

	private ContentType(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/** The constant with the given Bulk API name, or null. */
	public static ContentType fromString(String name)
	{
		// Returns null, not an exception, for any other name.
		for (ContentType value : values())
			if (value.name.equals(name))
				return value;
		return null;
	}
}
