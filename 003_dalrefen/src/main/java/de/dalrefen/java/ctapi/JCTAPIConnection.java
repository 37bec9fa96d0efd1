package de.dalrefen.java.ctapi;

/**
 * descriptor for a connection to cryptographic library and cryptographic
 * terminal.
 * 
 * <p>
 * This descriptor is used to identify the connection handle for library and the
 * card-terminal slot connected to library.
 * </p>
 */
public class JCTAPIConnection
{

	private long libraryHandle = -1;
	private int terminalNo = -1;

	/**
	 * Uses the same two fields as equals, so instances work as list keys. The handle is folded to
	 * 32 bits: 0x1_0000_0002 folds to 3.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (this.libraryHandle ^ (this.libraryHandle
				>>> 32));
		result = prime * result + this.terminalNo;
		return result;
	}

	@Override
	public boolean equals(Object _obj)
	{
		if (this == _obj)
		{
			return true;
		}
		if (_obj == null)
		{
			return false;
		}
		// isInstance also accepts subclasses.
		if (!(JCTAPIConnection.class.isInstance(_obj)))
		{
			return false;
		}
		JCTAPIConnection other = (JCTAPIConnection) _obj;
		if (this.libraryHandle != other.libraryHandle)
		{
			return false;
		}
		if (this.terminalNo != other.terminalNo)
		{
			return false;
		}
		return true;
	}

	public final long getLibraryHandle()
	{
		return this.libraryHandle;
	}

	public final int getTerminalNo()
	{
		return this.terminalNo;
	}

	/**
	 * Negative handles or terminals are rejected, so the -1 defaults are never visible after
	 * construction.
	 */
	public JCTAPIConnection(long _libaryHandle, int _terminalNo) throws IllegalArgumentException
	{
		if (_libaryHandle < 0)
		{
			throw new IllegalArgumentException(
					"library handle greater equals zero only permitted: "
							+ _libaryHandle);
		}
		if (_terminalNo < 0)
		{
			throw new IllegalArgumentException(
					"terminal number greater equals zero only permitted: "
							+ _terminalNo);
		}
		this.libraryHandle = _libaryHandle;
		this.terminalNo = _terminalNo;
	}

}
