/*
 * Carries out the PC/SC SCard* calls in Java over javax.smartcardio, keeping two static tables
 * keyed by number handles: contexts, each with a one-element cancel flag, and card connections,
 * each tied to the context that opened it. A caller establishes a context first. Every other call
 * checks its context or card handle and fails with SCARD_E_INVALID_HANDLE when the handle is
 * unknown, and releasing a context drops and disconnects its cards. Failures go through fail,
 * which lets the callback handlers of the PC/SC context see the code and then throws in any case.
 * SCardGetStatusChange polls the readers and waits on the PCSC class monitor, which SCardCancel
 * and SCardReleaseContext notify to end that wait early.
 */
package de.dalrefen.jni.pcsc;

import de.dalrefen.common.system.VersionEnum;
import de.dalrefen.jni.NativeException;
import de.dalrefen.jni.callback.ContextEnum;
import de.dalrefen.jni.callback.PCSCMethodEnum;
import de.dalrefen.jni.callback.impl.CallbackHandlerFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * The PC/SC functions (SCard*), carried out over <code>javax.smartcardio</code> instead of the
 * native bridge. Handles of contexts and cards are numbers as in PC/SC. Return codes other than
 * success are evaluated by the callback handlers, like those of the native bridge.
 * <p>
 * The terminals come from {@link #setTerminalFactory(TerminalFactory)}, else from the factory type
 * named by the system property {@value #PROPERTY_TERMINAL_FACTORY_TYPE} (the JDK's setting name;
 * for example the type of a simulated reader whose provider is registered), else from
 * <code>TerminalFactory.getDefault()</code>.
 */
public final class PCSC {

	/** System property naming the <code>TerminalFactory</code> type to use. */
	public static final String PROPERTY_TERMINAL_FACTORY_TYPE = "javax.smartcardio.TerminalFactory.DefaultType";

	/**
	 * 0 means success; the other codes are handed to fail or report as the code of a failure.
	 */
	public static final int SCARD_S_SUCCESS = 0;
	public static final int SCARD_E_CANCELLED = 0x80100002;
	public static final int SCARD_E_INVALID_HANDLE = 0x80100003;
	public static final int SCARD_E_INVALID_PARAMETER = 0x80100004;
	public static final int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;
	public static final int SCARD_E_UNKNOWN_READER = 0x80100009;
	public static final int SCARD_E_TIMEOUT = 0x8010000A;
	public static final int SCARD_E_SHARING_VIOLATION = 0x8010000B;
	public static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
	public static final int SCARD_E_PROTO_MISMATCH = 0x8010000F;
	public static final int SCARD_E_NOT_TRANSACTED = 0x80100016;
	public static final int SCARD_E_READER_UNAVAILABLE = 0x80100017;
	public static final int SCARD_F_COMM_ERROR = 0x80100013;
	public static final int SCARD_E_NO_SERVICE = 0x8010001D;
	public static final int SCARD_E_UNSUPPORTED_FEATURE = 0x80100022;
	public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
	public static final int SCARD_W_REMOVED_CARD = 0x80100069;

	/**
	 * Bits of the current and event states in SCardGetStatusChange: readState produces IGNORE,
	 * UNKNOWN, EMPTY or PRESENT, optionally with INUSE, and adds CHANGED.
	 */
	public static final int SCARD_STATE_UNAWARE = 0x0000;
	public static final int SCARD_STATE_IGNORE = 0x0001;
	public static final int SCARD_STATE_CHANGED = 0x0002;
	public static final int SCARD_STATE_UNKNOWN = 0x0004;
	public static final int SCARD_STATE_EMPTY = 0x0010;
	public static final int SCARD_STATE_PRESENT = 0x0020;
	public static final int SCARD_STATE_INUSE = 0x0100;

	/**
	 * Reader state bits of SCardStatus; it always sets PRESENT, POWERED and SPECIFIC together,
	 * since it fails when no card is present.
	 */
	public static final int SCARD_ABSENT = 0x0002;
	public static final int SCARD_PRESENT = 0x0004;
	public static final int SCARD_POWERED = 0x0010;
	public static final int SCARD_SPECIFIC = 0x0040;

	/**
	 * connectCard reads SHARE_DIRECT together with no protocols as a direct connection. LEAVE_CARD
	 * as a disposition means disconnect without a reset, and INFINITE as a timeout means wait
	 * without end.
	 */
	public static final int SCARD_SHARE_DIRECT = 3;
	public static final int SCARD_PROTOCOL_T0 = 1;
	public static final int SCARD_PROTOCOL_T1 = 2;
	public static final int SCARD_PROTOCOL_RAW = 4;
	public static final int SCARD_LEAVE_CARD = 0;
	public static final int SCARD_INFINITE = -1;

	/**
	 * The only attributes SCardGetAttrib answers.
	 */
	public static final int SCARD_ATTR_ATR_STRING = 0x00090303;
	public static final int SCARD_ATTR_DEVICE_FRIENDLY_NAME = 0x7FFF0003;

	/**
	 * The single group SCardListReaderGroups reports.
	 */
	private static final String DEFAULT_READER_GROUP = "SCard$DefaultReaders";

	/** How often a waiting SCardGetStatusChange looks at the readers. */
	private static final int POLL_INTERVAL_MS = 50;

	/**
	 * Chosen on first use by getTerminalFactory and kept until setTerminalFactory replaces it;
	 * accessed under the class monitor.
	 */
	private static TerminalFactory terminalFactory = null;

	/**
	 * One counter for both context and card handles, so contexts and cards do not share a number;
	 * it is read and incremented only under the class monitor.
	 */
	private static long nextHandle = 0x10000L;

	/** Context handle to its cancel flag. */
	private static final Map<Long, boolean[]> CONTEXTS = new HashMap<Long, boolean[]>();

	/**
	 * Card handle to connection; entries leave through SCardDisconnect or through
	 * SCardReleaseContext of the owning context.
	 */
	private static final Map<Long, Connection> CARDS = new HashMap<Long, Connection>();

	/** A card connection: the context it belongs to, the reader and the card. */
	private static final class Connection {
		private final long context;
		private final CardTerminal terminal;
		/**
		 * card and protocol are replaced by SCardReconnect; cardRemoved is set during status
		 * polling and cleared by a reconnect.
		 */
		private Card card;
		private int protocol;
		/** the reader was seen empty since the connection was made: its card is gone */
		private boolean cardRemoved;

		private Connection(long context, CardTerminal terminal, Card card, int protocol) {
			this.context = context;
			this.terminal = terminal;
			this.card = card;
			this.protocol = protocol;
		}
	}

	private PCSC() {
	}

	/**
	 * Sets the terminal factory the functions work on (null: choose again as described above).
	 */
	public static synchronized void setTerminalFactory(TerminalFactory factory) {
		// Only later lookups use the new factory; contexts and connections already made keep the
		// terminals they hold.
		terminalFactory = factory;
	}

	private static synchronized TerminalFactory getTerminalFactory() throws PCSCException {
		if (terminalFactory == null) {
			// An empty property counts as unset.
			String type = System.getProperty(PROPERTY_TERMINAL_FACTORY_TYPE);
			if (type == null || type.isEmpty()) {
				terminalFactory = TerminalFactory.getDefault();
			} else {
				try {
					terminalFactory = TerminalFactory.getInstance(type, null);
				} catch (NoSuchAlgorithmException e) {
					// fail always throws, so terminalFactory stays null and the next call tries
					// again. The failure is reported as SCardEstablishContext whichever call
					// triggered the lookup.
					fail(PCSCMethodEnum.SCARD_ESTABLISH_CONTEXT, 0, SCARD_E_NO_SERVICE, "terminal factory " + type + " not available");
				}
			}
		}
		return terminalFactory;
	}

	/**
	 * Lets the callback handlers evaluate a return code, as the native bridge does; a code they
	 * pass throws a plain PCSCException.
	 */
	private static void fail(PCSCMethodEnum method, int step, int code, String message) throws PCSCException {
		// The handlers see the code first and may throw their own exception; if they return, the
		// plain PCSCException is thrown anyway, so fail never returns normally.
		report(method, step, code, message);
		throw new PCSCException(method.getName(), message, code);
	}

	/**
	 * Lets the callback handlers evaluate a return code; returns if they take it for no error.
	 */
	private static void report(PCSCMethodEnum method, int step, int code, String message) throws PCSCException {
		try {
			// The method number is the enum ordinal, so SCardConnect, for example, arrives as 7 in
			// the PC/SC context.
			CallbackHandlerFactoryImpl.getFactory().evaluate(VersionEnum.ORDINAL_VERSION1, ContextEnum.PCSC.ordinal(), method.ordinal(), step, code, message);
		} catch (PCSCException e) {
			// A PCSCException from a handler passes unchanged; any other NativeException is
			// rewrapped with the method name and the original code.
			throw e;
		} catch (NativeException e) {
			throw new PCSCException(method.getName(), e.getMessage(), code);
		}
	}

	/**
	 * Static synchronized methods lock the same class monitor as the synchronized (PCSC.class)
	 * blocks, so calling them inside those blocks just re-enters it.
	 */
	private static synchronized void checkContext(long context, PCSCMethodEnum method) throws PCSCException {
		if (!CONTEXTS.containsKey(context)) {
			fail(method, 0, SCARD_E_INVALID_HANDLE, "invalid context handle");
		}
	}

	private static synchronized Connection getConnection(long card, PCSCMethodEnum method) throws PCSCException {
		Connection connection = CARDS.get(card);
		if (connection == null) {
			fail(method, 0, SCARD_E_INVALID_HANDLE, "invalid card handle");
		}
		// Never null here, because fail throws for an unknown handle.
		return connection;
	}

	private static List<CardTerminal> listTerminals(PCSCMethodEnum method) throws PCSCException {
		try {
			return getTerminalFactory().terminals().list();
		} catch (CardException e) {
			fail(method, 0, SCARD_E_NO_SERVICE, String.valueOf(e.getMessage()));
			// fail always throws, so null is never returned.
			return null;
		}
	}

	/**
	 * Lists the terminals anew on each call and matches the exact name; returns null for an
	 * unknown reader, and each caller picks its own code for that case.
	 */
	private static CardTerminal findTerminal(String reader, PCSCMethodEnum method) throws PCSCException {
		for (CardTerminal terminal : listTerminals(method)) {
			if (terminal.getName().equals(reader)) {
				return terminal;
			}
		}
		return null;
	}

	/**
	 * Copies the result into the buffer (if one is given) and returns the needed length.
	 */
	private static int copyResult(byte[] result, byte[] buffer, PCSCMethodEnum method) throws PCSCException {
		// A null buffer asks only for the length. For example, a 12-byte result with an 8-byte
		// buffer fails at step 1 with SCARD_E_INSUFFICIENT_BUFFER; with a 16-byte buffer the first
		// 12 bytes are filled, the rest stay as they were, and 12 is returned.
		if (buffer != null) {
			if (buffer.length < result.length) {
				fail(method, 1, SCARD_E_INSUFFICIENT_BUFFER, "buffer too small");
			}
			System.arraycopy(result, 0, buffer, 0, result.length);
		}
		return result.length;
	}

	/**
	 * Each string is written in the platform's default charset followed by a zero byte, and one
	 * more zero closes the list: ["A", "BC"] gives A 0 B C 0 0, six bytes, and an empty list gives
	 * a single 0.
	 */
	private static byte[] multiString(List<String> strings) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String s : strings) {
			byte[] b = s.getBytes();
			out.write(b, 0, b.length);
			out.write(0);
		}
		out.write(0);
		return out.toByteArray();
	}

	/**
	 * Maps a failure of javax.smartcardio to a PC/SC code: a removed card, a missing card, or a
	 * communication error.
	 */
	private static int codeOf(Connection connection, CardException e) {
		try {
			// Presence is checked first, so a card pulled out during any operation gives
			// SCARD_W_REMOVED_CARD whatever the exception says; if the reader cannot even answer
			// that, the result is SCARD_E_READER_UNAVAILABLE.
			if (!connection.terminal.isCardPresent()) {
				return SCARD_W_REMOVED_CARD;
			}
		} catch (CardException ignored) {
			return SCARD_E_READER_UNAVAILABLE;
		}
		return e instanceof CardNotPresentException ? SCARD_E_NO_SMARTCARD : SCARD_F_COMM_ERROR;
	}

	private static int protocolValue(Card card) {
		String protocol = card.getProtocol();
		if ("T=0".equals(protocol)) {
			return SCARD_PROTOCOL_T0;
		} else if ("T=1".equals(protocol)) {
			return SCARD_PROTOCOL_T1;
		} else if ("T=CL".equals(protocol)) {
			// Contactless T=CL is reported as T1, so SCardTransmit on such a card expects
			// SCARD_PROTOCOL_T1; DIRECT and unknown protocols give 0.
			return SCARD_PROTOCOL_T1;
		}
		return 0;
	}

	private static Card connectCard(CardTerminal terminal, int shareMode, int protocols) throws CardException {
		String protocol;
		// Only the T0 and T1 bits count. protocols 1 gives "T=0", 2 gives "T=1", and 3 (both) or 4
		// (RAW only) gives "*" for any protocol. SHARE_DIRECT with protocols 2 still connects with
		// "T=1".
		if (shareMode == SCARD_SHARE_DIRECT && protocols == 0) {
			protocol = "DIRECT";
		} else if ((protocols & (SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1)) == SCARD_PROTOCOL_T0) {
			protocol = "T=0";
		} else if ((protocols & (SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1)) == SCARD_PROTOCOL_T1) {
			protocol = "T=1";
		} else {
			protocol = "*";
		}
		return terminal.connect(protocol);
	}

	public static long SCardEstablishContext(int scope, Object reserved1, Object reserved2) throws PCSCException {
		// Resolving the factory first makes an unavailable factory type fail before any handle is
		// handed out.
		getTerminalFactory();
		synchronized (PCSC.class) {
			long handle = nextHandle++;
			// The new context starts with its cancel flag cleared.
			CONTEXTS.put(handle, new boolean[1]);
			return handle;
		}
	}

	public static void SCardReleaseContext(long context) throws PCSCException {
		// Connections are collected under the monitor but disconnected after leaving it, so card
		// I/O does not hold the lock.
		List<Connection> released = new ArrayList<Connection>();
		synchronized (PCSC.class) {
			checkContext(context, PCSCMethodEnum.SCARD_RELEASE_CONTEXT);
			CONTEXTS.remove(context);
			for (Iterator<Connection> it = CARDS.values().iterator(); it.hasNext();) {
				Connection connection = it.next();
				if (connection.context == context) {
					released.add(connection);
					it.remove();
				}
			}
			// Wakes any SCardGetStatusChange of this context; at its next flag check it finds the
			// context gone and fails with SCARD_E_INVALID_HANDLE.
			PCSC.class.notifyAll();
		}
		for (Connection connection : released) {
			try {
				// Released cards are disconnected without a reset.
				connection.card.disconnect(false);
			} catch (CardException ignored) {
				// the card is gone or the reader unavailable: nothing left to release
			}
		}
	}

	/**
	 * Never fails: an unknown or released handle just gives false.
	 */
	public static synchronized boolean SCardIsValidContext(long context) throws PCSCException {
		return CONTEXTS.containsKey(context);
	}

	public static int SCardListReaderGroups(long context, byte[] buffer) throws PCSCException {
		checkContext(context, PCSCMethodEnum.SCARD_LIST_READER_GROUPS);
		return copyResult(multiString(java.util.Collections.singletonList(DEFAULT_READER_GROUP)), buffer, PCSCMethodEnum.SCARD_LIST_READER_GROUPS);
	}

	public static int SCardListReaders(long context, byte[] groups, byte[] buffer) throws PCSCException {
		checkContext(context, PCSCMethodEnum.SCARD_LIST_READERS);
		List<CardTerminal> terminals = listTerminals(PCSCMethodEnum.SCARD_LIST_READERS);
		if (terminals.isEmpty()) {
			// Step 1 when a buffer was given, 0 for a length query. Otherwise the reader names are
			// returned in the factory's order.
			fail(PCSCMethodEnum.SCARD_LIST_READERS, buffer == null ? 0 : 1, SCARD_E_NO_READERS_AVAILABLE, "no readers available");
		}
		List<String> names = new ArrayList<String>();
		for (CardTerminal terminal : terminals) {
			names.add(terminal.getName());
		}
		return copyResult(multiString(names), buffer, PCSCMethodEnum.SCARD_LIST_READERS);
	}

	/**
	 * Reads the state of each reader into its event state (with SCARD_STATE_CHANGED where it
	 * differs from the current state) and returns as soon as one changed, or after the timeout
	 * (milliseconds, -1: infinite) without change.
	 */
	public static void SCardGetStatusChange(long context, int timeout, PCSCReaderState[] states) throws PCSCException {
		checkContext(context, PCSCMethodEnum.SCARD_GET_STATUS_CHANGE);
		if (states == null) {
			fail(PCSCMethodEnum.SCARD_GET_STATUS_CHANGE, 0, SCARD_E_INVALID_PARAMETER, "reader states null");
		}
		// Deadline in milliseconds; with SCARD_INFINITE the wait below does not use it.
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			boolean changed = false;
			// Every state is read in each round, even after one has changed, so all event states
			// are fresh when the call returns.
			for (PCSCReaderState state : states) {
				changed |= readState(state);
			}
			if (changed) {
				return;
			}
			// Infinite timeout: always 50 ms. Otherwise the shorter of 50 ms and the time left.
			// With timeout 120, rounds start at about 0, 50 and 100 ms, then a 20 ms wait, then
			// the next round ends the call. A timeout of 0 reads the states once.
			long wait = timeout == SCARD_INFINITE ? POLL_INTERVAL_MS : Math.min(POLL_INTERVAL_MS, end - System.currentTimeMillis());
			if (wait <= 0) {
				// the handlers take a timeout for no error: the states stay as read
				report(PCSCMethodEnum.SCARD_GET_STATUS_CHANGE, 0, SCARD_E_TIMEOUT, "timeout");
				return;
			}
			synchronized (PCSC.class) {
				boolean[] cancelled = CONTEXTS.get(context);
				if (cancelled == null) {
					fail(PCSCMethodEnum.SCARD_GET_STATUS_CHANGE, 0, SCARD_E_INVALID_HANDLE, "context released");
				}
				// The flag is cleared when seen, so one cancel ends one wait. A cancel made while
				// no call is waiting stays pending and ends the next wait on that context.
				if (cancelled[0]) {
					cancelled[0] = false;
					fail(PCSCMethodEnum.SCARD_GET_STATUS_CHANGE, 0, SCARD_E_CANCELLED, "cancelled");
				}
				try {
					// The wait releases the monitor. When woken, the loop reads the states again
					// before it checks the flags, so a change found then makes the call return
					// normally rather than fail.
					PCSC.class.wait(wait);
				} catch (InterruptedException e) {
					// The interrupt status is restored before the call fails as cancelled.
					Thread.currentThread().interrupt();
					fail(PCSCMethodEnum.SCARD_GET_STATUS_CHANGE, 0, SCARD_E_CANCELLED, "interrupted");
				}
			}
		}
	}

	/**
	 * @return whether the event state differs from the current state
	 */
	private static boolean readState(PCSCReaderState state) throws PCSCException {
		int current = state.getCurrentState();
		if ((current & SCARD_STATE_IGNORE) != 0) {
			// Ignored readers get an event of IGNORE only; their ATR is left untouched.
			state.setEventState(SCARD_STATE_IGNORE);
			return false;
		}
		CardTerminal terminal = findTerminal(state.getName(), PCSCMethodEnum.SCARD_GET_STATUS_CHANGE);
		int event;
		byte[] atr = null;
		if (terminal == null) {
			// A reader name not found reports UNKNOWN with a null ATR.
			event = SCARD_STATE_UNKNOWN;
		} else {
			boolean present;
			try {
				present = terminal.isCardPresent();
			} catch (CardException e) {
				// A reader that cannot report presence is treated as empty.
				present = false;
			}
			if (present) {
				event = SCARD_STATE_PRESENT;
				Connection connection = findConnection(terminal);
				if (connection != null) {
					// Any open connection to this reader, from any context, sets INUSE.
					event |= SCARD_STATE_INUSE;
				}
				// the ATR is the reader's card's; a connection to a card taken out since holds
				// the old one
				if (connection != null && !connection.cardRemoved) {
					atr = connection.card.getATR().getBytes();
				} else {
					atr = readATR(terminal);
				}
			} else {
				event = SCARD_STATE_EMPTY;
				// Every connection to this reader is flagged, so once a card is put in again its
				// ATR is read from the card until SCardReconnect clears the flag.
				markCardRemoved(terminal);
			}
		}
		// current UNAWARE always counts as changed; otherwise current without the CHANGED bit is
		// compared with the new event. For example, current 0x22 (PRESENT|CHANGED) against event
		// 0x20 is unchanged; removing the card gives event 0x10, which counts as changed and
		// becomes 0x12.
		boolean changed = current == SCARD_STATE_UNAWARE || (current & ~SCARD_STATE_CHANGED) != event;
		state.setEventState(changed ? event | SCARD_STATE_CHANGED : event);
		state.setATR(atr);
		return changed;
	}

	private static synchronized void markCardRemoved(CardTerminal terminal) {
		for (Connection connection : CARDS.values()) {
			if (connection.terminal.getName().equals(terminal.getName())) {
				connection.cardRemoved = true;
			}
		}
	}

	/**
	 * Gives the first connection found for the reader, or null if there is none.
	 */
	private static synchronized Connection findConnection(CardTerminal terminal) {
		for (Connection connection : CARDS.values()) {
			if (connection.terminal.getName().equals(terminal.getName())) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * Reads the ATR of a card no one is connected to, leaving the card as it is.
	 */
	private static byte[] readATR(CardTerminal terminal) {
		try {
			// Connects with any protocol and disconnects without a reset; any failure, such as the
			// reader being busy, gives a null ATR.
			Card card = terminal.connect("*");
			byte[] atr = card.getATR().getBytes();
			card.disconnect(false);
			return atr;
		} catch (CardException e) {
			return null;
		}
	}

	/**
	 * @return {card handle, active protocol}
	 */
	public static long[] SCardConnect(long context, String reader, int shareMode, int protocols) throws PCSCException {
		checkContext(context, PCSCMethodEnum.SCARD_CONNECT);
		CardTerminal terminal = findTerminal(reader, PCSCMethodEnum.SCARD_CONNECT);
		if (terminal == null) {
			// Failure codes in order: unknown reader, then no card, and any other connect failure
			// becomes SCARD_E_PROTO_MISMATCH.
			fail(PCSCMethodEnum.SCARD_CONNECT, 0, SCARD_E_UNKNOWN_READER, "unknown reader " + reader);
		}
		Card card = null;
		try {
			card = connectCard(terminal, shareMode, protocols);
		} catch (CardNotPresentException e) {
			fail(PCSCMethodEnum.SCARD_CONNECT, 0, SCARD_E_NO_SMARTCARD, "no card in " + reader);
		} catch (CardException e) {
			fail(PCSCMethodEnum.SCARD_CONNECT, 0, SCARD_E_PROTO_MISMATCH, String.valueOf(e.getMessage()));
		}
		// card is set here, since every catch above ends in fail, which throws.
		int protocol = protocolValue(card);
		synchronized (PCSC.class) {
			long handle = nextHandle++;
			// Tying the connection to its context lets SCardReleaseContext find and close it.
			CARDS.put(handle, new Connection(context, terminal, card, protocol));
			return new long[] { handle, protocol };
		}
	}

	public static void SCardDisconnect(long card, int disposition) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_DISCONNECT);
		synchronized (PCSC.class) {
			// The handle is removed before the disconnect, so it is gone even if the disconnect
			// fails. Any disposition other than LEAVE_CARD resets the card.
			CARDS.remove(card);
		}
		try {
			connection.card.disconnect(disposition != SCARD_LEAVE_CARD);
		} catch (CardException e) {
			fail(PCSCMethodEnum.SCARD_DISCONNECT, 0, codeOf(connection, e), String.valueOf(e.getMessage()));
		}
	}

	/**
	 * @return the active protocol
	 */
	public static int SCardReconnect(long card, int shareMode, int protocols, int initialization) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_RECONNECT);
		try {
			// The old card is disconnected, with a reset unless LEAVE_CARD is given, and then
			// connected again under the same handle. The removed flag and the protocol are
			// refreshed from the new card.
			connection.card.disconnect(initialization != SCARD_LEAVE_CARD);
			connection.card = connectCard(connection.terminal, shareMode, protocols);
			connection.cardRemoved = false;
			connection.protocol = protocolValue(connection.card);
		} catch (CardException e) {
			fail(PCSCMethodEnum.SCARD_RECONNECT, 0, codeOf(connection, e), String.valueOf(e.getMessage()));
		}
		return connection.protocol;
	}

	public static void SCardStatus(long card, EnhancedPCSCReaderState state) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_STATUS);
		boolean present;
		try {
			present = connection.terminal.isCardPresent();
		} catch (CardException e) {
			present = false;
		}
		// A reader that cannot report presence counts as absent here too, which gives
		// SCARD_W_REMOVED_CARD.
		if (!present) {
			fail(PCSCMethodEnum.SCARD_STATUS, 0, SCARD_W_REMOVED_CARD, "card removed");
		}
		state.setName(connection.terminal.getName());
		state.setReaderState(SCARD_PRESENT | SCARD_POWERED | SCARD_SPECIFIC);
		state.setProtocolValue(connection.protocol);
		state.setATR(connection.card.getATR().getBytes());
	}

	/**
	 * @return the length of the response in out
	 */
	public static int SCardControl(long card, int controlCode, byte[] in, byte[] out) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_CONTROL);
		byte[] response = null;
		try {
			// A null input is sent as an empty command. Implementations without control commands
			// throw UnsupportedOperationException, which becomes SCARD_E_UNSUPPORTED_FEATURE.
			response = connection.card.transmitControlCommand(controlCode, in == null ? new byte[0] : in);
		} catch (CardException e) {
			fail(PCSCMethodEnum.SCARD_CONTROL, 0, codeOf(connection, e), String.valueOf(e.getMessage()));
		} catch (UnsupportedOperationException e) {
			fail(PCSCMethodEnum.SCARD_CONTROL, 0, SCARD_E_UNSUPPORTED_FEATURE, String.valueOf(e.getMessage()));
		}
		return copyResult(response, out, PCSCMethodEnum.SCARD_CONTROL);
	}

	/**
	 * @return the length of the response in out
	 */
	public static int SCardTransmit(long card, int protocol, byte[] pci, byte[] command, byte[] out) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_TRANSMIT);
		// The protocol must equal the one recorded at connect or reconnect.
		if (protocol != connection.protocol) {
			fail(PCSCMethodEnum.SCARD_TRANSMIT, 0, SCARD_E_PROTO_MISMATCH, "protocol " + protocol + " not active");
		}
		// The response buffer holds at least 258 bytes, or more if out is longer. A response
		// longer than out then fails in copyResult with SCARD_E_INSUFFICIENT_BUFFER.
		ByteBuffer response = ByteBuffer.allocate(Math.max(out.length, 258));
		try {
			connection.card.getBasicChannel().transmit(ByteBuffer.wrap(command), response);
		} catch (CardException e) {
			fail(PCSCMethodEnum.SCARD_TRANSMIT, 0, codeOf(connection, e), String.valueOf(e.getMessage()));
		} catch (IllegalArgumentException e) {
			fail(PCSCMethodEnum.SCARD_TRANSMIT, 0, SCARD_E_INVALID_PARAMETER, String.valueOf(e.getMessage()));
		}
		// The position is the number of bytes transmit wrote; flip and get copy exactly those
		// bytes.
		byte[] result = new byte[response.position()];
		response.flip();
		response.get(result);
		return copyResult(result, out, PCSCMethodEnum.SCARD_TRANSMIT);
	}

	public static void SCardBeginTransaction(long card) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_BEGIN_TRANSACTION);
		try {
			connection.card.beginExclusive();
		} catch (IllegalStateException e) {
			// An IllegalStateException, and a CardException that codeOf maps to a communication
			// error, are both reported as SCARD_E_SHARING_VIOLATION; removed-card and reader codes
			// pass through.
			fail(PCSCMethodEnum.SCARD_BEGIN_TRANSACTION, 0, SCARD_E_SHARING_VIOLATION, String.valueOf(e.getMessage()));
		} catch (CardException e) {
			int code = codeOf(connection, e);
			fail(PCSCMethodEnum.SCARD_BEGIN_TRANSACTION, 0, code == SCARD_F_COMM_ERROR ? SCARD_E_SHARING_VIOLATION : code, String.valueOf(e.getMessage()));
		}
	}

	public static void SCardEndTransaction(long card, int disposition) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_END_TRANSACTION);
		try {
			connection.card.endExclusive();
		} catch (IllegalStateException e) {
			// endExclusive without exclusive access throws IllegalStateException, which is
			// reported as SCARD_E_NOT_TRANSACTED.
			fail(PCSCMethodEnum.SCARD_END_TRANSACTION, 0, SCARD_E_NOT_TRANSACTED, String.valueOf(e.getMessage()));
		} catch (CardException e) {
			fail(PCSCMethodEnum.SCARD_END_TRANSACTION, 0, codeOf(connection, e), String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Ends a waiting SCardGetStatusChange of the context.
	 */
	public static void SCardCancel(long context) throws PCSCException {
		synchronized (PCSC.class) {
			checkContext(context, PCSCMethodEnum.SCARD_CANCEL);
			// Sets the flag and wakes the waiters; the flag stays set until a SCardGetStatusChange
			// on this context sees it.
			CONTEXTS.get(context)[0] = true;
			PCSC.class.notifyAll();
		}
	}

	/**
	 * @return the length of the attribute (copied into buffer when one is given)
	 */
	public static int SCardGetAttrib(long card, int attribute, byte[] buffer) throws PCSCException {
		Connection connection = getConnection(card, PCSCMethodEnum.SCARD_GET_ATTRIB);
		byte[] value = null;
		if (attribute == SCARD_ATTR_ATR_STRING) {
			// The ATR comes from the card object of the connection, so it stays as it was at
			// connect or reconnect time.
			value = connection.card.getATR().getBytes();
		} else if (attribute == SCARD_ATTR_DEVICE_FRIENDLY_NAME) {
			value = multiString(java.util.Collections.singletonList(connection.terminal.getName()));
			// The second terminating zero is dropped: "R1" gives R 1 0 0 from multiString and R 1
			// 0, three bytes, here.
			value = java.util.Arrays.copyOf(value, value.length - 1);
		} else {
			fail(PCSCMethodEnum.SCARD_GET_ATTRIB, 0, SCARD_E_UNSUPPORTED_FEATURE, "attribute 0x" + Integer.toHexString(attribute) + " not supported");
		}
		return copyResult(value, buffer, PCSCMethodEnum.SCARD_GET_ATTRIB);
	}

	public static void SCardSetAttrib(long card, int attribute, byte[] value) throws PCSCException {
		// The handle is checked first, so an invalid handle gives SCARD_E_INVALID_HANDLE; a valid
		// one always fails with SCARD_E_UNSUPPORTED_FEATURE.
		getConnection(card, PCSCMethodEnum.SCARD_SET_ATTRIB);
		fail(PCSCMethodEnum.SCARD_SET_ATTRIB, 0, SCARD_E_UNSUPPORTED_FEATURE, "attribute 0x" + Integer.toHexString(attribute) + " not settable");
	}
}
