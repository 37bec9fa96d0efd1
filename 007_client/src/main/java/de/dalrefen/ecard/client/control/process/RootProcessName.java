/*
 * Singleton process name for the root level, where a process is chosen; both its name and its
 * string form are "root".
 */
package de.dalrefen.ecard.client.control.process;

/**
 * The root process: the choice of a process.
 */
public final class RootProcessName implements ProcessName
{
	private static final RootProcessName INSTANCE = new RootProcessName();

	private RootProcessName()
	{
	}

	public static RootProcessName getInstance()
	{
		return INSTANCE;
	}

	@Override
	public String getName()
	{
		return "root";
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
