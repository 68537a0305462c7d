package com.zenlelor.nusdk.livetuning;

import java.util.ArrayList;
import java.util.List;

/** A pack of live tuning files: its version and the destinations of its files. */
public class PackSpec
{
	public int Version;
	public List<String> Files;

	public PackSpec()
	{
		// Version 0 with an empty list; Files is never null.
		Version = 0;
		Files = new ArrayList<String>();
	}
}
