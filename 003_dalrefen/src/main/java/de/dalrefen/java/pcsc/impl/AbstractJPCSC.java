package de.dalrefen.java.pcsc.impl;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.java.impl.AbstractJUno;
import de.dalrefen.java.pcsc.EnhancedJPCSCReaderState;
import de.dalrefen.java.pcsc.JPCSC;
import de.dalrefen.java.pcsc.JPCSCReaderState;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.EnhancedPCSCReaderState;
import de.dalrefen.jni.pcsc.PCSC;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AbstractJPCSC extends AbstractJUno<PCSCException>
		implements JPCSC {

	@Override
	public PCSCException mapThrowable(int context, PCSCException throwable) {
		return throwable;
	}

	public AbstractJPCSC(List<Integer> supportedSystemList,
			List<Integer> supportedVersionList)
			throws IllegalArgumentException {
		super(supportedSystemList, supportedVersionList);
	}

	@Override
	public final long establishContext(int scope, Object pvReserved1,
			Object pvReserved2) throws PCSCException, IllegalArgumentException {
		if (scope != 2 && scope != 1 && scope != 0) {
			throw new IllegalArgumentException("unknown scope given");
		}
		if (pvReserved1 != null || pvReserved2 != null) {
			throw new IllegalArgumentException("pvReserved[1|2] not null");
		}
		return PCSC.SCardEstablishContext(scope, pvReserved1, pvReserved2);
	}

	@Override
	public final void releaseContext(long context) throws PCSCException {
		PCSC.SCardReleaseContext(context);
	}

	@Override
	public final boolean isValidContext(long context) throws PCSCException {
		return PCSC.SCardIsValidContext(context);
	}

	@Override
	public final String[] listReaderGroups(long context) throws PCSCException {
		int requiredLength = PCSC.SCardListReaderGroups(context, null);
		byte[] buffer = new byte[requiredLength];
		PCSC.SCardListReaderGroups(context, buffer);
		StringTokenizer st = new StringTokenizer(new String(buffer),
				new String(new char[] { '\u0000' }));
		List<String> groups = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			groups.add(st.nextToken());
		}
		return groups.toArray(new String[0]);
	}

	@Override
	public final String[] listReaders(long context, String[] readerGroups)
			throws PCSCException, IllegalArgumentException {
		byte[] readerGroupsString = null;
		if (readerGroups != null && readerGroups.length > 0) {
			String readerGroupsStringTemp = "";
			for (String group : readerGroups) {
				if (group != null) {
					readerGroupsStringTemp += group + '\u0000';
				} else {
					throw new IllegalArgumentException(
							"readerGroups must not contain a null element");
				}
			}
			readerGroupsStringTemp += '\u0000';
			readerGroupsString = readerGroupsStringTemp.getBytes();
		}
		int requiredLength = PCSC.SCardListReaders(context, readerGroupsString,
				null);
		byte[] buffer = new byte[requiredLength];
		PCSC.SCardListReaders(context, readerGroupsString, buffer);
		StringTokenizer st = new StringTokenizer(new String(buffer),
				new String(new char[] { '\u0000' }));
		List<String> readers = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			readers.add(st.nextToken());
		}
		return readers.toArray(new String[0]);
	}

	@Override
	public synchronized void getStatusChange(long context, int timeout,
			JPCSCReaderState[] readerStates) throws PCSCException,
			IllegalArgumentException {
		if (timeout < -1) {
			throw new IllegalArgumentException(
					"negative timeout (other than -1) not permitted");
		}
		if (readerStates == null || readerStates.length == 0) {
			throw new IllegalArgumentException(
					"readerStates not permitted as null or empty");
		}
		PCSC.SCardGetStatusChange(context, timeout, readerStates);
		for (JPCSCReaderState state : readerStates) {
			state.setCurrentState(state.getEventState());
		}
	}

	@Override
	public final long connect(long context, String reader, int shareMode,
			Protocol protocol) throws PCSCException, IllegalArgumentException {
		return connect(context, reader, shareMode, protocol, 10000);
	}

	@Override
	public final long connect(long context, String reader, int shareMode,
			Protocol protocol, int timeout) throws PCSCException,
			IllegalArgumentException {
		if (reader == null || reader.length() == 0) {
			throw new IllegalArgumentException(
					"reader name not permitted as null or empty");
		}
		if (shareMode != 3 && shareMode != 1 && shareMode != 2) {
			throw new IllegalArgumentException("unknown share mode given");
		}
		if (protocol == null) {
			throw new IllegalArgumentException("protocol not permitted as null");
		}
		if (timeout < 0) {
			throw new IllegalArgumentException("negative timeout not permitted");
		}
		// share mode 1 connects directly, without a timeout guard
		if (shareMode == 1) {
			long[] connectData = PCSC.SCardConnect(context, reader, shareMode,
					protocol.getValue());
			protocol.setValue((int) connectData[1]);
			return connectData[0];
		} else {
			Semaphore sync = new Semaphore(0);
			AbstractJPCSC.ConnectExecutor executor = new AbstractJPCSC.ConnectExecutor(
					timeout, sync, context, reader, shareMode,
					protocol.getValue());
			AbstractJPCSC.Waiter waiter = new AbstractJPCSC.Waiter(timeout,
					sync);
			executor.start();
			waiter.run();
			if (!executor.isSuccess()) {
				PCSCException ex = executor.getException();
				throw (ex != null) ? ex : new PCSCException("SCardConnect",
						"connect timed out", -1L);
			} else {
				protocol.setValue(executor.getProtocol());
				return executor.getCard();
			}
		}
	}

	private static class ConnectExecutor
			extends
				AbstractJPCSC.AbstractExecutor {

		private long context = 0;
		private String reader = null;
		private int shareMode = 0;
		private int protocol = 0;
		private long card = 0;

		public ConnectExecutor(final int timeout, final Semaphore sync,
				final long context, final String reader, final int shareMode,
				final int protocol) throws IllegalArgumentException {
			super(timeout, sync);
			if (reader == null || reader.length() == 0) {
				throw new IllegalArgumentException(
						"reader name not permitted as null or empty");
			}
			if (shareMode != 3 && shareMode != 1 && shareMode != 2) {
				throw new IllegalArgumentException("unknown shareMode given");
			}
			this.context = context;
			this.reader = reader;
			this.shareMode = shareMode;
			this.protocol = protocol;
		}

		public void run() {
			long startTime = System.currentTimeMillis();
			try {
				long[] connResult = PCSC.SCardConnect(this.context, reader,
						shareMode, protocol);
				synchronized (this) {
					long elapsed = System.currentTimeMillis() - startTime;
					try {
						if (elapsed >= this.timeout) {
							PCSC.SCardDisconnect(connResult[0], 0);
						} else {
							this.protocol = (int) connResult[1];
							this.card = connResult[0];
							this.success = true;
						}
					} catch (PCSCException ex) {
						// do nothing
					}
				}
			} catch (PCSCException ex) {
				this.ex = ex;
			}
			this.sync.release();
		}

		public long getCard() {
			return card;
		}

		public int getProtocol() {
			return protocol;
		}
	}

	@Override
	public final void disconnect(long card, int disposition)
			throws PCSCException, IllegalArgumentException {
		disconnect(card, disposition, 10000);
	}

	@Override
	public final void disconnect(long card, int disposition, int timeout)
			throws PCSCException, IllegalArgumentException {
		if (disposition != 3 && disposition != 0 && disposition != 1
				&& disposition != 2) {
			throw new IllegalArgumentException("unknown disposition given");
		}
		if (timeout < 0) {
			throw new IllegalArgumentException("negative timeout not permitted");
		}
		Semaphore sync = new Semaphore(0);
		AbstractJPCSC.AbstractExecutor executor = new AbstractJPCSC.DisconnectExecutor(
				timeout, sync, card, disposition);
		AbstractJPCSC.Waiter waiter = new AbstractJPCSC.Waiter(timeout, sync);
		executor.start();
		waiter.run();
		if (!executor.isSuccess()) {
			PCSCException ex = executor.getException();
			throw (ex != null) ? ex : new PCSCException("SCardDisconnect",
					"disconnect timed out", -1L);
		}
	}

	private static class DisconnectExecutor
			extends
				AbstractJPCSC.AbstractExecutor {

		private long card = 0;
		private int disposition = 0;

		public DisconnectExecutor(final int timeout, final Semaphore sync,
				final long card, final int disposition)
				throws IllegalArgumentException {
			super(timeout, sync);
			if (disposition != 3 && disposition != 0 && disposition != 1
					&& disposition != 2) {
				throw new IllegalArgumentException("unknown disposition given");
			}
			this.card = card;
			this.disposition = disposition;
		}

		public void run() {
			try {
				PCSC.SCardDisconnect(this.card, this.disposition);
				this.success = true;
			} catch (PCSCException ex) {
				this.ex = ex;
			}
			this.sync.release();
		}
	}

	@Override
	public void reconnect(long card, int shareMode, Protocol protocol,
			int initialization) throws PCSCException, IllegalArgumentException {
		checkReconnectArguments(shareMode, protocol, initialization);
	}

	/**
	 * Checks the arguments of reconnect; for subclasses that carry out the reconnect themselves.
	 */
	protected final void checkReconnectArguments(int shareMode, Protocol protocol,
			int initialization) throws IllegalArgumentException {
		if (initialization != 3 && initialization != 0
				&& initialization != 1 && initialization != 2) {
			throw new IllegalArgumentException(
					"unknown disposition mode given");
		}
		if (shareMode != 3 && shareMode != 1 && shareMode != 2) {
			throw new IllegalArgumentException("unknown share mode given");
		}
		if (protocol == null) {
			throw new IllegalArgumentException("protocol not permitted as null");
		}
	}

	@Override
	public final void status(long card, EnhancedJPCSCReaderState readerState)
			throws PCSCException, IllegalArgumentException {
		status(card, readerState, 10000);
	}

	@Override
	public final synchronized void status(long card,
			EnhancedJPCSCReaderState readerState, int timeout)
			throws PCSCException, IllegalArgumentException {
		if (readerState == null) {
			throw new IllegalArgumentException(
					"readerState not permitted as null");
		}
		if (timeout < 0) {
			throw new IllegalArgumentException("negative timeout not permitted");
		}
		Semaphore sync = new Semaphore(0);
		AbstractJPCSC.AbstractExecutor executor = new AbstractJPCSC.StatusExecutor(
				timeout, sync, card, readerState);
		AbstractJPCSC.Waiter waiter = new AbstractJPCSC.Waiter(timeout, sync);
		executor.start();
		waiter.run();
		if (!executor.isSuccess()) {
			PCSCException ex = executor.getException();
			throw (ex != null) ? ex : new PCSCException("SCardStatus",
					"status timed out", -1L);
		}
	}

	private static class StatusExecutor
			extends
				AbstractJPCSC.AbstractExecutor {

		private long card = 0;
		private EnhancedPCSCReaderState readerState = null;

		public StatusExecutor(final int timeout, final Semaphore sync,
				final long card, final EnhancedPCSCReaderState readerState)
				throws IllegalArgumentException {
			super(timeout, sync);
			if (readerState == null) {
				throw new IllegalArgumentException(
						"reader state not permitted as null");
			}
			this.card = card;
			this.readerState = readerState;
		}

		public void run() {
			try {
				PCSC.SCardStatus(this.card, this.readerState);
				this.success = true;
			} catch (PCSCException ex) {
				this.ex = ex;
			}
			this.sync.release();
		}
	}

	@Override
	public final byte[] control(long card, int controlCode, byte[] sendBuffer,
			int receiveBufferSize) throws PCSCException,
			IllegalArgumentException {
		if (receiveBufferSize < 1) {
			throw new IllegalArgumentException(
					"responseBufferSize must be positive");
		}
		byte[] outBuffer = new byte[receiveBufferSize];
		int resultLength = PCSC.SCardControl(card, controlCode, sendBuffer,
				outBuffer);
		return ByteUtil.cutByteArray(outBuffer, resultLength);
	}

	@Override
	public final byte[] transmit(long card, Protocol protocol,
			byte[] sendBuffer, int receiveBufferSize) throws PCSCException,
			IllegalArgumentException {
		if (protocol == null) {
			throw new IllegalArgumentException("protocol not permitted as null");
		}
		if (sendBuffer == null || sendBuffer.length == 0) {
			throw new IllegalArgumentException(
					"sendBufer not permitted as null or empty");
		}
		if (receiveBufferSize < 1) {
			throw new IllegalArgumentException(
					"responseBufferSize must be positive");
		}
		byte[] buffer = new byte[receiveBufferSize];
		int resultLength = PCSC.SCardTransmit(card, protocol.getValue(),
				protocol.getProtocolData(), sendBuffer, buffer);
		return ByteUtil.cutByteArray(buffer, resultLength);
	}

	@Override
	public final void beginTransaction(long card) throws PCSCException {
		beginTransaction(card, 10000);
	}

	@Override
	public void beginTransaction(long card, int timeout) throws PCSCException,
			IllegalArgumentException {
		if (timeout < 0) {
			throw new IllegalArgumentException(
					"timeout not permitted as negative");
		}
		Semaphore sync = new Semaphore(0);
		AbstractJPCSC.AbstractExecutor executor = new AbstractJPCSC.BeginTransactionExecutor(
				timeout, sync, card);
		AbstractJPCSC.Waiter waiter = new AbstractJPCSC.Waiter(timeout, sync);
		executor.start();
		waiter.run();
		if (!executor.isSuccess()) {
			PCSCException ex = executor.getException();
			throw (ex != null) ? ex : new PCSCException(
					"SCardBeginTransaction", "beginTransaction timed out",
					-1L);
		}
	}

	private static class BeginTransactionExecutor
			extends
				AbstractJPCSC.AbstractExecutor {

		private long card = 0;

		public BeginTransactionExecutor(final int timeout, final Semaphore sync,
				final long card) {
			super(timeout, sync);
			this.card = card;
		}

		public void run() {
			long startTime = System.currentTimeMillis();
			try {
				PCSC.SCardBeginTransaction(this.card);
				synchronized (this) {
					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed >= this.timeout) {
						try {
							PCSC.SCardEndTransaction(this.card, 0);
						} catch (PCSCException ex) {
							// do nothing
						}
					} else {
						this.success = true;
					}
				}
			} catch (PCSCException ex) {
				this.ex = ex;
			}
			this.sync.release();
		}
	}

	@Override
	public void endTransaction(long card, int disposition)
			throws PCSCException, IllegalArgumentException {
		if (disposition != 3 && disposition != 0 && disposition != 1
				&& disposition != 2) {
			throw new IllegalArgumentException("unknown disposition given");
		}
		PCSC.SCardEndTransaction(card, disposition);
	}

	@Override
	public final void cancel(long context) throws PCSCException {
		PCSC.SCardCancel(context);
	}

	@Override
	public final byte[] getAttrib(long card, int attribId) throws PCSCException {
		return getAttrib(card, attribId, 10000);
	}

	@Override
	public final void setAttrib(long card, int attribId, byte[] attributeData)
			throws PCSCException, IllegalArgumentException {
		if (attributeData == null) {
			throw new IllegalArgumentException(
					"new attribute value not permitted as null");
		}
		PCSC.SCardSetAttrib(card, attribId, attributeData);
	}

	static class Waiter extends Thread {

		private long timeout = 0;
		private Semaphore sync = null;
		private boolean interrupted = false;
		private long elapsedTime = 0;

		public Waiter(long timeout, Semaphore sync)
				throws IllegalArgumentException {
			if (timeout < 0) {
				throw new IllegalArgumentException(
						"negative timeout not permitted");
			}
			if (sync == null) {
				throw new IllegalArgumentException(
						"semaphore not permitted as null");
			}
			this.timeout = (long) (timeout * 1.05);
			this.sync = sync;
		}

		public void run() {
			boolean success = false;
			long startTime = System.currentTimeMillis();
			try {
				while (!success && elapsedTime < timeout) {
					success = this.sync.tryAcquire(timeout - elapsedTime,
							TimeUnit.MILLISECONDS);
					elapsedTime = System.currentTimeMillis() - startTime;
				}
			} catch (InterruptedException ex) {
				this.interrupted = true;
				elapsedTime = System.currentTimeMillis() - startTime;
			}
		}

		public boolean isInterrupted() {
			return this.interrupted;
		}

		public long getElapsedTime() {
			return elapsedTime;
		}
	}

	static abstract class AbstractExecutor extends Thread {

		protected int timeout = 0;
		protected Semaphore sync = null;
		protected boolean success = false;
		protected PCSCException ex = null;

		public AbstractExecutor(final int timeout, final Semaphore sync)
				throws IllegalArgumentException {
			if (timeout < 0) {
				throw new IllegalArgumentException(
						"negative timeout not permitted");
			}
			if (sync == null) {
				throw new IllegalArgumentException(
						"semaphore not permitted as null");
			}
			this.timeout = timeout;
			this.sync = sync;
		}

		public final synchronized boolean isSuccess() {
			return success;
		}

		public final PCSCException getException() {
			return ex;
		}

		public abstract void run();
	}
}
