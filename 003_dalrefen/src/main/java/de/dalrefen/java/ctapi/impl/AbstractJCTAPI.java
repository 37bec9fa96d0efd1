/*
 * Base CT-API implementation. connect, disconnect and send each validate their arguments, lock the
 * process-wide JCTAPIConnectionManager, and check whether the terminal is recorded there. They
 * then call the native CTAPI function and pass any CTAPIException through mapThrowable, and only
 * after success update the manager. Connection state lives in that shared singleton, not in the
 * instance, so a terminal connected through one instance counts as connected for every other. A
 * terminal must be connected before send or disconnect and must not already be connected for
 * connect.
 */
package de.dalrefen.java.ctapi.impl;

import de.dalrefen.java.ctapi.JCTAPI;
import de.dalrefen.java.ctapi.JCTAPIConnection;
import de.dalrefen.java.ctapi.JCTAPIConnectionManager;
import de.dalrefen.java.impl.AbstractJUno;
import de.dalrefen.jni.ctapi.CTAPI;
import de.dalrefen.jni.ctapi.CTAPIException;

import java.util.List;

public abstract class AbstractJCTAPI extends AbstractJUno<CTAPIException> implements JCTAPI
{
	/**
	 * The singleton, so all instances see the same connection records.
	 */
	private JCTAPIConnectionManager connectionManager = JCTAPIConnectionManager.getConnectionManager();

	/**
	 * Passed to mapThrowable to say which operation failed; the default mapThrowable ignores them.
	 */
	protected static final int MODE_CONNECT = 0;
	protected static final int MODE_DISCONNECT = 1;
	protected static final int MODE_SEND = 2;

	public AbstractJCTAPI(List<Integer> supportedSystemList, List<Integer> supportedVersionList)
			throws IllegalArgumentException
	{
		super(supportedSystemList, supportedVersionList);
	}

	@Override
	public final synchronized void disconnect(long libraryHandle, int terminalNo)
			throws IllegalArgumentException, IllegalStateException, CTAPIException
	{
		this.checkArgumentsLibraryHandleTerminalNo(libraryHandle, terminalNo);
		// Holding the manager's monitor across check, native close and removal keeps other
		// instances from interleaving, which the per-instance synchronized alone would not
		// prevent.
		synchronized (this.connectionManager)
		{
			if (!this.isConnected(libraryHandle, terminalNo))
			{
				throw new IllegalStateException("terminal not connected yet");
			}
			try
			{
				CTAPI.ctClose(libraryHandle, terminalNo);
			}
			catch (CTAPIException e)
			{
				// Throwing here skips the removal below, so a failed ctClose leaves the connection
				// recorded.
				throw this.mapThrowable(AbstractJCTAPI.MODE_DISCONNECT, e);
			}
			JCTAPIConnection connection = new JCTAPIConnection(libraryHandle, terminalNo);
			this.connectionManager.removeConnection(connection);
		}
	}

	@Override
	public synchronized byte[] send(long libraryHandle, int terminalNo, int source, int destination, byte[] sendBuffer,
			Integer responseBufferSize) throws IllegalArgumentException, IllegalStateException, CTAPIException
	{
		this.checkArgumentsSend(libraryHandle, terminalNo, source, destination, sendBuffer, responseBufferSize);
		byte[] result;
		synchronized (this.connectionManager)
		{
			if (!this.isConnected(libraryHandle, terminalNo))
			{
				throw new IllegalStateException("terminal not connected yet");
			}
			// responseBufferSize is the capacity handed to ctData (null: the largest permitted).
			// Its return value is taken as the number of valid bytes.
			byte[] responseBuffer = new byte[responseBufferSize != null ? responseBufferSize
					: (int) (MAXIMUM_OUTPUT_BUFFER - 1)];
			int responseLength = -1;
			try
			{
				responseLength = CTAPI.ctData(libraryHandle, terminalNo, source, destination, sendBuffer,
						responseBuffer);
			}
			catch (CTAPIException e)
			{
				throw this.mapThrowable(AbstractJCTAPI.MODE_SEND, e);
			}
			// Copies only the reported valid bytes, e.g. capacity 258 with ctData returning 2
			// yields a 2-byte array.
			result = new byte[responseLength];
			System.arraycopy(responseBuffer, 0, result, 0, responseLength);
		}
		return result;
	}

	private void checkArgumentsSend(final long libraryHandle, final int terminalNo, final int source,
			final int destination, byte[] sendBuffer, Integer responseBufferSize)
	{
		this.checkArgumentsLibraryHandleTerminalNo(libraryHandle, terminalNo);
		this.checkArgumentsSendSourceDestination(source, destination);
		this.checkArgumentsSendBuffer(sendBuffer, responseBufferSize);
	}

