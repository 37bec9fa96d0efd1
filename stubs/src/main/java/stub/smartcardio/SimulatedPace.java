/*
 * Stand-in for a smart-card reader with a card: the card side of PACE (BSI TR-03110, generic
 * mapping over ECDH with AES) and of the secure messaging that follows it, for the simulated card
 * (SimulatedSmartCard). The card computes with its own random nonce and ephemeral keys.
 *
 * Card data (see simcard/epa-card.properties):
 *   pace.password.<hex ref>=<text>        PACE password: 01 MRZ (not supported), 02 CAN, 03 PIN, 04 PUK
 *   pace.password.<hex ref>.retries=<n>   retry counter (default 3); PACE with a wrong password counts down;
 *                                         the PIN (03) with one try left needs a session opened with the CAN
 *   pace.parameterId=<n>                  standardized domain parameters (TR-03110 part 3; default 13,
 *                                         brainpoolP256r1), as named in EF.CardAccess
 *
 * Commands: MSE:Set AT (00 22 C1 A4; 63Cx when the password's counter is below its maximum),
 * GENERAL AUTHENTICATE (10/00 86 00 00) in four steps, then every command in secure messaging
 * (CLA with bits 0C: DO 87/97/8E in, DO 87/99/8E out, send sequence counter from 0), in which
 * RESET RETRY COUNTER (00 2C 02/03 <ref>) changes or unblocks a PACE password.
 */
package stub.smartcardio;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

final class SimulatedPace {

    private static final String[] CURVES = { "secp192r1", "brainpoolp192r1", "secp224r1", "brainpoolp224r1", "secp256r1", "brainpoolp256r1",
	    "brainpoolp320r1", "secp384r1", "brainpoolp384r1", "brainpoolp512r1", "secp521r1" };

    /** A PACE password with its retry counter. */
    private static final class Password {
	byte[] value;
	int max = 3;
	int left = 3;
    }

    private final Map<Integer, Password> passwords = new HashMap<>();
    private final X9ECParameters curve;
    private final SecureRandom random = new SecureRandom();

    // a PACE run
    private byte[] oid;
    private int passwordRef = -1;
    private int keyLength;
    private int step;
    private BigInteger nonce;
    private ECPoint mappedG;
    private BigInteger ephemeralKey;
    private byte[] terminalKey;
    private byte[] ownKey;
    private byte[] runEnc;
    private byte[] runMac;

    // the secure messaging session
    private byte[] kEnc;
    private byte[] kMac;
    private byte[] ssc;
    /** The password of the PACE run that opened the session. */
    private int sessionRef = -1;

    private SimulatedPace(Properties p) {
	int id = Integer.parseInt(p.getProperty("pace.parameterId", "13").trim());
	if (id < 8 || id > 18) {
	    throw new IllegalArgumentException("unsupported PACE parameter ID " + id);
	}
	curve = ECNamedCurveTable.getByName(CURVES[id - 8]);
	for (String name : p.stringPropertyNames()) {
	    if (name.startsWith("pace.password.")) {
		String[] parts = name.substring("pace.password.".length()).split("\\.", 2);
		Password pw = passwords.computeIfAbsent(Integer.parseInt(parts[0], 16), r -> new Password());
		String v = p.getProperty(name).trim();
		if (parts.length == 1) {
		    pw.value = v.getBytes(StandardCharsets.ISO_8859_1);
		} else if (parts[1].equals("retries")) {
		    pw.max = Integer.parseInt(v);
		    pw.left = pw.max;
		}
	    }
	}
    }

    /** The PACE part of a card, or null when its data names no PACE password. */
    static SimulatedPace create(Properties p) {
	for (String name : p.stringPropertyNames()) {
	    if (name.startsWith("pace.")) {
		return new SimulatedPace(p);
	    }
	}
	return null;
    }

    /** Power-on: no PACE run, no secure messaging. */
    void reset() {
	step = 0;
	sessionRef = -1;
	kEnc = null;
	kMac = null;
	ssc = null;
    }

    /**
     * Answers PACE commands and unwraps secure messaging (the plain command goes to the card);
     * null for the card's other commands outside secure messaging.
     */
    byte[] transmit(SimulatedSmartCard card, byte[] command) {
	int cla = command[0] & 0xFF;
	if ((cla & 0x0C) == 0x0C && (cla & 0x40) == 0 && kMac != null) {
	    return secureMessaging(card, command);
	}
	return paceCommand(command);
    }

    // ---------------------------------------------------------------- PACE

