package de.dalrefen.java.ctapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * connection list for java CT-API implementation
 * 
 */
public final class JCTAPIConnectionManager
{

	/**
	 * The external list is a read-only view of connectionList, not a copy, so readers see later
	 * adds and removes. Reads through it take no lock.
	 */
	private List<JCTAPIConnection> connectionList = new ArrayList<>();
	private List<JCTAPIConnection> externalConnectionList = Collections.unmodifiableList(
			this.connectionList);
	/**
	 * Keyed by library handle only, so it holds one terminal number per handle, and the last
	 * connection added wins.
	 */
	private Map<Long, Integer> handleTerminalNoMap = new HashMap<>();
	private static JCTAPIConnectionManager SINGLETON = null;

	private JCTAPIConnectionManager()
	{
	}

	/**
	 * Created lazily under the class lock, so all callers share one instance and one connection
	 * list.
	 */
	public static synchronized JCTAPIConnectionManager getConnectionManager()
	{
		if (JCTAPIConnectionManager.SINGLETON == null)
		{
			JCTAPIConnectionManager.SINGLETON = new JCTAPIConnectionManager();
		}
		return JCTAPIConnectionManager.SINGLETON;
	}

	/**
	 * adds JCT API connection to connection list.
	 * 
	 * @param connection
	 *            JCT API connection to add
	 */
	public synchronized void addConnection(final JCTAPIConnection connection)
	{
		// Null connections and duplicates (equal handle and terminal) are ignored without error.
		if (connection != null && this.connectionList != null)
		{
			if (!this.connectionList.contains(connection))
			{
				this.connectionList.add(connection);
				this.handleTerminalNoMap.put(connection.getLibraryHandle(),
						connection.getTerminalNo());
			}
		}
	}

	/**
	 * Check if the given connection exists.
	 * 
	 * @param connection
	 *            JCT API connection to check
	 * @return {@code true}, if the given connection exists in this context,
	 *         otherwise {@code false}
	 */
	public synchronized boolean existsConnection(final JCTAPIConnection connection)
	{
		boolean result = false;
		if (connection != null && this.connectionList != null)
		{
			result = this.connectionList.contains(connection);
		}
		return result;
	}

	/**
	 * returns list of CT API connections
	 * 
	 * @return unmodifiable view of all connections, without differentiating
	 *         the corresponding CT API libraries
	 */
	public List<JCTAPIConnection> getConnectionList()
	{
		return this.externalConnectionList;
	}

	/**
	 * returns list of CT API connections based on given library handle.
	 * 
	 * @param libraryHandle
	 *            handle of library identifying the library of CT-API
	 *            connections
	 * @return list of connections, if library handle exists otherwise empty
	 *         list.
	 */
	public List<JCTAPIConnection> getConnectionList(long libraryHandle)
	{
		List<JCTAPIConnection> result = new ArrayList<>();
		// Copies the list first, so the filter below runs on a snapshot.
		synchronized (this)
		{
			result.addAll(this.connectionList);
		}
		List<JCTAPIConnection> tmp = new ArrayList<>();
		for (JCTAPIConnection c : result)
		{
			if (c.getLibraryHandle() == libraryHandle)
			{
				tmp.add(c);
			}
		}
		// Keeps only the connections with a matching handle. An unknown handle yields an empty
		// list, never null.
		result.retainAll(tmp);
		return result;
	}

	/**
	 * is connection for given library handle exist
	 * 
	 * @param libraryHandle
	 * @return {@code true}, if at least one connection uses the library handle
	 */
	public boolean existsConnection(long libraryHandle)
	{
		// unloadLibrary relies on this to refuse unloading while any terminal of the handle is
		// open.
		return !this.getConnectionList(libraryHandle).isEmpty();
	}

	/**
	 * removes connection, if it exists.
	 * 
	 * @param connection
	 *            JCT API connection to remove
	 */
	public synchronized void removeConnection(final JCTAPIConnection connection)
	{
		// Removing an absent or null connection does nothing.
		if (connection != null && this.connectionList != null)
		{
			if (this.connectionList.contains(connection))
			{
				this.connectionList.remove(connection);
				this.handleTerminalNoMap.remove(connection.getLibraryHandle());
			}
		}
	}

}
