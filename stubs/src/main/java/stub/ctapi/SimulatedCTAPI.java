/*
 * Stand-in for a CT-API card reader with its driver library (the native CT-API driver behind the
 * jsb bridge cannot be had): a JCTAPI whose terminals are simulated readers with ICC slots holding
 * simulated cards (stub.smartcardio.SimulatedSmartCard).
 *
 * Commands to the terminal (destination 1) are CT-BCS commands (CLA 20): RESET CT (11), REQUEST
 * ICC (12), GET STATUS (13: ICC status DO 80, functional units DO 81, manufacturer DO 46) and EJECT
 * ICC (15); other instructions give 6D 00. With the system property simcard.pinpad.pin (the digits
 * typed on the keypad) the reader is a class 3 reader: its functional units add display (40) and
 * keyboard (50), and PERFORM VERIFICATION (18) puts those digits into the card command given and
 * sends it to the card. Commands to an ICC (destination 0 = ICC 1, 2-14 = ICC n)
 * go to the card in that slot; a card not yet activated is activated first, as drivers that power
 * the card on demand do. As CT_data, a response longer than the response buffer gives ERR_MEMORY.
 */
package stub.ctapi;

import de.dalrefen.java.Support;
import de.dalrefen.java.ctapi.JCTAPI;
import de.dalrefen.java.impl.AbstractJUno;
import de.dalrefen.jni.ctapi.CTAPIException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedPinPad;
import stub.smartcardio.SimulatedSmartCard;

public class SimulatedCTAPI extends AbstractJUno<CTAPIException> implements JCTAPI {

    /** The digits typed on the keypad of a class 3 reader: those of the PC/SC PIN pad. */
    static final String PROPERTY_PIN = SimulatedPinPad.PROPERTY_PIN;

    /** CTM (country code ZZ, manufacturer SIM), CTT, CTSV of the manufacturer DO. */
    private static final byte[] MANUFACTURER = "ZZSIMCTSIM1.0.0".getBytes(StandardCharsets.ISO_8859_1);

    private final SimulatedSmartCard[] slots;
    private final boolean[] activated;
    private final Set<String> connections = new HashSet<>();

    /**
     * @param slots the cards in ICC 1, 2, ...; null for an empty slot
     */
    public SimulatedCTAPI(SimulatedSmartCard... slots) {
	super(Support.ALL_SYSTEMS_LIST, Support.ALL_VERSIONS_LIST);
	if (slots.length < 1 || slots.length > 14) {
	    throw new IllegalArgumentException("1-14 ICC slots");
	}
	this.slots = slots.clone();
	this.activated = new boolean[slots.length];
    }

    @Override
    public synchronized boolean isConnected(long libraryHandle, int terminalNo) {
	return connections.contains(libraryHandle + "/" + terminalNo);
    }

    @Override
    public synchronized void connect(long libraryHandle, int terminalNo, int port) throws CTAPIException {
	if (libraryHandle < 0 || terminalNo < 0 || port < 0) {
	    throw new IllegalArgumentException("illegal handle, terminal number or port");
	}
	if (!connections.add(libraryHandle + "/" + terminalNo)) {
	    throw new IllegalStateException("terminal already connected, terminal number used before");
	}
    }

    @Override
    public synchronized void disconnect(long libraryHandle, int terminalNo) throws CTAPIException {
	if (!connections.remove(libraryHandle + "/" + terminalNo)) {
	    throw new IllegalStateException("terminal not connected yet");
	}
	Arrays.fill(activated, false);
    }

