package de.dalrefen.java.ctapi;

import de.dalrefen.jni.ctapi.CTAPI;
import de.dalrefen.jni.ctapi.CTAPIException;
import de.dalrefen.jni.ctapi.CTAPILibraryManager;

/**
 * Delegates to the CTAPI library manager. The only added rule is that a library with open
 * connections is not unloaded.
 */
public final class JCTAPILibraryManager
		implements CTAPILibraryManager
{

	private static JCTAPILibraryManager SINGLETON = null;
	private CTAPILibraryManager libraryManager = null;

	/**
	 * Created lazily once under the class lock; the wrapped manager is fetched in the private
	 * constructor.
	 */
	public static synchronized JCTAPILibraryManager getLibraryManager()
	{
		if (JCTAPILibraryManager.SINGLETON == null)
		{
			JCTAPILibraryManager.SINGLETON = new JCTAPILibraryManager();
		}
		return JCTAPILibraryManager.SINGLETON;
	}

	private JCTAPILibraryManager()
	{
		this.libraryManager = CTAPI.getLibraryManager();
	}

	@Override
	public int getFreeLibraryCount() throws CTAPIException
	{
		return this.libraryManager.getFreeLibraryCount();
	}

	@Override
	public int getLibraryCount() throws CTAPIException
	{
		return this.libraryManager.getLibraryCount();
	}

	@Override
	public int getMaximumLibraryCount() throws CTAPIException
	{
		return this.libraryManager.getMaximumLibraryCount();
	}

	@Override
	public long loadLibrary(String library)
			throws IllegalArgumentException, CTAPIException
	{
		return this.libraryManager.loadLibrary(library);
	}

	@Override
	public void unloadLibrary(long libraryHandle)
			throws CTAPIException, IllegalStateException
	{
		// Checks the shared connection manager, so a terminal connected through any JCTAPI
		// instance blocks unloading. Disconnect every terminal of the handle first.
		if (JCTAPIConnectionManager.getConnectionManager().existsConnection(
				libraryHandle))
		{
			throw new IllegalStateException(
					"there are opened connections with CT-API library, library can not be unloaded");
		}
		this.libraryManager.unloadLibrary(libraryHandle);
	}

	@Override
	public String getLibraryName(long libraryHandle) throws IllegalArgumentException
	{
		return this.libraryManager.getLibraryName(libraryHandle);
	}
}
