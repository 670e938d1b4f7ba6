/*
 * Maps each concurrency mode to the exact name the Bulk API uses; toString gives that name and
 * fromString reads it back with a case-sensitive match.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * The concurrency modes of a Bulk API job.
 */
public enum SforceConcurrencyMode
{
	PARALLEL("Parallel"),

	SERIAL("Serial");

	private final String name;

	private SforceConcurrencyMode(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/** The constant with the given Bulk API name, or null. */
	public static SforceConcurrencyMode fromString(String name)
	{
		// Scans both constants; an unknown or null name matches neither and gives null.
		for (SforceConcurrencyMode value : values())
			if (value.name.equals(name))
				return value;
		return null;
	}

	/** Parallel, the Bulk API's own default. */
	public static SforceConcurrencyMode getDefault()
	{
		return PARALLEL;
	}
}
