/*
 * Stand-in for a smart-card reader with a card: the list of simulated readers
 * (javax.smartcardio CardTerminals) with card insertion/removal events for waitForChange.
 */
package stub.smartcardio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * Detects card changes by comparing each reader's change counter with a snapshot from the last
 * waitForChange, which waits on the readers' shared lock. That call's insertions and removals are
 * what list gives for CARD_INSERTION and CARD_REMOVAL; before the first call, those states mean
 * card present and card absent.
 */
public class SimulatedCardTerminals extends CardTerminals {

    /** Change counters of the readers as seen at the end of the last waitForChange, or null before. */
    private Map<SimulatedCardTerminal, Integer> seen;
    private final List<CardTerminal> inserted = new ArrayList<>();
    private final List<CardTerminal> removed = new ArrayList<>();

    @Override
    public List<CardTerminal> list(State state) throws CardException {
	if (state == null) {
	    throw new NullPointerException("state");
	}
	synchronized (SimulatedCardTerminal.LOCK) {
	    List<CardTerminal> result = new ArrayList<>();
	    if (state == State.CARD_INSERTION && seen != null) {
		result.addAll(inserted);
		return result;
	    }
	    if (state == State.CARD_REMOVAL && seen != null) {
		result.addAll(removed);
		return result;
	    }
	    for (SimulatedCardTerminal t : SimulatedCardTerminal.getTerminals()) {
		boolean present = t.isCardPresent();
		if (state == State.ALL || (present && (state == State.CARD_PRESENT || state == State.CARD_INSERTION))
			|| (!present && (state == State.CARD_ABSENT || state == State.CARD_REMOVAL))) {
		    result.add(t);
		}
	    }
	    return result;
	}
    }

    @Override
    public boolean waitForChange(long timeout) throws CardException {
	if (timeout < 0) {
	    throw new IllegalArgumentException("timeout is negative");
	}
	long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
	synchronized (SimulatedCardTerminal.LOCK) {
	    List<SimulatedCardTerminal> terminals = SimulatedCardTerminal.getTerminals();
	    if (seen == null) {
		seen = counters(terminals);
	    }
	    Map<SimulatedCardTerminal, Integer> before = seen;
	    while (counters(terminals).equals(before)) {
		long rest = end - System.currentTimeMillis();
		if (rest <= 0) {
		    inserted.clear();
		    removed.clear();
		    return false;
		}
		try {
		    SimulatedCardTerminal.LOCK.wait(timeout == 0 ? 0 : rest);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    throw new CardException("interrupted", e);
		}
	    }
	    seen = counters(terminals);
	    inserted.clear();
	    removed.clear();
	    for (SimulatedCardTerminal t : terminals) {
		int changes = seen.get(t) - before.get(t);
		if (changes > 0) {
		    if (t.isCardPresent()) {
			inserted.add(t);
			if (changes > 1) {
			    removed.add(t);
			}
		    } else {
			removed.add(t);
		    }
		}
	    }
	    return true;
	}
    }

    private static Map<SimulatedCardTerminal, Integer> counters(List<SimulatedCardTerminal> terminals) {
	Map<SimulatedCardTerminal, Integer> m = new HashMap<>();
	for (SimulatedCardTerminal t : terminals) {
	    m.put(t, t.getChanges());
	}
	return m;
    }
}