	/**
	 * Accepts a send buffer of length 1 to MAXIMUM_INPUT_BUFFER - 1, and a response size that is
	 * either null or 1 to MAXIMUM_OUTPUT_BUFFER - 1. The null check comes first so that length is
	 * never read from a null array.
	 */
	private void checkArgumentsSendBuffer(byte[] sendBuffer, Integer responseBufferSize)
	{
		if (sendBuffer == null)
		{
			throw new IllegalArgumentException("send buffer not permitted as null");
		}
		if (sendBuffer.length == 0)
		{
			throw new IllegalArgumentException("send buffer not permitted as empty array");
		}
		if (sendBuffer.length < 1)
		{
			throw new IllegalArgumentException("send buffer not permitted, too small");
		}
		if (sendBuffer.length >= MAXIMUM_INPUT_BUFFER)
		{
			throw new IllegalArgumentException("send buffer not permitted, too large");
		}
		// Zero gets its own message before the general range check.
		if (responseBufferSize != null && responseBufferSize == 0)
		{
			throw new IllegalArgumentException("response buffer not permitted as empty array");
		}
		if (responseBufferSize != null)
		{
			if (responseBufferSize < 1)
			{
				throw new IllegalArgumentException("response buffer not permitted, too small");
			}
			if (responseBufferSize >= MAXIMUM_OUTPUT_BUFFER)
			{
				throw new IllegalArgumentException("response buffer not permitted, too large");
			}
		}
	}

	/**
	 * Source and destination must each be within 0..14. Negatives are rejected first with the same
	 * messages; for example source 3 with destination 15 reaches the inner default and fails on
	 * the destination.
	 */
	private void checkArgumentsSendSourceDestination(final int source, final int destination)
	{
		if (source < 0)
		{
			throw new IllegalArgumentException("illegal source (SAD): " + source);
		}
		if (destination < 0)
		{
			throw new IllegalArgumentException("illegal destination (DAD): " + destination);
		}
		switch (source)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				switch (destination)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
						// everything ok
						break;

					default:
						throw new IllegalArgumentException("illegal destination (DAD): " + destination);
				}
				break;

			default:
				throw new IllegalArgumentException("illegal source (SAD): " + source);
		}
	}

	/**
	 * Zero is accepted for both values.
	 */
	private void checkArgumentsLibraryHandleTerminalNo(final long libraryHandle, final int terminalNo)
	{
		if (libraryHandle < 0)
		{
			throw new IllegalArgumentException("illegal handle:" + libraryHandle);
		}
		if (terminalNo < 0)
		{
			throw new IllegalArgumentException("illegal terminal number: " + terminalNo);
		}
	}

	/**
	 * Does not validate its arguments; a negative handle or terminal number makes the
	 * JCTAPIConnection constructor throw IllegalArgumentException. The lookup relies on
	 * JCTAPIConnection.equals comparing handle and terminal number.
	 */
	@Override
	public final synchronized boolean isConnected(final long libraryHandle, final int terminalNo)
	{
		boolean existsConnection;
		synchronized (this.connectionManager)
		{
			JCTAPIConnection connection = new JCTAPIConnection(libraryHandle, terminalNo);
			existsConnection = this.connectionManager.existsConnection(connection);
		}
		return existsConnection;
	}

	/**
	 * The connection is recorded only after ctInit returns without throwing.
	 */
	@Override
	public final synchronized void connect(long libraryHandle, int terminalNo, int port)
			throws IllegalArgumentException, IllegalStateException, CTAPIException
	{
		this.checkArgumentsConnect(libraryHandle, terminalNo, port);
		synchronized (this.connectionManager)
		{
			if (this.isConnected(libraryHandle, terminalNo))
			{
				throw new IllegalStateException("terminal already connected, terminal number used before");
			}
			try
			{
				CTAPI.ctInit(libraryHandle, terminalNo, port);
			}
			catch (CTAPIException e)
			{
				// Error code -1 becomes an IllegalStateException naming the library handle,
				// terminal number and port; every other code goes through mapThrowable.
				if (e.getCode() == -1)
				{
					throw new IllegalStateException("connect with library '" + libraryHandle + "', terminalNo '"
							+ terminalNo + "' and port '" + port + "' failed");
				}
				throw this.mapThrowable(AbstractJCTAPI.MODE_CONNECT, e);
			}
			JCTAPIConnection connection = new JCTAPIConnection(libraryHandle, terminalNo);
			this.connectionManager.addConnection(connection);
		}
	}

	private void checkArgumentsConnect(final long libraryHandle, final int terminalNo, final int port)
	{
		this.checkArgumentsLibraryHandleTerminalNo(libraryHandle, terminalNo);
		if (port < 0)
		{
			throw new IllegalArgumentException("illegal port: " + port);
		}
	}

	/**
	 * Returns the given exception unchanged for every mode; unlike the final operations,
	 * subclasses may override it.
	 */
	@Override
	public CTAPIException mapThrowable(int mode, CTAPIException e)
	{
		return e;
	}

}
