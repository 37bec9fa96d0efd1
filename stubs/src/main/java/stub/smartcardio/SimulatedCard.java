/*
 * Stand-in for a smart-card reader with a card: a connection (javax.smartcardio Card) to the
 * SimulatedSmartCard in a SimulatedCardTerminal. It stays valid until it is disconnected or the
 * card is removed.
 */
package stub.smartcardio;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

public class SimulatedCard extends Card {

    private final SimulatedCardTerminal terminal;
    private final SimulatedSmartCard card;
    private final int generation;
    private final String protocol;
    private final SimulatedCardChannel basicChannel;
    private volatile boolean disconnected;

    SimulatedCard(SimulatedCardTerminal terminal, SimulatedSmartCard card, int generation, String protocol) {
	this.terminal = terminal;
	this.card = card;
	this.generation = generation;
	this.protocol = protocol;
	this.basicChannel = new SimulatedCardChannel(this, 0);
    }

    int generation() {
	return generation;
    }

    SimulatedCardTerminal terminal() {
	return terminal;
    }

    void checkConnected() {
	if (disconnected) {
	    throw new IllegalStateException("Card has been disconnected");
	}
    }

    /** Sends one APDU to the card, waiting while another connection holds exclusive access. */
    byte[] send(byte[] apdu) throws CardException {
	checkConnected();
	if (!terminal.awaitAccess(this)) {
	    throw new CardException("card removed from " + terminal.getName());
	}
	return card.transmit(apdu);
    }

    boolean isValid() {
	return !disconnected && terminal.getChanges() == generation;
    }

    boolean isChannelOpen(int channel) {
	return !disconnected && terminal.getChanges() == generation && card.isOpen(channel);
    }

    @Override
    public ATR getATR() {
	return new ATR(card.getATR());
    }

    @Override
    public String getProtocol() {
	return protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
	checkConnected();
	return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
	byte[] r = send(new byte[] { 0x00, 0x70, 0x00, 0x00, 0x01 });
	if (r.length != 3 || r[1] != (byte) 0x90 || r[2] != 0x00) {
	    throw new CardException("openLogicalChannel() failed, card response: " + SimulatedSmartCard.hexString(r));
	}
	return new SimulatedCardChannel(this, r[0]);
    }

    @Override
    public void beginExclusive() throws CardException {
	checkConnected();
	terminal.beginExclusive(this);
    }

    @Override
    public void endExclusive() throws CardException {
	checkConnected();
	terminal.endExclusive(this);
    }

    /** PC/SC part 10 control commands: a PIN pad where one is set up (SimulatedPinPad), else no features. */
    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
	checkConnected();
	if (command == null) {
	    throw new NullPointerException("command");
	}
	return SimulatedPinPad.control(this, controlCode, command);
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
	if (disconnected) {
	    return;
	}
	disconnected = true;
	try {
	    terminal.endExclusive(this);
	} catch (IllegalStateException | CardException e) {
	    // no exclusive access was held
	}
	if (reset && terminal.getChanges() == generation) {
	    card.reset();
	}
    }

    @Override
    public String toString() {
	return "SimulatedCard in " + terminal.getName() + ", protocol " + protocol + ", state " + (disconnected ? "DISCONNECTED" : "OK");
    }
}