    @Override
    public synchronized byte[] send(long libraryHandle, int terminalNo, int source, int destination, byte[] sendBuffer,
	    Integer responseBufferSize) throws CTAPIException {
	if (sendBuffer == null || sendBuffer.length == 0 || responseBufferSize == null || responseBufferSize < 1) {
	    throw new IllegalArgumentException("send buffer and response buffer size expected");
	}
	if (!isConnected(libraryHandle, terminalNo)) {
	    throw new IllegalStateException("terminal not connected yet");
	}
	if (source != SAD_HOST || destination < 0 || destination > slots.length) {
	    throw new CTAPIException("ctData", "illegal source or destination: " + source + "/" + destination, ERR_INVALID);
	}
	byte[] response;
	if (destination == DAD_CT) {
	    response = terminalCommand(sendBuffer);
	} else {
	    int icc = destination == DAD_ICC1 ? 1 : destination;
	    SimulatedSmartCard card = slots[icc - 1];
	    if (card == null) {
		throw new CTAPIException("ctData", "no card in ICC " + icc, ERR_CT);
	    }
	    powerOn(icc, card);
	    response = card.transmit(sendBuffer);
	}
	if (response.length > responseBufferSize) {
	    throw new CTAPIException("ctData", "response of " + response.length + " bytes exceeds the buffer of "
		    + responseBufferSize, ERR_MEMORY);
	}
	return response;
    }

    private byte[] terminalCommand(byte[] c) {
	if (c.length < 4) {
	    return sw(0x6700, null);
	}
	if (c[0] != 0x20) {
	    return sw(0x6E00, null);
	}
	int p1 = c[2] & 0xFF;
	int p2 = c[3] & 0xFF;
	switch (c[1]) {
	    case 0x11: // RESET CT
		if (p1 == 0) {
		    Arrays.fill(activated, false);
		    return sw(0x9000, null);
		}
		return activate(p1, p2, false);
	    case 0x12: // REQUEST ICC
		return activate(p1, p2 & 0x0F, true);
	    case 0x13: // GET STATUS
		return status(p1, p2);
	    case 0x18: // PERFORM VERIFICATION
		return performVerification(p1, c);
	    case 0x15: // EJECT ICC
		if (p1 < 1 || p1 > slots.length) {
		    return sw(0x6A00, null);
		}
		activated[p1 - 1] = false;
		return sw(0x9000, null);
	    default:
		return sw(0x6D00, null);
	}
    }

    /** Reset of the card in ICC icc; answer 00 none, 01 ATR, 02 historical bytes. */
    private byte[] activate(int icc, int answer, boolean request) {
	if (icc < 1 || icc > slots.length || answer > 2) {
	    return sw(0x6A00, null);
	}
	SimulatedSmartCard card = slots[icc - 1];
	if (card == null) {
	    return sw(request ? 0x6200 : 0x6400, null);
	}
	if (request && activated[icc - 1]) {
	    return sw(0x6201, null);
	}
	card.reset();
	activated[icc - 1] = true;
	byte[] atr = card.getATR();
	return sw(0x9001, answer == 1 ? atr : answer == 2 ? historicalBytes(atr) : null);
    }

    /**
     * PERFORM VERIFICATION to ICC icc: the typed digits go into the card command of its
     * command-to-perform DO as the PIN pad puts them (SimulatedPinPad), and that to the card.
     */
    private byte[] performVerification(int icc, byte[] c) {
	String pin = System.getProperty(PROPERTY_PIN);
	if (pin == null) {
	    return sw(0x6D00, null);
	}
	if (icc < 1 || icc > slots.length) {
	    return sw(0x6A00, null);
	}
	SimulatedSmartCard card = slots[icc - 1];
	if (card == null) {
	    return sw(0x6400, null);
	}
	powerOn(icc, card);
	return SimulatedPinPad.performVerification(card::transmit, c, pin);
    }

    /** Activates the card of ICC icc where it is not yet, as drivers that power the card on demand do. */
    private void powerOn(int icc, SimulatedSmartCard card) {
	if (!activated[icc - 1]) {
	    card.reset();
	    activated[icc - 1] = true;
	}
    }

