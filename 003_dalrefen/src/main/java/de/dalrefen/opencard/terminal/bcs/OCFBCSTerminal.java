package de.dalrefen.opencard.terminal.bcs;

import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.impl.CommandImpl;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.bcs.ICCStatusDO;
import de.dalrefen.basecard.terminal.bcs.impl.JCTAPITerminalImpl;
import de.dalrefen.jni.ctapi.CTAPIConstants;
import de.dalrefen.userconf.xml.SCDriverTypes;

import java.util.List;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;

/**
 * An OpenCard terminal over a CT-API reader ({@link JCTAPITerminalImpl}): one slot per ICC
 * interface of the reader (slot n is ICC n+1), polled for cards with GET STATUS.
 */
public class OCFBCSTerminal extends AbstractOCFBCSTerminal implements Pollable {

	protected final JCTAPITerminalImpl bcsTerminal;

	private CardID[] cardIDs = new CardID[0];

	private boolean closed = true;

	private final Object pollLock = new Object();

	/**
	 * @param address where the reader is reached (the CT-API library, terminal number and port)
	 */
	public OCFBCSTerminal(String name, String address, JCTAPITerminalImpl bcsTerminal) throws CardTerminalException {
		super(name, SCDriverTypes.CTAPI.name(), address);
		this.bcsTerminal = bcsTerminal;
	}

	@Override
	public JCTAPITerminalImpl getBCSTerminal() {
		return bcsTerminal;
	}

	/**
	 * Connects the reader (CT_init), adds a slot per ICC interface and has the registry poll it.
	 */
	@Override
	public synchronized void open() throws CardTerminalException {
		try {
			bcsTerminal.connect();
			if (getSlots() == 0) {
				addSlots(bcsTerminal.getICCUnitList().size());
				cardIDs = new CardID[getSlots()];
			}
		} catch (BTerminalException | RuntimeException e) {
			throw translate(e);
		}
		closed = false;
		CardTerminalRegistry.getRegistry().addPollable(this);
	}

	/**
	 * Stops the polling, tells of the cards still in the reader as removed and disconnects it
	 * (CT_close).
	 */
	@Override
	public void close() throws CardTerminalException {
		synchronized (pollLock) {
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
				CardTerminalRegistry.getRegistry().removePollable(this);
			}
		}
		for (int slot = 0; slot < cardIDs.length; slot++) {
			if (cardIDs[slot] != null) {
				cardIDs[slot] = null;
				cardRemoved(slot);
			}
		}
		try {
			bcsTerminal.disconnect();
		} catch (BTerminalException e) {
			throw translate(e);
		}
	}

	@Override
	public synchronized boolean isCardPresent(int slotID) {
		return slotID >= 0 && slotID < cardIDs.length && cardIDs[slotID] != null;
	}

	@Override
	public synchronized CardID getCardID(int slotID) {
		return isCardPresent(slotID) ? cardIDs[slotID] : null;
	}

	/**
	 * Compares the ICC status of each slot with the cards known; a card new in a slot is reset
	 * (its ATR gives the card identification) and told of as inserted, a card gone as removed. One
	 * poll at a time, so that a poll returns only after the changes another one found are told of.
	 */
	@Override
	public void poll() throws CardTerminalException {
		synchronized (pollLock) {
			pollOnce();
		}
	}

	private void pollOnce() throws CardTerminalException {
		List<ICCStatusDO> status;
		synchronized (this) {
			if (closed) {
				return;
			}
			try {
				status = bcsTerminal.getICCStatusList();
			} catch (BTerminalException | RuntimeException e) {
				throw translate(e);
			}
		}
		for (int slot = 0; slot < cardIDs.length && slot < status.size(); slot++) {
			boolean present = status.get(slot).isCardPresent();
			if (present && cardIDs[slot] == null) {
				synchronized (this) {
					cardIDs[slot] = internalReset(slot, 0);
				}
				cardInserted(slot);
			} else if (!present && cardIDs[slot] != null) {
				synchronized (this) {
					cardIDs[slot] = null;
				}
				cardRemoved(slot);
			}
		}
	}

	/**
	 * Resets the card in the slot (RESET CT for its ICC, answer: the ATR).
	 */
	@Override
	protected CardID internalReset(int slotID, int ms) throws CardTerminalException {
		try {
			Response response = bcsTerminal.resetICC(slotID + 1, 1);
			return new CardID(this, slotID, response.getData());
		} catch (BTerminalException | RuntimeException e) {
			throw translate(e);
		}
	}

	/**
	 * Sends the command to the card of the slot, with the largest response buffer the driver
	 * takes.
	 */
	@Override
	protected ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu, int ms) throws CardTerminalException {
		try {
			return new ResponseAPDU(bcsTerminal.sendCardCommand(slotID + 1, new CommandImpl(capdu.getBytes()),
					(int) CTAPIConstants.MAXIMUM_OUTPUT_BUFFER).getRaw());
		} catch (BTerminalException | RuntimeException e) {
			throw translate(e);
		}
	}

	protected CardTerminalException translate(Exception e) {
		return new CardTerminalException(getName() + ": " + e.getMessage(), this);
	}
}
