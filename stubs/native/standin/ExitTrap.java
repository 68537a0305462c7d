package standin;

import java.security.Permission;

/**
 * The host's end of the process: while a run goes on, System.exit throws {@link Exit} instead of
 * ending the JVM that Robolectric and the tests share.
 */
public final class ExitTrap
{
	public static final class Exit extends SecurityException
	{
		public final int status;

		Exit(int status)
		{
			super("exit " + status);
			this.status = status;
		}
	}

	private ExitTrap()
	{
	}

	/** Runs the code and returns the exit status it asked for, or null if it did not exit. */
	public static Integer run(Runnable code)
	{
		SecurityManager host = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkPermission(Permission perm, Object context)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new Exit(status);
			}
		});
		try
		{
			code.run();
			return null;
		}
		catch (RuntimeException e)
		{
			for (Throwable t = e; t != null; t = t.getCause())
			{
				if (t instanceof Exit)
				{
					return ((Exit) t).status;
				}
			}
			throw e;
		}
		finally
		{
			System.setSecurityManager(host);
		}
	}
}
