package standin.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native libraries (libfmk, libfmodex, libsUtil): the one record of what the
 * engine was told. Every shadowed native method adds its name and arguments here; tests and the
 * start read it.
 */
public final class Engine
{
	private static final List<String> calls = new ArrayList<String>();

	private Engine()
	{
	}

	public static synchronized void record(String name, Object... args)
	{
		String call = name + Arrays.deepToString(args);
		calls.add(call);
		System.out.println("engine <- " + call);
	}

	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(calls);
	}

	/** The calls with this name, each as name[arguments]. */
	public static synchronized List<String> calls(String name)
	{
		List<String> r = new ArrayList<String>();
		for (String c : calls)
		{
			if (c.startsWith(name + "["))
			{
				r.add(c);
			}
		}
		return r;
	}

	public static synchronized void clear()
	{
		calls.clear();
	}
}