    private byte[] paceCommand(byte[] command) {
	if (command.length < 4) {
	    return null;
	}
	int ins = command[1] & 0xFF;
	int p1p2 = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
	if (ins == 0x22 && p1p2 == 0xC1A4) {
	    return setAT(new javax.smartcardio.CommandAPDU(command).getData());
	}
	if (ins == 0x2C && kMac != null && passwords.containsKey(command[3] & 0xFF)) {
	    return resetRetryCounter(command[2] & 0xFF, command[3] & 0xFF, new javax.smartcardio.CommandAPDU(command).getData());
	}
	if (ins == 0x86 && p1p2 == 0x0000 && step > 0) {
	    try {
		return generalAuthenticate(new javax.smartcardio.CommandAPDU(command).getData());
	    } catch (Exception e) {
		step = 0;
		return SimulatedSmartCard.sw(0x6A80);
	    }
	}
	return null;
    }

    private byte[] setAT(byte[] data) {
	Map<Integer, byte[]> tlv = tlv(data);
	byte[] o = tlv.get(0x80);
	byte[] ref = tlv.get(0x83);
	if (o == null || ref == null || ref.length != 1) {
	    return SimulatedSmartCard.sw(0x6A80);
	}
	Password pw = passwords.get(ref[0] & 0xFF);
	if (pw == null) {
	    return SimulatedSmartCard.sw(0x6A88);
	}
	int last = o[o.length - 1];
	// id-PACE-ECDH-GM-AES-CBC-CMAC-128/192/256: 0.4.0.127.0.7.2.2.4.2.{2,3,4}
	if (o.length != 10 || o[8] != 0x02 || last < 2 || last > 4) {
	    return SimulatedSmartCard.sw(0x6A80);
	}
	oid = o;
	keyLength = 64 * last;
	passwordRef = ref[0] & 0xFF;
	step = 1;
	if (pw.left == 0) {
	    return SimulatedSmartCard.sw(0x63C0);
	}
	return SimulatedSmartCard.sw(pw.left < pw.max ? 0x63C0 | pw.left : SimulatedSmartCard.SW_OK);
    }

    private byte[] generalAuthenticate(byte[] data) throws Exception {
	Map<Integer, byte[]> in = tlv(tlv(data).getOrDefault(0x7C, new byte[0]));
	Password pw = passwords.get(passwordRef);
	switch (step) {
	case 1: {
	    if (pw.left == 0) {
		return SimulatedSmartCard.sw(0x6983);
	    }
	    // a PIN with one try left is suspended: PACE with it only in a session opened with the CAN
	    if (passwordRef == 0x03 && pw.left == 1 && sessionRef != 0x02) {
		step = 0;
		return SimulatedSmartCard.sw(0x6985);
	    }
	    byte[] s = new byte[16];
	    random.nextBytes(s);
	    nonce = new BigInteger(1, s);
	    byte[] kPi = kdf(pw.value, 3);
	    step = 2;
	    return answer(0x80, aes(Cipher.ENCRYPT_MODE, kPi, new byte[16], s));
	}
	case 2: {
	    ECPoint terminalMapping = curve.getCurve().decodePoint(in.get(0x81));
	    BigInteger sk = privateKey();
	    ECPoint h = terminalMapping.multiply(sk).normalize();
	    mappedG = curve.getG().multiply(nonce).add(h).normalize();
	    step = 3;
	    return answer(0x82, curve.getG().multiply(sk).normalize().getEncoded(false));
	}
	case 3: {
	    terminalKey = in.get(0x83);
	    ECPoint terminal = curve.getCurve().decodePoint(terminalKey);
	    ephemeralKey = privateKey();
	    ownKey = mappedG.multiply(ephemeralKey).normalize().getEncoded(false);
	    ECPoint shared = terminal.multiply(ephemeralKey).normalize();
	    byte[] k = unsigned(shared.getAffineXCoord().toBigInteger(), (curve.getCurve().getFieldSize() + 7) / 8);
	    runEnc = kdf(k, 1);
	    runMac = kdf(k, 2);
	    step = 4;
	    return answer(0x84, ownKey);
	}
	case 4: {
	    step = 0;
	    byte[] token = in.get(0x85);
	    if (token == null || !Arrays.equals(token, authenticationToken(ownKey))) {
		pw.left = Math.max(0, pw.left - 1);
		return SimulatedSmartCard.sw(0x63C0 | pw.left);
	    }
	    pw.left = pw.max;
	    byte[] answer = answer(0x86, authenticationToken(terminalKey));
	    kEnc = runEnc;
	    kMac = runMac;
	    ssc = new byte[16];
	    sessionRef = passwordRef;
	    return answer;
	}
	default:
	    return SimulatedSmartCard.sw(0x6985);
	}
    }

