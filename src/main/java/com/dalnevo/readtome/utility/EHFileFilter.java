/*
 * Filename filter that accepts only names ending in ".eh", case-sensitively, whatever the
 * directory.
 */
package com.dalnevo.readtome.utility;

import java.io.File;
import java.io.FilenameFilter;

public class EHFileFilter implements FilenameFilter
{
	public EHFileFilter()
	{

	}

	@Override
	public boolean accept(File dir, String name)
	{
		return name.endsWith(".eh");
	}
}
