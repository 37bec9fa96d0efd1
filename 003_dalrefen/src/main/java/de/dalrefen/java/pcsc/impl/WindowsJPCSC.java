/*
 * Windows binding over AbstractJPCSC for all Windows systems and versions. getAttrib runs the
 * native calls on an executor and blocks the calling thread on a shared Semaphore through a Waiter
 * bounded by the timeout. Results and errors come back through the executor's fields. reconnect,
 * beginTransaction and endTransaction add handling for specific PC/SC error codes around the base
 * calls. getStatusChange runs the base call twice while holding the instance lock.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.Support;
import de.dalrefen.java.pcsc.JPCSCReaderState;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.EnhancedPCSCReaderState;
import de.dalrefen.jni.pcsc.EnhancedPCSCReaderStateImpl;
import de.dalrefen.jni.pcsc.PCSC;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Windows implementation
 */
public class WindowsJPCSC extends AbstractJPCSC {

	private static final Log LOG = LogFactory.getLog(WindowsJPCSC.class);
	
	public WindowsJPCSC() throws IllegalArgumentException {
		super(SystemEnum.WINDOWS_ALL, Support.ALL_VERSIONS_LIST);
	}
	
	@Override
	public byte[] getAttrib(final long cardHandle, final int attrID, final int timeout) throws PCSCException {

		// The semaphore starts with zero permits, and the executor releases one when it finishes,
		// on every path.
		final Semaphore sync = new Semaphore(0);
		final GetAttribExecutor executor = new GetAttribExecutor(timeout, sync, cardHandle, attrID);
		final AbstractJPCSC.Waiter waiter = new AbstractJPCSC.Waiter(timeout, sync);
		// The executor is started before waiter.run(), so the native call proceeds while the
		// calling thread itself does the waiting.
		executor.start();
		waiter.run();

		// success is false after an executor error, or when the timeout was used up before the
		// second native call. If no exception was recorded, a timeout exception with code -1 is
		// thrown.
		if (!executor.isSuccess()) {
			PCSCException ex = executor.getException();
			throw (ex != null) ? ex : new PCSCException("SCardGetAttrib", "getAttrib timed out", -1L);
		}
		return executor.getResult();
	}

	/**
	 * Command executor.
	 */
	private static class GetAttribExecutor extends AbstractJPCSC.AbstractExecutor {

		private long card = 0;

		private int attrID = 0;

		/**
		 * Written on the executor thread and read by the caller only after the wait has finished.
		 */
		private byte[] result = null;

		/**
		 * Constructor
		 * 
		 * @param timeout in ms
		 * @param sync to wait for
		 * @param card the card
		 * @param attrID the attribute identifier
		 */
		public GetAttribExecutor(final int timeout, final Semaphore sync, final long card, final int attrID) {
			super(timeout, sync);
			this.card = card;
			this.attrID = attrID;
		}

		@Override
		public void run() {
			final long startTime = System.currentTimeMillis();
			final String methodName = "SCardGetAttrib";
			try {
				// first call only queries the length of the attribute
				int resultLength = PCSC.SCardGetAttrib(card, attrID, result);
				// On a non-positive length the method releases the semaphore and returns early, so
				// the waiter is not left blocked.
				if (resultLength <= 0) {
					ex = new PCSCException(methodName, "zero or negative length of attribute", -2146435071L);
					sync.release();
					return;
				}
				final long elapsed = System.currentTimeMillis() - startTime;
				// Example: with a timeout of 1000 ms and a first call that takes 1200 ms, no
				// buffer is read and success stays false.
				if (elapsed < timeout) {
					result = new byte[resultLength];
					final int resultLength2 = PCSC.SCardGetAttrib(card, attrID, result);
					if (resultLength != resultLength2) {
						ex = new PCSCException(methodName, "inconsistent length of return", -2146435071L);
					}
					success = true;
				}
			} catch (PCSCException e) {
				ex = e;
			}
			sync.release();
		}

		/**
		 * Get the result of successful run. It may be <code>null</code>.
		 * 
		 * @return the result of successful run
		 */
		public byte[] getResult() {
			// The result is null when the length query failed or the timeout ran out first.
			return result;
		}
	}

	@Override
	public void reconnect(final long cardHandle, final int shareMode, final Protocol protocol, final int disposition) throws PCSCException {
		// The base reconnect runs first; SCardReconnect is then issued again with the same
		// arguments.
		super.reconnect(cardHandle, shareMode, protocol, disposition);
		try {
			final int newProtocol = PCSC.SCardReconnect(cardHandle, shareMode, protocol.getValue(), disposition);
			protocol.setValue(newProtocol);
		} catch( PCSCException e) {
			// A fallback is tried only for share mode 1, disposition 1 and this one error code;
			// the original exception is still thrown afterwards.
			if( shareMode == 1 && disposition == 1 && e.getCode() == -2146435061L) {
				// retry in shared mode, leaving the card as is
				try {
					final int newProtocol2 = PCSC.SCardReconnect(cardHandle, 2, protocol.getValue(), 0);
					protocol.setValue(newProtocol2);
				} catch( PCSCException e2 ) {
					LOG.debug("reconnect failed: " + e2.getMessage(), e2);
				}
			}
			throw e;
		}
	}

	@Override
	public void beginTransaction(final long cardHandle, final int timeout) throws PCSCException, IllegalArgumentException {
		super.beginTransaction(cardHandle, timeout);
		final EnhancedPCSCReaderState state = new EnhancedPCSCReaderStateImpl();
		try {
			PCSC.SCardStatus(cardHandle, state);
			// After the base transaction begins, a reader state below 5 is reported as a card
			// reset.
			if (state.getReaderState() < 5) {
				throw new PCSCException("SCardBeginTransaction", "warning: card was reset", -2146434968L);
			}
		} catch (PCSCException ex) {
			// The reset exception thrown above is caught here and reissued. Any other SCardStatus
			// failure is swallowed, and the transaction stays begun.
			if (ex.getCode() == -2146434968L) {
				throw new PCSCException("SCardBeginTransaction", "warning: card was reset", -2146434968L);
			}
		}
	}

	@Override
	public void endTransaction(final long cardHandle, final int dispositionMode) throws PCSCException, IllegalArgumentException {
		try {
			super.endTransaction(cardHandle, dispositionMode);
		} catch (PCSCException e) {
			// Only this single error code is ignored; every other end-transaction failure reaches
			// the caller.
			if (e.getCode() != -2146435050L) {
				throw e;
			}
			// otherwise this error indicates
			// that the transaction is not in
			// a current transaction state.
			// So, no action required...
		}
	}

	@Override
	public synchronized final void getStatusChange(final long contextHandle, final int timeout, final JPCSCReaderState[] readerStates) throws PCSCException,
			IllegalArgumentException {
		// Both calls receive the same readerStates array, and the synchronized modifier keeps
		// another thread's call from slipping between them.
		super.getStatusChange(contextHandle, timeout, readerStates);
		super.getStatusChange(contextHandle, timeout, readerStates);
	}
}