    /**
     * RESET RETRY COUNTER of a PACE password in the session: P1 02 sets a new value (after PACE
     * with that password or the PUK), P1 03 resets the counter (after PACE with the PUK).
     */
    private byte[] resetRetryCounter(int p1, int ref, byte[] data) {
	Password pw = passwords.get(ref);
	boolean puk = sessionRef == 0x04;
	if (p1 == 0x02 && (sessionRef == ref || puk)) {
	    if (data.length == 0) {
		return SimulatedSmartCard.sw(0x6A80);
	    }
	    pw.value = data;
	    pw.left = pw.max;
	    return SimulatedSmartCard.sw(SimulatedSmartCard.SW_OK);
	}
	if (p1 == 0x03 && puk) {
	    pw.left = pw.max;
	    return SimulatedSmartCard.sw(SimulatedSmartCard.SW_OK);
	}
	return SimulatedSmartCard.sw(p1 == 0x02 || p1 == 0x03 ? 0x6982 : 0x6A86);
    }

    private BigInteger privateKey() {
	BigInteger n = curve.getN();
	BigInteger k;
	do {
	    k = new BigInteger(n.bitLength(), random);
	} while (k.signum() == 0 || k.compareTo(n) >= 0);
	return k;
    }

    /** MAC over the public key data object (7F49 with the protocol OID and the point, tag 86). */
    private byte[] authenticationToken(byte[] point) {
	ByteArrayOutputStream inner = new ByteArrayOutputStream();
	inner.writeBytes(SimulatedSmartCard.tlv(0x06, oid));
	inner.writeBytes(SimulatedSmartCard.tlv(0x86, point));
	return Arrays.copyOf(cmac(runMac, SimulatedSmartCard.tlv(0x7F49, inner.toByteArray())), 8);
    }

    private static byte[] answer(int tag, byte[] value) {
	return SimulatedSmartCard.concat(SimulatedSmartCard.tlv(0x7C, SimulatedSmartCard.tlv(tag, value)), SimulatedSmartCard.SW_OK);
    }

    /** KDF of TR-03110: SHA-1 (128-bit keys) or SHA-256 over the secret and a 32-bit counter. */
    private byte[] kdf(byte[] secret, int counter) throws Exception {
	MessageDigest md = MessageDigest.getInstance(keyLength == 128 ? "SHA-1" : "SHA-256");
	md.update(secret);
	md.update(new byte[] { 0, 0, 0, (byte) counter });
	return Arrays.copyOf(md.digest(), keyLength / 8);
    }

    // ---------------------------------------------------------------- secure messaging

