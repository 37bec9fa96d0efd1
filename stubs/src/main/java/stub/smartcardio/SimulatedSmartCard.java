/*
 * Stand-in for a smart-card reader with a card: the simulated card that the simulated reader
 * (SimulatedCardTerminal) holds. It is set up from a data file and computes with its own keys.
 *
 * Data file (Java properties; hex values may contain blanks; see simcard/sample-card.properties):
 *   atr=<hex>                      the whole ATR, or
 *   historical=<hex>               historical bytes only (ATR 3B 0K <historicals>, at most 15 bytes)
 *   protocol=T=1                   protocol reported by Card.getProtocol()
 *   file.<path>=<hex>              a transparent EF; path = FIDs from the MF joined by '/', e.g. 3F00/DF01/C000
 *   file.<path>.base64=<base64>    same, base64 content
 *   file.<path>.cert=<key name>    same, content = DER certificate of that key
 *   file.<path>.record.<n>=<hex>   record n (from 1) of a record EF
 *   file.<path>.record.<n>.retries=<hex ref>@<offset>   the byte at that offset of the record
 *                                  is the current retry counter of the PIN
 *   file.<path>.sfi=<hex>          short EF identifier (READ BINARY / READ RECORD by SFI)
 *   file.<path>.pin=<hex ref>      PIN that must be verified before the EF can be read
 *   df.<path>=                     an (empty) DF; DFs on the way to a file exist anyway
 *   aid.<hex AID>=<path of DF>     DF name for SELECT by AID
 *   pin.<hex ref>=<text>           PIN value (bytes of the text); or pin.<ref>.hex=<hex>
 *   pin.<hex ref>.retries=<n>      retry counter maximum (default 3); pin.<ref>.left=<n> current value
 *   pin.<hex ref>.puk=<hex ref>    PIN that unblocks it (RESET RETRY COUNTER)
 *   key.<name>.ref=<hex>[,<hex>]   key reference(s) named in MSE SET (tag 84, 83 or the file reference 81)
 *   key.<name>.pkcs8=<base64>      private key (PKCS#8, RSA or EC) and
 *   key.<name>.cert=<base64>       its X.509 certificate; or
 *   key.<name>.pkcs12=<file>       PKCS#12 file (relative to the data file), with .alias and .password
 *   key.<name>.pin=<hex ref>       PIN that must be verified before the key is used
 *   key.<name>.pinPerUse=true      the verification is used up by one signature
 *   key.<name>.rawDecipher=true    PSO DECIPHER returns the raw RSA result (cards that sign a
 *                                  host-padded block through DECIPHER), no padding removed
 *   key.<name>.authPrefix=<hex>    bytes put before the answer of an authentication (INTERNAL
 *                                  AUTHENTICATE, PSO 9E 9A) by cards that answer so
 *   key.<name>.usage=sign,decipher,auth   used when no MSE SET chose a key (default: all)
 *   key.<name>.df=<path>           DF the key belongs to: its reference names it only there and in
 *                                  the DFs below, and without MSE SET it serves there (default: the
 *                                  card's keys, named everywhere)
 *   key.<name>.digestInfo=true     PSO COMPUTE DIGITAL SIGNATURE gets the bare hash and the card
 *                                  puts the DigestInfo of the hash of that length before it
 *   alg.<hex ref>=<scheme>         the signature the algorithm reference of MSE SET (tag 89, else
 *                                  80) or the environment of MSE RESTORE (its number) stands for:
 *                                  PKCS1 (type 1 block around the input), PKCS1-<hash> (around the
 *                                  DigestInfo of the bare hash given), PSS-<hash> (RSASSA-PSS over
 *                                  the hash given, MGF1 with that hash, salt as long as the hash);
 *                                  <hash> as the JCA names it (SHA-256, RIPEMD160). Without one,
 *                                  a bare hash gets the DigestInfo of the hash of its length;
 *                                  OAEP-<hash> (PSO DECIPHER: RSAES-OAEP, MGF1 with that hash)
 *   data.<hex P1P2>=<hex>          GET DATA objects
 *   answer.<hex CLA INS P1 P2>=<hex>   fixed data (with 9000) of a proprietary command
 *   lastCommandIns=<hex>           proprietary INS that answers with the last command received
 *   command.<hex CLA INS>=<hex CLA INS P1 P2>   a proprietary command the card runs as that ISO
 *                                  command (same data and Le), e.g. command.8068=002A9E9A
 *
 * Commands: SELECT (FID, child DF/EF, parent, AID, path), READ BINARY (offset or SFI; odd INS B1 with
 * FID and DO 54), READ RECORD,
 * VERIFY (empty VERIFY gives the retry counter 63Cx), CHANGE REFERENCE DATA, RESET RETRY COUNTER,
 * MSE SET/RESTORE, PSO COMPUTE DIGITAL SIGNATURE (RSA as the algorithm chosen says, else PKCS#1
 * type 1 around the input, or raw RSA when the input has the modulus length; ECDSA over the hash
 * as plain r||s), PSO DECIPHER (RSA
 * PKCS#1 v1.5 with padding indicator 00/81; EC: ECDH with the point sent, also as 9C with X and Y
 * under P2 A6), INTERNAL AUTHENTICATE
 * (and PSO 86 80 used the same way), PSO HASH (90 A0, hash given in tag 90; 90 81, the bare hash; signed by the next PSO
 * COMPUTE DIGITAL SIGNATURE without data, which is refused without it), PSO 9E AC with class 80 (hash in tag 90, signed like 9E 9A),
 * GET DATA, GET CHALLENGE, GET RESPONSE (61xx), MANAGE CHANNEL, command chaining; PACE and secure
 * messaging where the data names PACE passwords (pace.*, see SimulatedPace).
 */