    private byte[] status(int p1, int p2) {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	if (p1 == 0 && p2 == 0x46) {
	    out.write(0x46);
	    out.write(MANUFACTURER.length);
	    out.write(MANUFACTURER, 0, MANUFACTURER.length);
	} else if (p1 == 0 && p2 == 0x81) {
	    boolean class3 = System.getProperty(PROPERTY_PIN) != null;
	    out.write(0x81);
	    out.write(slots.length + (class3 ? 2 : 0));
	    for (int i = 1; i <= slots.length; i++) {
		out.write(i);
	    }
	    if (class3) {
		out.write(0x40);
		out.write(0x50);
	    }
	} else if (p2 == 0x80 && p1 <= slots.length) {
	    out.write(0x80);
	    out.write(p1 == 0 ? slots.length : 1);
	    for (int i = p1 == 0 ? 0 : p1 - 1; i < (p1 == 0 ? slots.length : p1); i++) {
		out.write(slots[i] == null ? 0x00 : activated[i] ? 0x05 : 0x01);
	    }
	} else {
	    return sw(0x6A00, null);
	}
	return sw(0x9000, out.toByteArray());
    }

    /** The historical bytes: after T0 and the interface bytes, T0's low half of them. */
    private static byte[] historicalBytes(byte[] atr) {
	int k = atr[1] & 0x0F;
	int i = 1;
	int y = atr[1] & 0xF0;
	while (true) {
	    int next = i + Integer.bitCount(y);
	    if ((y & 0x80) == 0) {
		i = next;
		break;
	    }
	    y = atr[next] & 0xF0;
	    i = next;
	}
	return Arrays.copyOfRange(atr, i + 1, Math.min(atr.length, i + 1 + k));
    }

    private static byte[] sw(int sw, byte[] data) {
	int n = data == null ? 0 : data.length;
	byte[] r = new byte[n + 2];
	if (n > 0) {
	    System.arraycopy(data, 0, r, 0, n);
	}
	r[n] = (byte) (sw >> 8);
	r[n + 1] = (byte) sw;
	return r;
    }

    @Override
    public CTAPIException mapThrowable(int mode, CTAPIException e) {
	return e;
    }

    /*
     * Entry points of the CT-API driver stand-in (stubs/src/main/c/ctapi-sim.c), which hands CT_init,
     * CT_data and CT_close on to them: one reader per terminal number, its ICC slots holding the
     * cards of the simulated readers (simcard.file, see SimulatedCardTerminal). They return the
     * CT-API return codes; CT_data's response length, if not negative.
     */

    private static final Map<Integer, SimulatedCTAPI> DRIVER_READERS = new HashMap<>();

    public static synchronized int driverInit(int ctn, int pn) throws CTAPIException {
	if (DRIVER_READERS.containsKey(ctn)) {
	    return ERR_INVALID;
	}
	List<SimulatedCardTerminal> readers = SimulatedCardTerminal.getTerminals();
	SimulatedSmartCard[] cards = new SimulatedSmartCard[readers.size()];
	for (int i = 0; i < cards.length; i++) {
	    cards[i] = readers.get(i).getCard();
	}
	SimulatedCTAPI reader = new SimulatedCTAPI(cards);
	reader.connect(0, ctn, pn);
	DRIVER_READERS.put(ctn, reader);
	return OK;
    }

    public static synchronized int driverData(int ctn, int dad, int sad, byte[] command, byte[] response) {
	SimulatedCTAPI reader = DRIVER_READERS.get(ctn);
	if (reader == null) {
	    return ERR_CT;
	}
	try {
	    byte[] answer = reader.send(0, ctn, sad, dad, command, response.length);
	    System.arraycopy(answer, 0, response, 0, answer.length);
	    return answer.length;
	} catch (CTAPIException e) {
	    return (int) e.getCode();
	}
    }

    public static synchronized int driverClose(int ctn) throws CTAPIException {
	SimulatedCTAPI reader = DRIVER_READERS.remove(ctn);
	if (reader == null) {
	    return ERR_CT;
	}
	reader.disconnect(0, ctn);
	return OK;
    }
}
