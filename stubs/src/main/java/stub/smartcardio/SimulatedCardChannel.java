/*
 * Stand-in for a smart-card reader with a card: a logical channel (javax.smartcardio CardChannel)
 * to the SimulatedSmartCard. Like the platform's PC/SC provider it sets the channel number in the
 * class byte and fetches answers announced with 61xx by GET RESPONSE itself (system property
 * simcard.autoGetResponse=false leaves that to the caller).
 */
package stub.smartcardio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SimulatedCardChannel extends CardChannel {

    private final SimulatedCard card;
    private final int channel;
    private volatile boolean closed;

    SimulatedCardChannel(SimulatedCard card, int channel) {
	this.card = card;
	this.channel = channel;
    }

    @Override
    public Card getCard() {
	return card;
    }

    @Override
    public int getChannelNumber() {
	checkOpen();
	return channel;
    }

    private void checkOpen() {
	card.checkConnected();
	if (closed || (channel != 0 && !card.isChannelOpen(channel))) {
	    throw new IllegalStateException("Logical channel has been closed");
	}
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
	checkOpen();
	return new ResponseAPDU(doTransmit(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
	checkOpen();
	byte[] c = new byte[command.remaining()];
	command.get(c);
	byte[] r = doTransmit(c);
	if (response.remaining() < r.length) {
	    throw new IllegalArgumentException("Insufficient space in response buffer");
	}
	response.put(r);
	return r.length;
    }

    /**
     * Unlike the platform's PC/SC provider, which rejects a MANAGE CHANNEL command (INS 70) with
     * an IllegalArgumentException and points to openLogicalChannel(), this stub passes such a
     * command on to the card.
     */
    private byte[] doTransmit(byte[] apdu) throws CardException {
	if (apdu.length < 4) {
	    throw new IllegalArgumentException("command APDU too short");
	}
	byte[] c = apdu.clone();
	c[0] = withChannel(c[0]);
	byte[] r = card.send(c);
	if (!Boolean.parseBoolean(System.getProperty("simcard.autoGetResponse", "true"))) {
	    return r;
	}
	ByteArrayOutputStream all = new ByteArrayOutputStream();
	while (r.length >= 2 && r[r.length - 2] == 0x61) {
	    all.write(r, 0, r.length - 2);
	    r = card.send(new byte[] { withChannel((byte) 0x00), (byte) 0xC0, 0x00, 0x00, r[r.length - 1] });
	}
	all.write(r, 0, r.length);
	return all.toByteArray();
    }

    private byte withChannel(byte cla) {
	if (channel == 0 || (cla & 0x80) != 0) {
	    return cla;
	}
	if (channel <= 3) {
	    return (byte) ((cla & 0xBC) | channel);
	}
	return (byte) ((cla & 0xB0) | 0x40 | (channel - 4));
    }

    @Override
    public void close() throws CardException {
	if (channel == 0) {
	    throw new IllegalStateException("Cannot close basic logical channel");
	}
	if (closed) {
	    return;
	}
	checkOpen();
	closed = true;
	card.send(new byte[] { 0x00, 0x70, (byte) 0x80, (byte) channel });
    }

    @Override
    public String toString() {
	return "SimulatedCardChannel " + channel + " of " + card;
    }
}