    private byte[] secureMessaging(SimulatedSmartCard card, byte[] command) {
	try {
	    javax.smartcardio.CommandAPDU c = new javax.smartcardio.CommandAPDU(command);
	    byte[] body = c.getData();
	    Map<Integer, byte[]> dos = tlv(body);
	    // the answer is protected with the keys of this session, also when it opens another
	    byte[] enc = kEnc;
	    byte[] macKey = kMac;
	    byte[] counter = ssc;
	    byte[] mac = dos.get(0x8E);
	    int macStart = indexOfTag(body, 0x8E);
	    if (mac == null || macStart < 0) {
		return endSession(0x6987);
	    }
	    increment(ssc);
	    byte[] header = pad(Arrays.copyOf(command, 4));
	    byte[] covered = Arrays.copyOf(body, macStart);
	    byte[] input = concat(ssc, header, covered);
	    byte[] expected = Arrays.copyOf(cmac(kMac, covered.length > 0 ? pad(input) : input), 8);
	    if (!Arrays.equals(expected, mac)) {
		return endSession(0x6988);
	    }
	    byte[] data = new byte[0];
	    byte[] cryptogram = dos.get(0x87);
	    if (cryptogram != null) {
		data = unpad(aes(Cipher.DECRYPT_MODE, kEnc, iv(), Arrays.copyOfRange(cryptogram, 1, cryptogram.length)));
	    }
	    byte[] le = dos.get(0x97);
	    int ne = le == null ? 0 : le.length == 1 ? ((le[0] & 0xFF) == 0 ? 256 : le[0] & 0xFF) : new BigInteger(1, le).intValue() == 0 ? 65536
		    : new BigInteger(1, le).intValue();
	    byte[] plain = new javax.smartcardio.CommandAPDU(c.getCLA() & ~0x0C, c.getINS(), c.getP1(), c.getP2(), data, ne).getBytes();
	    byte[] response = card.transmit(plain);
	    ByteArrayOutputStream all = new ByteArrayOutputStream();
	    while (response.length >= 2 && response[response.length - 2] == 0x61) {
		all.writeBytes(Arrays.copyOf(response, response.length - 2));
		response = card.transmit(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, response[response.length - 1] });
	    }
	    all.writeBytes(Arrays.copyOf(response, response.length - 2));
	    byte[] answer = all.toByteArray();
	    increment(counter);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    if (answer.length > 0) {
		out.writeBytes(SimulatedSmartCard.tlv(0x87, concat(new byte[] { 0x01 }, aes(Cipher.ENCRYPT_MODE, enc, aes(Cipher.ENCRYPT_MODE, enc, null, counter), pad(answer)))));
	    }
	    out.writeBytes(SimulatedSmartCard.tlv(0x99, Arrays.copyOfRange(response, response.length - 2, response.length)));
	    byte[] responseMac = Arrays.copyOf(cmac(macKey, pad(concat(counter, out.toByteArray()))), 8);
	    out.writeBytes(SimulatedSmartCard.tlv(0x8E, responseMac));
	    return SimulatedSmartCard.concat(out.toByteArray(), SimulatedSmartCard.SW_OK);
	} catch (Exception e) {
	    return endSession(0x6988);
	}
    }

    private byte[] endSession(int sw) {
	sessionRef = -1;
	kEnc = null;
	kMac = null;
	ssc = null;
	return SimulatedSmartCard.sw(sw);
    }

    private byte[] iv() throws Exception {
	return aes(Cipher.ENCRYPT_MODE, kEnc, null, ssc);
    }

    private static void increment(byte[] counter) {
	for (int i = counter.length - 1; i >= 0; i--) {
	    if (++counter[i] != 0) {
		break;
	    }
	}
    }

    // ---------------------------------------------------------------- helpers

    /** AES-CBC with the IV given, or AES-ECB when it is null; no padding. */
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
	Cipher c = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
	if (iv == null) {
	    c.init(mode, new SecretKeySpec(key, "AES"));
	} else {
	    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	}
	return c.doFinal(data);
    }

    private static byte[] cmac(byte[] key, byte[] data) {
	CMac mac = new CMac(new AESEngine());
	mac.init(new KeyParameter(key));
	mac.update(data, 0, data.length);
	byte[] out = new byte[mac.getMacSize()];
	mac.doFinal(out, 0);
	return out;
    }

    /** ISO/IEC 9797-1 padding method 2 to the AES block size. */
    private static byte[] pad(byte[] data) {
	byte[] r = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
	r[data.length] = (byte) 0x80;
	return r;
    }

    private static byte[] unpad(byte[] data) {
	int i = data.length - 1;
	while (i >= 0 && data[i] == 0) {
	    i--;
	}
	if (i < 0 || data[i] != (byte) 0x80) {
	    throw new IllegalArgumentException("bad padding");
	}
	return Arrays.copyOf(data, i);
    }

    private static byte[] concat(byte[]... parts) {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	for (byte[] p : parts) {
	    b.writeBytes(p);
	}
	return b.toByteArray();
    }

    private static byte[] unsigned(BigInteger v, int length) {
	byte[] b = v.toByteArray();
	byte[] r = new byte[length];
	int n = Math.min(b.length, length);
	System.arraycopy(b, b.length - n, r, length - n, n);
	return r;
    }

    /** One level of BER-TLV (tags of one or two bytes). */
    private static Map<Integer, byte[]> tlv(byte[] d) {
	Map<Integer, byte[]> r = new HashMap<>();
	int i = 0;
	while (i < d.length) {
	    int start = i;
	    int tag = d[i++] & 0xFF;
	    if ((tag & 0x1F) == 0x1F && i < d.length) {
		tag = (tag << 8) | (d[i++] & 0xFF);
	    }
	    if (i >= d.length) {
		break;
	    }
	    int len = d[i++] & 0xFF;
	    if (len == 0x81) {
		len = d[i++] & 0xFF;
	    } else if (len == 0x82) {
		len = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
		i += 2;
	    }
	    if (i + len > d.length || start == i) {
		break;
	    }
	    r.put(tag, Arrays.copyOfRange(d, i, i + len));
	    i += len;
	}
	return r;
    }

    /** Offset of the data object with a one-byte tag at the top level of d, or -1. */
    private static int indexOfTag(byte[] d, int tag) {
	int i = 0;
	while (i < d.length) {
	    int start = i;
	    int t = d[i++] & 0xFF;
	    if (i >= d.length) {
		return -1;
	    }
	    int len = d[i++] & 0xFF;
	    if (len == 0x81) {
		len = d[i++] & 0xFF;
	    } else if (len == 0x82) {
		len = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
		i += 2;
	    }
	    if (t == tag) {
		return start;
	    }
	    i += len;
	}
	return -1;
    }
}
