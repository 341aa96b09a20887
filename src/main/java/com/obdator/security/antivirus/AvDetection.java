package com.obdator.security.antivirus;

import com.obdator.engine.scan.DefinitionCategoryEnum;

public class AvDetection
{
	public static DefinitionCategoryEnum convertShiftCategoryToDefinitionCategoryEnum()
	{
		return DefinitionCategoryEnum.Unclassified;
	}

	public static String getFilePaths()
	{
		return "";
	}
}