package stub.smartcardio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SimulatedSmartCard {

    static final int SW_OK = 0x9000;

    /** Hashes that a card tells by their length (PSO HASH, a bare hash to sign without an algorithm chosen). */
    private static final Map<Integer, String> HASH_BY_LENGTH = Map.of(20, "SHA-1", 28, "SHA-224", 32, "SHA-256", 48, "SHA-384", 64, "SHA-512");

    /** The encoded hash algorithm OIDs of the DigestInfo. */
    private static final Map<String, String> DIGEST_OIDS = Map.of("SHA-1", "06052B0E03021A", "SHA-224", "0609608648016503040204", "SHA-256",
	    "0609608648016503040201", "SHA-384", "0609608648016503040202", "SHA-512", "0609608648016503040203", "RIPEMD160", "06052B24030201");

    private static final Provider BC = new BouncyCastleProvider();

    /** A DF or EF of the card. */
    static final class Node {
	final String path;
	final int fid;
	boolean df;
	byte[] aid;
	byte[] content;
	final TreeMap<Integer, byte[]> records = new TreeMap<>();
	final Map<Integer, int[]> retryCounters = new HashMap<>();
	int sfi = -1;
	int pin = -1;

	Node(String path, boolean df) {
	    this.path = path;
	    this.df = df;
	    this.fid = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1), 16);
	}

	String parent() {
	    int i = path.lastIndexOf('/');
	    return i < 0 ? null : path.substring(0, i);
	}
    }

    /** A PIN (or PUK) with its retry counter. */
    static final class Pin {
	byte[] value;
	int max = 3;
	int left = 3;
	int puk = -1;
	boolean leftSet;
    }

    /** A private key of the card with its certificate. */
    static final class Key {
	final String name;
	final Set<String> refs = new HashSet<>();
	PrivateKey privateKey;
	X509Certificate certificate;
	int pin = -1;
	boolean pinPerUse;
	boolean rawDecipher;
	boolean digestInfo;
	String df;
	byte[] authPrefix = new byte[0];
	Set<String> usage = new HashSet<>(Arrays.asList("sign", "decipher", "auth"));

	Key(String name) {
	    this.name = name;
	}
    }

    /** Per logical channel: current DF/EF and a long answer waiting for GET RESPONSE. */
    static final class ChannelState {
	String currentDF = "3F00";
	String currentEF;
	byte[] pending;
    }

    private final byte[] atr;
    private final String protocol;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, String> aids = new LinkedHashMap<>();
    private final Map<Integer, Pin> pins = new HashMap<>();
    private final List<Key> keys = new ArrayList<>();
    private final Map<String, byte[]> dataObjects = new HashMap<>();
    private final Map<String, byte[]> answers = new HashMap<>();
    private final Map<String, byte[]> aliases = new HashMap<>();
    private final Map<String, String> algorithms = new HashMap<>();
    private final int lastCommandIns;
    private final SimulatedPace pace;
    private final SecureRandom random = new SecureRandom();

    // volatile state of a powered card (cleared by reset)
    private final Map<Integer, ChannelState> channels = new HashMap<>();
    private final Set<Integer> verified = new HashSet<>();
    private final Map<Integer, Key> environment = new HashMap<>();
    private final Map<Integer, String> chosenAlgorithm = new HashMap<>();
    private byte[] lastCommand;
    private byte[] cardHash;
    private ByteArrayOutputStream chain;
    private int chainIns = -1;

    /**
     * Loads a card from a data file. A location starting with "classpath:" is read as a class
     * path resource.
     */
    public static SimulatedSmartCard load(String location) throws IOException {
	Properties p = new Properties();
	Path base = null;
	if (location.startsWith("classpath:")) {
	    String res = location.substring("classpath:".length());
	    try (InputStream in = SimulatedSmartCard.class.getResourceAsStream(res.startsWith("/") ? res : "/" + res)) {
		if (in == null) {
		    throw new IOException("card data not found: " + location);
		}
		p.load(in);
	    }
	} else {
	    Path file = Paths.get(location);
	    try (InputStream in = Files.newInputStream(file)) {
		p.load(in);
	    }
	    base = file.toAbsolutePath().getParent();
	}
	return new SimulatedSmartCard(p, base);
    }

    public SimulatedSmartCard(Properties p, Path baseDir) throws IOException {
	if (p.getProperty("atr") != null) {
	    atr = hex(p.getProperty("atr"));
	} else {
	    byte[] hist = hex(p.getProperty("historical", ""));
	    if (hist.length > 15) {
		throw new IOException("more than 15 historical bytes");
	    }
	    atr = new byte[2 + hist.length];
	    atr[0] = 0x3B;
	    atr[1] = (byte) hist.length;
	    System.arraycopy(hist, 0, atr, 2, hist.length);
	}
	protocol = p.getProperty("protocol", "T=1");
	lastCommandIns = p.getProperty("lastCommandIns") == null ? -1 : Integer.parseInt(p.getProperty("lastCommandIns").trim(), 16);
	pace = SimulatedPace.create(p);
	node("3F00", true);
	try {
	    for (String name : new TreeMap<>(toMap(p)).keySet()) {
		if (name.startsWith("key.")) {
		    loadKey(p, name.substring(4, name.indexOf('.', 4)), baseDir);
		}
	    }
	    for (String name : new TreeMap<>(toMap(p)).keySet()) {
		String v = p.getProperty(name).trim();
		if (name.startsWith("file.")) {
		    loadFile(name.substring(5), v);
		} else if (name.startsWith("df.")) {
		    node(path(name.substring(3)), true);
		} else if (name.startsWith("aid.")) {
		    String path = path(v);
		    node(path, true).aid = hex(name.substring(4));
		    aids.put(hexString(hex(name.substring(4))), path);
		} else if (name.startsWith("pin.")) {
		    loadPin(name.substring(4), v);
		} else if (name.startsWith("data.")) {
		    dataObjects.put(hexString(hex(name.substring(5))), hex(v));
		} else if (name.startsWith("answer.")) {
		    answers.put(hexString(hex(name.substring(7))), hex(v));
		} else if (name.startsWith("command.")) {
		    aliases.put(hexString(hex(name.substring(8))), hex(v));
		} else if (name.startsWith("alg.")) {
		    algorithms.put(hexString(hex(name.substring(4))), v);
		}
	    }
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new IOException("bad card data: " + e, e);
	}
	reset();
    }

    private static Map<String, String> toMap(Properties p) {
	Map<String, String> m = new HashMap<>();
	for (String n : p.stringPropertyNames()) {
	    m.put(n, p.getProperty(n));
	}
	return m;
    }

    private void loadKey(Properties p, String name, Path baseDir) throws Exception {
	for (Key k : keys) {
	    if (k.name.equals(name)) {
		return;
	    }
	}
	Key key = new Key(name);
	String prefix = "key." + name + ".";
	for (String r : p.getProperty(prefix + "ref", "").split(",")) {
	    if (!r.isBlank()) {
		key.refs.add(hexString(hex(r)));
	    }
	}
	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	if (p.getProperty(prefix + "pkcs12") != null) {
	    String file = p.getProperty(prefix + "pkcs12").trim();
	    char[] pw = p.getProperty(prefix + "password", "").toCharArray();
	    KeyStore ks = KeyStore.getInstance("PKCS12");
	    Path path = baseDir == null ? Paths.get(file) : baseDir.resolve(file);
	    try (InputStream in = Files.exists(path) ? Files.newInputStream(path) : SimulatedSmartCard.class.getResourceAsStream(file)) {
		if (in == null) {
		    throw new IOException("PKCS#12 file not found: " + file);
		}
		ks.load(in, pw);
	    }
	    String alias = p.getProperty(prefix + "alias", ks.aliases().nextElement());
	    key.privateKey = (PrivateKey) ks.getKey(alias, pw);
	    key.certificate = (X509Certificate) ks.getCertificate(alias);
	} else {
	    byte[] pkcs8 = Base64.getMimeDecoder().decode(p.getProperty(prefix + "pkcs8"));
	    key.certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(p.getProperty(prefix
		    + "cert"))));
	    String alg = key.certificate.getPublicKey().getAlgorithm();
	    key.privateKey = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}
	if (p.getProperty(prefix + "pin") != null) {
	    key.pin = Integer.parseInt(p.getProperty(prefix + "pin").trim(), 16);
	}
	key.pinPerUse = Boolean.parseBoolean(p.getProperty(prefix + "pinPerUse", "false").trim());
	key.rawDecipher = Boolean.parseBoolean(p.getProperty(prefix + "rawDecipher", "false").trim());
	key.digestInfo = Boolean.parseBoolean(p.getProperty(prefix + "digestInfo", "false").trim());
	key.authPrefix = hex(p.getProperty(prefix + "authPrefix", ""));
	if (p.getProperty(prefix + "df") != null) {
	    key.df = path(p.getProperty(prefix + "df"));
	}
	if (p.getProperty(prefix + "usage") != null) {
	    key.usage = new HashSet<>(Arrays.asList(p.getProperty(prefix + "usage").toLowerCase(Locale.ROOT).split("\\s*,\\s*")));
	}
	keys.add(key);
    }

    private void loadFile(String spec, String v) {
	String[] parts = spec.split("\\.", 2);
	Node n = node(path(parts[0]), false);
	String what = parts.length > 1 ? parts[1] : "";
	if (what.isEmpty()) {
	    n.content = hex(v);
	} else if (what.equals("base64")) {
	    n.content = Base64.getMimeDecoder().decode(v);
	} else if (what.equals("cert")) {
	    n.content = encoded(keyByName(v));
	} else if (what.startsWith("record.") && what.endsWith(".retries")) {
	    String[] refAt = v.split("@");
	    n.retryCounters.put(Integer.parseInt(what.substring(7, what.length() - 8)),
		    new int[] { Integer.parseInt(refAt[0].trim(), 16), Integer.parseInt(refAt[1].trim()) });
	} else if (what.startsWith("record.")) {
	    n.records.put(Integer.parseInt(what.substring(7)), hex(v));
	} else if (what.equals("sfi")) {
	    n.sfi = Integer.parseInt(v, 16);
	} else if (what.equals("pin")) {
	    n.pin = Integer.parseInt(v, 16);
	} else {
	    throw new IllegalArgumentException("unknown file entry: " + spec);
	}
    }

    private static byte[] encoded(Key key) {
	try {
	    return key.certificate.getEncoded();
	} catch (Exception e) {
	    throw new IllegalArgumentException(e);
	}
    }

    private Key keyByName(String name) {
	for (Key k : keys) {
	    if (k.name.equals(name)) {
		return k;
	    }
	}
	throw new IllegalArgumentException("no key " + name);
    }

    private void loadPin(String spec, String v) {
	String[] parts = spec.split("\\.", 2);
	int ref = Integer.parseInt(parts[0], 16);
	Pin pin = pins.computeIfAbsent(ref, r -> new Pin());
	String what = parts.length > 1 ? parts[1] : "";
	switch (what) {
	case "":
	    pin.value = v.getBytes(StandardCharsets.UTF_8);
	    break;
	case "hex":
	    pin.value = hex(v);
	    break;
	case "retries":
	    pin.max = Integer.parseInt(v);
	    if (!pin.leftSet) {
		pin.left = pin.max;
	    }
	    break;
	case "left":
	    pin.left = Integer.parseInt(v);
	    pin.leftSet = true;
	    break;
	case "puk":
	    pin.puk = Integer.parseInt(v, 16);
	    break;
	default:
	    throw new IllegalArgumentException("unknown PIN entry: " + spec);
	}
    }

    /** Normalised path: upper case FIDs from the MF. */
    private static String path(String s) {
	String p = s.trim().toUpperCase(Locale.ROOT);
	return p.startsWith("3F00") ? p : "3F00/" + p;
    }

    private Node node(String path, boolean df) {
	Node n = nodes.get(path);
	if (n == null) {
	    String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : null;
	    if (parent != null) {
		node(parent, true);
	    }
	    n = new Node(path, df);
	    nodes.put(path, n);
	} else if (df) {
	    n.df = true;
	}
	return n;
    }

    public byte[] getATR() {
	return atr.clone();
    }

    public String getProtocol() {
	return protocol;
    }

    /** Power-on state: security status, current files and pending answers are cleared. */
    public synchronized void reset() {
	channels.clear();
	channels.put(0, new ChannelState());
	verified.clear();
	environment.clear();
	chosenAlgorithm.clear();
	lastCommand = null;
	cardHash = null;
	chain = null;
	chainIns = -1;
	if (pace != null) {
	    pace.reset();
	}
    }

    /** Whether a logical channel is open. */
    synchronized boolean isOpen(int channel) {
	return channels.containsKey(channel);
    }

    /** Processes one command APDU and returns the response APDU (data and status word). */
    public synchronized byte[] transmit(byte[] command) {
	byte[] alias = command.length < 4 ? null : aliases.get(hexString(Arrays.copyOf(command, 2)));
	if (alias != null) {
	    command = command.clone();
	    System.arraycopy(alias, 0, command, 0, 4);
	}
	javax.smartcardio.CommandAPDU c;
	try {
	    c = new javax.smartcardio.CommandAPDU(command);
	} catch (IllegalArgumentException e) {
	    return sw(0x6700);
	}
	byte[] paceAnswer = pace == null ? null : pace.transmit(this, command);
	if (paceAnswer != null) {
	    return paceAnswer;
	}
	int cla = c.getCLA();
	int ins = c.getINS();
	int channel = (cla & 0x40) == 0 ? cla & 0x03 : 4 + (cla & 0x0F);
	if (lastCommandIns >= 0 && ins == lastCommandIns) {
	    return lastCommand == null ? sw(0x6985) : respond(channels.get(0), lastCommand, SW_OK, c.getNe());
	}
	if (ins != 0xC0) {
	    lastCommand = command.clone();
	}
	byte[] fixed = answers.get(hexString(Arrays.copyOf(command, 4)));
	if (fixed != null) {
	    return respond(channels.get(0), fixed, SW_OK, c.getNe());
	}
	ChannelState cs = channels.get(channel);
	if (cs == null) {
	    return sw(0x6881);
	}
	if ((cla & 0x80) == 0 && (cla & 0x0C) != 0 && (cla & 0x40) == 0) {
	    return sw(0x6882);
	}
	byte[] data = c.getData();
	if ((cla & 0x10) != 0) {
	    if (chain == null || chainIns != ins) {
		chain = new ByteArrayOutputStream();
		chainIns = ins;
	    }
	    chain.writeBytes(data);
	    return sw(SW_OK);
	}
	if (chain != null) {
	    if (chainIns == ins) {
		chain.writeBytes(data);
		data = chain.toByteArray();
	    }
	    chain = null;
	    chainIns = -1;
	}
	if (ins != 0xC0) {
	    cs.pending = null;
	}
	try {
	    switch (ins) {
	    case 0xA4:
		return select(cs, c.getP1(), c.getP2(), data, c.getNe());
	    case 0xB0:
		return readBinary(cs, c.getP1(), c.getP2(), c.getNe());
	    case 0xB1:
		return readBinaryOdd(cs, c.getP1(), c.getP2(), data, c.getNe());
	    case 0xB2:
		return readRecord(cs, c.getP1(), c.getP2(), c.getNe());
	    case 0x20:
		return verify(c.getP1(), c.getP2(), data);
	    case 0x24:
		return changeReferenceData(c.getP1(), c.getP2(), data);
	    case 0x2C:
		return resetRetryCounter(c.getP1(), c.getP2(), data);
	    case 0x22:
		return manageSecurityEnvironment(cs, c.getP1(), c.getP2(), data);
	    case 0x2A:
		return performSecurityOperation(cs, c.getP1(), c.getP2(), data, c.getNe());
	    case 0x88:
		return internalAuthenticate(cs, data, c.getNe());
	    case 0xCA:
	    case 0xCB:
		byte[] d = dataObjects.get(hexString(new byte[] { (byte) c.getP1(), (byte) c.getP2() }));
		return d == null ? sw(0x6A88) : respond(cs, d, SW_OK, c.getNe());
	    case 0x84:
		byte[] challenge = new byte[c.getNe() == 0 || c.getNe() > 256 ? 8 : c.getNe()];
		random.nextBytes(challenge);
		return respond(cs, challenge, SW_OK, c.getNe());
	    case 0xC0:
		return getResponse(cs, c.getNe());
	    case 0x70:
		return manageChannel(channel, c.getP1(), c.getP2(), c.getNe());
	    default:
		return sw(0x6D00);
	    }
	} catch (RuntimeException e) {
	    return sw(0x6F00);
	}
    }

    // ---------------------------------------------------------------- file system

    private byte[] select(ChannelState cs, int p1, int p2, byte[] data, int ne) {
	Node n;
	switch (p1) {
	case 0x00:
	    if (data.length == 0 || (data.length == 2 && data[0] == 0x3F && data[1] == 0x00)) {
		n = nodes.get("3F00");
	    } else if (data.length == 2) {
		n = findByFid(cs, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
	    } else {
		return sw(0x6A87);
	    }
	    break;
	case 0x01:
	case 0x02:
	    if (data.length != 2) {
		return sw(0x6A87);
	    }
	    n = nodes.get(cs.currentDF + "/" + hexString(data));
	    if (n != null && n.df != (p1 == 0x01)) {
		n = null;
	    }
	    break;
	case 0x03:
	    Node cur = nodes.get(cs.currentDF);
	    n = cur.parent() == null ? null : nodes.get(cur.parent());
	    break;
	case 0x04:
	    n = null;
	    if (data.length == 0) {
		n = nodes.get("3F00");
	    } else {
		String want = hexString(data);
		String path = aids.get(want);
		if (path == null) {
		    for (Map.Entry<String, String> e : aids.entrySet()) {
			if (e.getKey().startsWith(want)) {
			    path = e.getValue();
			    break;
			}
		    }
		}
		if (path != null) {
		    n = nodes.get(path);
		}
	    }
	    break;
	case 0x08:
	case 0x09:
	    if (data.length == 0 || data.length % 2 != 0) {
		return sw(0x6A87);
	    }
	    String start = p1 == 0x08 ? "3F00" : cs.currentDF;
	    String rel = hexString(data).replaceAll("(.{4})(?!$)", "$1/");
	    if (p1 == 0x08 && rel.startsWith("3F00")) {
		rel = rel.length() > 4 ? rel.substring(5) : "";
	    }
	    n = nodes.get(rel.isEmpty() ? start : start + "/" + rel);
	    break;
	default:
	    return sw(0x6A86);
	}
	if (n == null) {
	    return sw(0x6A82);
	}
	if (n.df) {
	    cs.currentDF = n.path;
	    cs.currentEF = null;
	} else {
	    cs.currentDF = n.parent();
	    cs.currentEF = n.path;
	}
	if ((p2 & 0x0C) == 0x0C) {
	    return sw(SW_OK);
	}
	return respond(cs, controlParameters(n, (p2 & 0x0C) == 0x00 ? 0x6F : (p2 & 0x0C) == 0x04 ? 0x62 : 0x64), SW_OK, ne);
    }

    /** Searches a FID among the children of the current DF, the current DF, its siblings and the MF's children. */
    private Node findByFid(ChannelState cs, int fid) {
	String fidHex = String.format("%04X", fid);
	Node cur = nodes.get(cs.currentDF);
	if (cur.fid == fid) {
	    return cur;
	}
	Node n = nodes.get(cs.currentDF + "/" + fidHex);
	if (n == null && cur.parent() != null) {
	    n = nodes.get(cur.parent() + "/" + fidHex);
	}
	if (n == null) {
	    n = nodes.get("3F00/" + fidHex);
	}
	return n;
    }

    private static byte[] controlParameters(Node n, int tag) {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	if (!n.df && n.content != null) {
	    b.writeBytes(new byte[] { (byte) 0x80, 2, (byte) (n.content.length >> 8), (byte) n.content.length });
	}
	b.writeBytes(new byte[] { (byte) 0x82, 1, (byte) (n.df ? 0x38 : n.records.isEmpty() ? 0x01 : 0x02) });
	b.writeBytes(new byte[] { (byte) 0x83, 2, (byte) (n.fid >> 8), (byte) n.fid });
	if (n.df && n.aid != null) {
	    b.write(0x84);
	    b.write(n.aid.length);
	    b.writeBytes(n.aid);
	}
	return tlv(tag, b.toByteArray());
    }

    private Node efBySfi(ChannelState cs, int sfi) {
	for (Node n : nodes.values()) {
	    if (!n.df && cs.currentDF.equals(n.parent()) && n.sfi == sfi) {
		return n;
	    }
	}
	return null;
    }

    private byte[] readBinary(ChannelState cs, int p1, int p2, int ne) {
	Node ef;
	int offset;
	if ((p1 & 0x80) != 0) {
	    ef = efBySfi(cs, p1 & 0x1F);
	    if (ef == null) {
		return sw(0x6A82);
	    }
	    cs.currentEF = ef.path;
	    offset = p2;
	} else {
	    if (cs.currentEF == null) {
		return sw(0x6986);
	    }
	    ef = nodes.get(cs.currentEF);
	    offset = ((p1 & 0x7F) << 8) | p2;
	}
	if (ef.content == null) {
	    return sw(0x6981);
	}
	if (ef.pin >= 0 && !verified.contains(ef.pin)) {
	    return sw(0x6982);
	}
	if (offset > ef.content.length) {
	    return sw(0x6B00);
	}
	int want = ne == 0 ? 256 : ne;
	int n = Math.min(want, ef.content.length - offset);
	byte[] out = Arrays.copyOfRange(ef.content, offset, offset + n);
	boolean asMuchAsThere = ne == 0 || ne == 256 || ne == 65536;
	return concat(out, n < want && !asMuchAsThere ? 0x6282 : SW_OK);
    }

    /** READ BINARY with odd INS: the EF by its FID in P1P2 (0000: the current EF), the offset in DO 54. */
    private byte[] readBinaryOdd(ChannelState cs, int p1, int p2, byte[] data, int ne) {
	int fid = (p1 << 8) | p2;
	if (fid != 0) {
	    Node ef = findByFid(cs, fid);
	    if (ef == null || ef.df) {
		return sw(0x6A82);
	    }
	    cs.currentEF = ef.path;
	}
	byte[] offset = parseTlv(data).get(0x54);
	int off = offset == null ? 0 : new BigInteger(1, offset).intValue();
	return off > 0x7FFF ? sw(0x6B00) : readBinary(cs, off >> 8, off & 0xFF, ne);
    }

    private byte[] readRecord(ChannelState cs, int p1, int p2, int ne) {
	if ((p2 & 0x07) != 0x04) {
	    return sw(0x6A86);
	}
	Node ef;
	if ((p2 >> 3) != 0) {
	    ef = efBySfi(cs, p2 >> 3);
	    if (ef == null) {
		return sw(0x6A82);
	    }
	    cs.currentEF = ef.path;
	} else {
	    if (cs.currentEF == null) {
		return sw(0x6986);
	    }
	    ef = nodes.get(cs.currentEF);
	}
	if (ef.records.isEmpty()) {
	    return sw(0x6981);
	}
	if (ef.pin >= 0 && !verified.contains(ef.pin)) {
	    return sw(0x6982);
	}
	byte[] rec = ef.records.get(p1);
	int[] counter = ef.retryCounters.get(p1);
	if (rec != null && counter != null && pins.containsKey(counter[0])) {
	    rec = rec.clone();
	    rec[counter[1]] = (byte) pins.get(counter[0]).left;
	}
	return rec == null ? sw(0x6A83) : respond(cs, rec, SW_OK, ne);
    }

    // ---------------------------------------------------------------- PINs

    private byte[] verify(int p1, int p2, byte[] data) {
	Pin pin = pins.get(p2);
	if (pin == null) {
	    return sw(0x6A88);
	}
	if (p1 == 0xFF) {
	    verified.remove(p2);
	    return sw(SW_OK);
	}
	if (data.length == 0) {
	    if (pin.left == 0) {
		return sw(0x6983);
	    }
	    return sw(verified.contains(p2) ? SW_OK : 0x63C0 | Math.min(pin.left, 15));
	}
	return sw(check(p2, pin, data));
    }

    /** Compares a PIN, counting down on a mismatch. */
    private int check(int ref, Pin pin, byte[] candidate) {
	if (pin.left == 0) {
	    return 0x6983;
	}
	if (Arrays.equals(pin.value, candidate)) {
	    pin.left = pin.max;
	    verified.add(ref);
	    return SW_OK;
	}
	pin.left--;
	verified.remove(ref);
	return 0x63C0 | Math.min(pin.left, 15);
    }

    private byte[] changeReferenceData(int p1, int p2, byte[] data) {
	Pin pin = pins.get(p2);
	if (pin == null) {
	    return sw(0x6A88);
	}
	if (p1 == 0x01) {
	    if (!verified.contains(p2)) {
		return sw(0x6982);
	    }
	    if (data.length == 0) {
		return sw(0x6A80);
	    }
	    pin.value = data;
	    return sw(SW_OK);
	}
	if (p1 != 0x00) {
	    return sw(0x6A86);
	}
	int oldLength = pin.value.length;
	if (data.length <= oldLength) {
	    return sw(pin.left == 0 ? 0x6983 : 0x6A80);
	}
	int r = check(p2, pin, Arrays.copyOf(data, oldLength));
	if (r == SW_OK) {
	    pin.value = Arrays.copyOfRange(data, oldLength, data.length);
	}
	return sw(r);
    }

    private byte[] resetRetryCounter(int p1, int p2, byte[] data) {
	Pin pin = pins.get(p2);
	if (pin == null) {
	    return sw(0x6A88);
	}
	Pin puk = pins.get(pin.puk);
	if (puk == null) {
	    return sw(0x6A88);
	}
	int r;
	switch (p1) {
	case 0x00:
	    if (data.length <= puk.value.length) {
		return sw(0x6A80);
	    }
	    r = check(pin.puk, puk, Arrays.copyOf(data, puk.value.length));
	    if (r == SW_OK) {
		pin.value = Arrays.copyOfRange(data, puk.value.length, data.length);
	    }
	    break;
	case 0x01:
	    r = check(pin.puk, puk, data);
	    break;
	case 0x02:
	case 0x03:
	    r = verified.contains(pin.puk) ? SW_OK : 0x6982;
	    if (r == SW_OK && p1 == 0x02) {
		if (data.length == 0) {
		    return sw(0x6A80);
		}
		pin.value = data;
	    }
	    break;
	default:
	    return sw(0x6A86);
	}
	if (r == SW_OK) {
	    pin.left = pin.max;
	}
	return sw(r);
    }

    // ---------------------------------------------------------------- keys

    private byte[] manageSecurityEnvironment(ChannelState cs, int p1, int p2, byte[] data) {
	if (p1 == 0xF3) {
	    environment.clear();
	    chosenAlgorithm.clear();
	    String restored = algorithms.get(hexString(new byte[] { (byte) p2 }));
	    if (restored != null && restored.startsWith("OAEP-")) {
		chosenAlgorithm.put(0xB8, restored);
	    } else if (restored != null) {
		chosenAlgorithm.put(0xB6, restored);
		chosenAlgorithm.put(0xA4, restored);
	    }
	    return sw(SW_OK);
	}
	if ((p1 & 0x0F) != 0x01) {
	    return sw(0x6A86);
	}
	if ((p1 & 0xC0) == 0x80) {
	    return sw(SW_OK); // public key operations (verification, encipherment) are the host's job
	}
	// P1 41 (or 01, which some cards take the same way): the card's own key
	if (p2 == 0xAA) {
	    return sw(SW_OK); // hash template: the hash comes from the host (PSO HASH)
	}
	if (p2 != 0xB6 && p2 != 0xB8 && p2 != 0xA4) {
	    return sw(0x6A86);
	}
	Map<Integer, byte[]> tlvs = parseTlv(data);
	byte[] alg = tlvs.containsKey(0x89) ? tlvs.get(0x89) : tlvs.get(0x80);
	String scheme = alg == null ? null : algorithms.get(hexString(alg));
	if (scheme == null) {
	    chosenAlgorithm.remove(p2);
	} else {
	    chosenAlgorithm.put(p2, scheme);
	}
	byte[] ref = tlvs.containsKey(0x84) ? tlvs.get(0x84) : tlvs.containsKey(0x83) ? tlvs.get(0x83) : tlvs.get(0x81);
	if (ref == null) {
	    environment.remove(p2);
	    return sw(SW_OK);
	}
	String refHex = hexString(ref);
	for (Key k : keysIn(cs.currentDF)) {
	    if (k.refs.contains(refHex)) {
		environment.put(p2, k);
		return sw(SW_OK);
	    }
	}
	return sw(0x6A88);
    }

    /** The keys named in a DF: its own and those of the DFs above it (nearest first), then the card's. */
    private List<Key> keysIn(String df) {
	List<Key> in = new ArrayList<>();
	for (Key k : keys) {
	    if (k.df == null || df.equals(k.df) || df.startsWith(k.df + "/")) {
		in.add(k);
	    }
	}
	in.sort((a, b) -> Integer.compare(b.df == null ? 0 : b.df.length(), a.df == null ? 0 : a.df.length()));
	return in;
    }

    /** The key chosen by MSE SET for a template, else the first key with that usage in the current DF. */
    private Key keyFor(ChannelState cs, int template, String usage) {
	Key k = environment.get(template);
	if (k != null) {
	    return k;
	}
	for (Key key : keysIn(cs.currentDF)) {
	    if (key.usage.contains(usage)) {
		return key;
	    }
	}
	return null;
    }

    private int access(Key key) {
	if (key == null) {
	    return 0x6A88;
	}
	if (key.pin >= 0) {
	    Pin pin = pins.get(key.pin);
	    if (pin != null && pin.left == 0) {
		return 0x6983;
	    }
	    if (!verified.contains(key.pin)) {
		return 0x6982;
	    }
	}
	return SW_OK;
    }

    private byte[] performSecurityOperation(ChannelState cs, int p1, int p2, byte[] data, int ne) {
	try {
	    if (p1 == 0x9E && p2 == 0xAC) {
		return signHashTemplate(cs, data, ne);
	    }
	    if (p1 == 0x9E && p2 == 0x9A) {
		Key key = keyFor(cs, 0xB6, "sign");
		int a = access(key);
		if (a != SW_OK) {
		    return sw(a);
		}
		if (data.length == 0 && cardHash == null) {
		    return sw(0x6985);
		}
		byte[] input = data.length == 0 ? hashedInput() : data;
		byte[] sig = sign(key, input, scheme(0xB6, key, data.length == 0 || key.digestInfo ? input : null));
		if (sig == null) {
		    return sw(0x6A80);
		}
		if (key.pinPerUse) {
		    verified.remove(key.pin);
		}
		return respond(cs, concat(key.authPrefix, sig), SW_OK, ne);
	    }
	    if (p1 == 0x80 && (p2 == 0x86 || p2 == 0xA6)) {
		Key key = keyFor(cs, 0xB8, "decipher");
		int a = access(key);
		if (a != SW_OK) {
		    return sw(a);
		}
		byte[] plain = decipher(key, data, chosenAlgorithm.get(0xB8));
		return plain == null ? sw(0x6A80) : respond(cs, plain, SW_OK, ne);
	    }
	    if (p1 == 0x86 && p2 == 0x80) {
		return internalAuthenticate(cs, data, ne);
	    }
	    if (p1 == 0x90 && p2 == 0xA0) {
		return psoHash(data);
	    }
	    if (p1 == 0x90 && p2 == 0x81) {
		return psoHash(concat(new byte[] { (byte) 0x90, (byte) data.length }, data));
	    }
	} catch (Exception e) {
	    return sw(0x6A80);
	}
	return sw(0x6A86);
    }

    /**
     * PSO HASH with the hash given by the host (tag 90): kept for the next PSO COMPUTE DIGITAL
     * SIGNATURE that comes without data.
     */
    private byte[] psoHash(byte[] data) {
	byte[] hash = parseTlv(data).get(0x90);
	if (hash == null || !HASH_BY_LENGTH.containsKey(hash.length)) {
	    return sw(0x6A80);
	}
	cardHash = hash;
	return sw(SW_OK);
    }

    /** The hash from PSO HASH, used up by the signature. */
    private byte[] hashedInput() {
	byte[] hash = cardHash;
	cardHash = null;
	return hash;
    }

    /**
     * The signature scheme of the algorithm chosen for a template; without one, an RSA key puts the
     * DigestInfo of the hash of its length around a bare hash (null: the input is no bare hash).
     */
    private String scheme(int template, Key key, byte[] bareHash) {
	String chosen = chosenAlgorithm.get(template);
	if (chosen != null || bareHash == null || !(key.privateKey instanceof RSAPrivateKey) || !HASH_BY_LENGTH.containsKey(bareHash.length)) {
	    return chosen;
	}
	return "PKCS1-" + HASH_BY_LENGTH.get(bareHash.length);
    }

    /** PSO 9E AC (class 80): signs the hash or DigestInfo given in tag 90 with the signature key. */
    private byte[] signHashTemplate(ChannelState cs, byte[] data, int ne) throws Exception {
	byte[] hash = parseTlv(data).get(0x90);
	Key key = keyFor(cs, 0xB6, "sign");
	int a = access(key);
	if (a != SW_OK) {
	    return sw(a);
	}
	byte[] sig = hash == null ? null : sign(key, hash, chosenAlgorithm.get(0xB6));
	if (sig == null) {
	    return sw(0x6A80);
	}
	if (key.pinPerUse) {
	    verified.remove(key.pin);
	}
	return respond(cs, sig, SW_OK, ne);
    }

    /** INTERNAL AUTHENTICATE, and PSO with P1P2 86 80 as the cards use it for client authentication. */
    private byte[] internalAuthenticate(ChannelState cs, byte[] data, int ne) {
	Key key = keyFor(cs, 0xA4, "auth");
	int a = access(key);
	if (a != SW_OK) {
	    return sw(a);
	}
	try {
	    byte[] sig = sign(key, data, chosenAlgorithm.get(0xA4));
	    return sig == null ? sw(0x6A80) : respond(cs, concat(key.authPrefix, sig), SW_OK, ne);
	} catch (Exception e) {
	    return sw(0x6A80);
	}
    }

    /**
     * RSA: as the scheme says (see alg.* above), else a PKCS#1 type 1 block around the input (raw
     * when it has the modulus length); EC: plain r||s. Null when the input does not fit.
     */
    private static byte[] sign(Key key, byte[] input, String scheme) throws Exception {
	if (key.privateKey instanceof RSAPrivateKey && scheme != null && !scheme.equals("PKCS1")) {
	    String hash = scheme.substring(scheme.indexOf('-') + 1);
	    if (input.length != MessageDigest.getInstance(hash, BC).getDigestLength()) {
		return null;
	    }
	    if (scheme.startsWith("PSS-")) {
		Signature pss = Signature.getInstance("RAWRSASSA-PSS", BC);
		pss.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), input.length, 1));
		pss.initSign(key.privateKey);
		pss.update(input);
		return pss.sign();
	    }
	    input = withDigestInfo(hash, input);
	}
	if (key.privateKey instanceof RSAPrivateKey) {
	    RSAPrivateKey rsa = (RSAPrivateKey) key.privateKey;
	    int k = (rsa.getModulus().bitLength() + 7) / 8;
	    byte[] block;
	    if (input.length == k) {
		block = input;
	    } else if (input.length <= k - 11) {
		block = new byte[k];
		block[1] = 0x01;
		Arrays.fill(block, 2, k - input.length - 1, (byte) 0xFF);
		System.arraycopy(input, 0, block, k - input.length, input.length);
	    } else {
		return null;
	    }
	    BigInteger m = new BigInteger(1, block);
	    if (m.compareTo(rsa.getModulus()) >= 0) {
		return null;
	    }
	    return unsigned(m.modPow(rsa.getPrivateExponent(), rsa.getModulus()), k);
	}
	Signature s = Signature.getInstance("NONEwithECDSAinP1363Format");
	s.initSign(key.privateKey);
	s.update(input);
	return s.sign();
    }

    /** The DigestInfo of a hash (SHA-1, SHA-2, RIPEMD160, as the JCA names it) around the hash. */
    private static byte[] withDigestInfo(String hashAlgorithm, byte[] hash) {
	String oid = DIGEST_OIDS.get(hashAlgorithm);
	if (oid == null) {
	    throw new IllegalArgumentException("no DigestInfo for " + hashAlgorithm);
	}
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	b.writeBytes(tlv(0x30, concat(hex(oid), 0x0500)));
	b.writeBytes(tlv(0x04, hash));
	return tlv(0x30, b.toByteArray());
    }

    /** RSA: raw decryption, then the PKCS#1 v1.5 type 2 (or the chosen OAEP) padding removed; EC: ECDH with the point sent. */
    private static byte[] decipher(Key key, byte[] data, String scheme) throws Exception {
	if (key.privateKey instanceof RSAPrivateKey) {
	    RSAPrivateKey rsa = (RSAPrivateKey) key.privateKey;
	    int k = (rsa.getModulus().bitLength() + 7) / 8;
	    if (data.length == k + 1 && (data[0] == 0x00 || data[0] == (byte) 0x81)) {
		data = Arrays.copyOfRange(data, 1, data.length);
	    }
	    if (data.length != k) {
		return null;
	    }
	    BigInteger c = new BigInteger(1, data);
	    if (c.compareTo(rsa.getModulus()) >= 0) {
		return null;
	    }
	    byte[] block = unsigned(c.modPow(rsa.getPrivateExponent(), rsa.getModulus()), k);
	    if (key.rawDecipher) {
		return block;
	    }
	    if (scheme != null && scheme.startsWith("OAEP-")) {
		String hash = scheme.substring(5);
		Cipher oaep = Cipher.getInstance("RSA/NONE/OAEPPadding", BC);
		oaep.init(Cipher.DECRYPT_MODE, rsa, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
		try {
		    return oaep.doFinal(data);
		} catch (BadPaddingException e) {
		    return null;
		}
	    }
	    if (block[0] != 0 || block[1] != 2) {
		return null;
	    }
	    int i = 2;
	    while (i < k && block[i] != 0) {
		i++;
	    }
	    if (i < 10 || i == k) {
		return null;
	    }
	    return Arrays.copyOfRange(block, i + 1, k);
	}
	ECPrivateKey ec = (ECPrivateKey) key.privateKey;
	ECParameterSpec params = ec.getParams();
	int len = (params.getCurve().getField().getFieldSize() + 7) / 8;
	byte[] point = data.length > 0 && data[0] == (byte) 0x9C ? coordinates(data, len) : findPoint(data);
	if (point == null) {
	    return null;
	}
	if (point.length != 1 + 2 * len) {
	    return null;
	}
	ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + len)), new BigInteger(1, Arrays.copyOfRange(point, 1 + len, point.length)));
	PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
	KeyAgreement ka = KeyAgreement.getInstance("ECDH");
	ka.init(ec);
	ka.doPhase(peer, true);
	return ka.generateSecret();
    }

    /** An uncompressed point, bare or with a padding indicator, or inside a TLV (tags 7C, 7F49, A6, 85, 86). */
    private static byte[] findPoint(byte[] data) {
	if (data.length > 0 && data[0] == 0x04 && data.length % 2 == 1) {
	    return data;
	}
	if (data.length > 1 && data[0] == 0x00 && data[1] == 0x04) {
	    return Arrays.copyOfRange(data, 1, data.length);
	}
	for (byte[] v : parseTlv(data).values()) {
	    byte[] p = findPoint(v);
	    if (p != null) {
		return p;
	    }
	}
	return null;
    }

    /** The point as data object 9C holding X and Y of equal length (each may have a leading 00), made uncompressed. */
    private static byte[] coordinates(byte[] data, int len) {
	byte[] xy = parseTlv(data).get(0x9C);
	if (xy == null || xy.length % 2 != 0) {
	    return null;
	}
	int half = xy.length / 2;
	byte[] point = new byte[1 + 2 * len];
	point[0] = 0x04;
	System.arraycopy(unsigned(new BigInteger(1, Arrays.copyOfRange(xy, 0, half)), len), 0, point, 1, len);
	System.arraycopy(unsigned(new BigInteger(1, Arrays.copyOfRange(xy, half, xy.length)), len), 0, point, 1 + len, len);
	return point;
    }

    // ---------------------------------------------------------------- answers

    private byte[] getResponse(ChannelState cs, int ne) {
	if (cs.pending == null) {
	    return sw(0x6985);
	}
	byte[] rest = cs.pending;
	cs.pending = null;
	return respond(cs, rest, SW_OK, ne == 0 ? 256 : ne);
    }

    private byte[] manageChannel(int channel, int p1, int p2, int ne) {
	if (p1 == 0x00) {
	    int n = p2;
	    if (n == 0) {
		n = 1;
		while (channels.containsKey(n)) {
		    n++;
		}
	    }
	    if (n > 19 || channels.containsKey(n)) {
		return sw(0x6A81);
	    }
	    channels.put(n, new ChannelState());
	    return p2 == 0 ? concat(new byte[] { (byte) n }, SW_OK) : sw(SW_OK);
	}
	if (p1 == 0x80) {
	    int n = p2 == 0 ? channel : p2;
	    if (n == 0 || channels.remove(n) == null) {
		return sw(0x6A81);
	    }
	    return sw(SW_OK);
	}
	return sw(0x6A86);
    }

    /**
     * Answers with data: up to Ne bytes directly; the rest (or all, when the command had no Le)
     * waits for GET RESPONSE, announced by 61xx.
     */
    private static byte[] respond(ChannelState cs, byte[] data, int sw, int ne) {
	if (data.length == 0) {
	    return sw(sw);
	}
	if (ne >= data.length) {
	    return concat(data, sw);
	}
	cs.pending = Arrays.copyOfRange(data, ne, data.length);
	int rest = cs.pending.length;
	return concat(Arrays.copyOf(data, ne), 0x6100 | (rest > 255 ? 0 : rest));
    }

    // ---------------------------------------------------------------- helpers

    static byte[] sw(int sw) {
	return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    static byte[] concat(byte[] data, int sw) {
	byte[] r = Arrays.copyOf(data, data.length + 2);
	r[data.length] = (byte) (sw >> 8);
	r[data.length + 1] = (byte) sw;
	return r;
    }

    private static byte[] unsigned(BigInteger v, int length) {
	byte[] b = v.toByteArray();
	if (b.length == length) {
	    return b;
	}
	byte[] r = new byte[length];
	int n = Math.min(b.length, length);
	System.arraycopy(b, b.length - n, r, length - n, n);
	return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
	byte[] r = Arrays.copyOf(a, a.length + b.length);
	System.arraycopy(b, 0, r, a.length, b.length);
	return r;
    }

    static byte[] tlv(int tag, byte[] value) {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	if (tag > 0xFF) {
	    b.write(tag >> 8);
	}
	b.write(tag);
	if (value.length > 0xFF) {
	    b.writeBytes(new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length });
	} else if (value.length > 0x7F) {
	    b.writeBytes(new byte[] { (byte) 0x81, (byte) value.length });
	} else {
	    b.write(value.length);
	}
	b.writeBytes(value);
	return b.toByteArray();
    }

    /** One level of BER-TLV; malformed input yields what was read so far. */
    private static Map<Integer, byte[]> parseTlv(byte[] d) {
	Map<Integer, byte[]> r = new LinkedHashMap<>();
	int i = 0;
	while (i < d.length) {
	    int tag = d[i++] & 0xFF;
	    if (tag == 0x00 || tag == 0xFF) {
		continue;
	    }
	    if ((tag & 0x1F) == 0x1F && i < d.length) {
		tag = (tag << 8) | (d[i++] & 0xFF);
	    }
	    if (i >= d.length) {
		break;
	    }
	    int len = d[i++] & 0xFF;
	    if (len == 0x81 && i < d.length) {
		len = d[i++] & 0xFF;
	    } else if (len == 0x82 && i + 1 < d.length) {
		len = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
		i += 2;
	    }
	    if (i + len > d.length) {
		break;
	    }
	    r.put(tag, Arrays.copyOfRange(d, i, i + len));
	    i += len;
	}
	return r;
    }

    static byte[] hex(String s) {
	String h = s.replaceAll("[\\s:]", "");
	if (h.length() % 2 != 0) {
	    throw new IllegalArgumentException("odd hex length: " + s);
	}
	byte[] b = new byte[h.length() / 2];
	for (int i = 0; i < b.length; i++) {
	    b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
	}
	return b;
    }

    static String hexString(byte[] b) {
	StringBuilder sb = new StringBuilder();
	for (byte x : b) {
	    sb.append(String.format("%02X", x & 0xFF));
	}
	return sb.toString();
    }
}
