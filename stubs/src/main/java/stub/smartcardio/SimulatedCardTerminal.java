/*
 * Stand-in for a smart-card reader with a card: a simulated reader (javax.smartcardio
 * CardTerminal) holding a SimulatedSmartCard. Tests take the card out and put it back with
 * removeCard() / insertCard(); CardTerminal.waitForCardPresent/Absent and
 * CardTerminals.waitForChange see these events.
 *
 * The readers are made once from the system property simcard.file (see SimulatedTerminalFactory):
 * one reader "Simulated Reader <n>" per data file.
 */
package stub.smartcardio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

public class SimulatedCardTerminal extends CardTerminal {

    /** Monitor of all readers: card events and exclusive access wait on it. */
    static final Object LOCK = new Object();

    private static List<SimulatedCardTerminal> terminals;

    private final String name;
    private SimulatedSmartCard card;
    private SimulatedSmartCard lastCard;
    /** Counts insertions and removals; a connection is valid only for the value it was made with. */
    private int changes;
    /** The current connection, or null. */
    private SimulatedCard connection;
    /** Connection holding exclusive access, or null. */
    private SimulatedCard exclusiveOwner;

    public SimulatedCardTerminal(String name, SimulatedSmartCard card) {
	this.name = name;
	this.card = card;
	this.lastCard = card;
    }

    /**
     * The simulated readers, made on first use from the system property simcard.file (data
     * files separated by commas, "classpath:" for a class path resource; default
     * classpath:/simcard/sample-card.properties). The entry "none" gives a reader without a card.
     */
    public static List<SimulatedCardTerminal> getTerminals() {
	synchronized (LOCK) {
	    if (terminals == null) {
		List<SimulatedCardTerminal> list = new ArrayList<>();
		String files = System.getProperty(SimulatedTerminalFactory.PROPERTY_FILE, SimulatedTerminalFactory.DEFAULT_FILE);
		for (String file : files.split(",")) {
		    if (file.isBlank()) {
			continue;
		    }
		    try {
			SimulatedSmartCard c = "none".equals(file.trim()) ? null : SimulatedSmartCard.load(file.trim());
			list.add(new SimulatedCardTerminal("Simulated Reader " + list.size(), c));
		    } catch (IOException e) {
			throw new IllegalStateException("cannot load simulated card " + file, e);
		    }
		}
		terminals = Collections.unmodifiableList(list);
	    }
	    return terminals;
	}
    }

    /** The reader with that name, or null. */
    public static SimulatedCardTerminal getTerminal(String name) {
	for (SimulatedCardTerminal t : getTerminals()) {
	    if (t.getName().equals(name)) {
		return t;
	    }
	}
	return null;
    }

    /** The first reader. */
    public static SimulatedCardTerminal getTerminal() {
	return getTerminals().get(0);
    }

    /** Takes the card out of the reader. */
    public void removeCard() {
	synchronized (LOCK) {
	    if (card != null) {
		card = null;
		exclusiveOwner = null;
		changes++;
		LOCK.notifyAll();
	    }
	}
    }

    /** Puts the card last held back into the reader (powered up anew, PIN counters kept). */
    public void insertCard() {
	insertCard(lastCard);
    }

    /** Puts another card into the reader (the one there is removed first). */
    public void insertCard(SimulatedSmartCard newCard) {
	if (newCard == null) {
	    throw new IllegalArgumentException("no card");
	}
	synchronized (LOCK) {
	    removeCard();
	    newCard.reset();
	    card = newCard;
	    lastCard = newCard;
	    changes++;
	    LOCK.notifyAll();
	}
    }

    /** The card in the reader, or null. */
    public SimulatedSmartCard getCard() {
	synchronized (LOCK) {
	    return card;
	}
    }

    int getChanges() {
	synchronized (LOCK) {
	    return changes;
	}
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public Card connect(String protocol) throws CardException {
	if (protocol == null) {
	    throw new NullPointerException("protocol");
	}
	synchronized (LOCK) {
	    if (card == null) {
		throw new CardNotPresentException("No card present in " + name);
	    }
	    String p;
	    if ("*".equals(protocol)) {
		p = card.getProtocol();
	    } else if (protocol.equals("T=0") || protocol.equals("T=1") || protocol.equals("T=CL") || protocol.equals("DIRECT")) {
		p = protocol;
	    } else {
		throw new IllegalArgumentException("Unsupported protocol " + protocol);
	    }
	    // as with the platform's PC/SC provider, a reader has one connection at a time
	    if (connection != null && connection.isValid()) {
		if (!"*".equals(protocol) && !protocol.equals(connection.getProtocol())) {
		    throw new CardException("Cannot connect using " + protocol + ", connection already established using " + connection.getProtocol());
		}
		return connection;
	    }
	    connection = new SimulatedCard(this, card, changes, p);
	    return connection;
	}
    }

    @Override
    public boolean isCardPresent() {
	synchronized (LOCK) {
	    return card != null;
	}
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
	return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
	return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
	if (timeout < 0) {
	    throw new IllegalArgumentException("timeout is negative");
	}
	long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
	synchronized (LOCK) {
	    while ((card != null) != present) {
		long rest = end - System.currentTimeMillis();
		if (rest <= 0) {
		    return false;
		}
		try {
		    LOCK.wait(timeout == 0 ? 0 : rest);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    throw new CardException("interrupted", e);
		}
	    }
	    return true;
	}
    }

    /** Waits until no other connection holds exclusive access; false when the card is gone. */
    boolean awaitAccess(SimulatedCard connection) throws CardException {
	synchronized (LOCK) {
	    while (exclusiveOwner != null && exclusiveOwner != connection && connection.generation() == changes) {
		try {
		    LOCK.wait();
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    throw new CardException("interrupted", e);
		}
	    }
	    return connection.generation() == changes;
	}
    }

    void beginExclusive(SimulatedCard connection) throws CardException {
	synchronized (LOCK) {
	    if (exclusiveOwner == connection) {
		throw new CardException("exclusive access already held by this connection");
	    }
	    if (!awaitAccess(connection)) {
		throw new CardException("card removed");
	    }
	    exclusiveOwner = connection;
	}
    }

    void endExclusive(SimulatedCard connection) throws CardException {
	synchronized (LOCK) {
	    if (connection.generation() != changes) {
		throw new CardException("card removed");
	    }
	    if (exclusiveOwner != connection) {
		throw new IllegalStateException("exclusive access not held by this connection");
	    }
	    exclusiveOwner = null;
	    LOCK.notifyAll();
	}
    }

    @Override
    public String toString() {
	return "SimulatedCardTerminal: " + name;
    }
}
