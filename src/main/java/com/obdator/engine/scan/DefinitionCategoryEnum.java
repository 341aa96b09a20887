package com.obdator.engine.scan;

/**
 * Threat categories of the definitions. The order is fixed: ordinal()+1 is the category number the portal receives.
 */
public enum DefinitionCategoryEnum
{
	Unclassified,
	Malware,
	PUA,
	PUAAdSDK;

	public boolean isPua()
	{
		return this == PUA || this == PUAAdSDK;
	}

	/** The category named in a definitions line; unknown names are Unclassified. */
	public static DefinitionCategoryEnum fromName(String name)
	{
		for (DefinitionCategoryEnum c : values())
		{
			if (c.name().equalsIgnoreCase(name.trim()))
				return c;
		}
		return Unclassified;
	}
}
