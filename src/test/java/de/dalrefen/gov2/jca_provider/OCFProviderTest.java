/*
 * Builds a PKI with Bouncy Castle (root, sub CA, and RSA signature, RSA encryption and EC
 * signature keys) and stores it as a PKCS#12 named by a settings XML in a temporary user.home. It
 * then puts the debug card into the simulated reader and loads one static OCF key store that all
 * tests share. A listener on that store records added and removed aliases. The tests check aliases
 * and chains, PIN checking, RSA and EC signing, hash signing, RSA decryption, repeated loads,
 * reader threads and the debug card's EC signature length. The card removal test carries
 * @Order(Integer.MAX_VALUE), so under OrderAnnotation it runs after the tests without @Order
 * because it changes the shared reader. shutdown restores the previous card and user.home.
 */
package de.dalrefen.gov2.jca_provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.dalrefen.gov2.jca_provider.ocf.cards.debug.ZCxxZeitControlBasicCardDebug;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO3;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The provider "OCF" on the simulated reader holding the debug card, whose card service signs and
 * decrypts with the PKCS#12 named in ~/zeitControlSettings.xml (made here in a temporary home).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OCFProviderTest {

	private static final String PIN = "111111";

	@TempDir
	static Path home;

	private static String oldHome;

	private static SimulatedSmartCard oldCard;

	private static KeyStore ks;

	/**
	 * Copy-on-write lists, so waitFor can read them on the test thread while the listener appends.
	 */
	private static final List<String> added = new CopyOnWriteArrayList<>();

	private static final List<String> removed = new CopyOnWriteArrayList<>();

	/**
	 * A one-element array used as a counter, and each cert call adds one before use, so the root
	 * gets serial 2, the sub CA 3 and so on.
	 */
	private static final BigInteger[] SERIAL = { BigInteger.ONE };

	/**
	 * The certificate is valid from one day back (86400000 ms) to 365 days ahead, both extensions
	 * are critical, and the issuer key's algorithm picks the signature: a name starting "EC" gives
	 * SHA256withECDSA, anything else SHA256withRSA.
	 */
	private static X509Certificate cert(X500Name subject, KeyPair subjectKeys, X500Name issuer, PrivateKey issuerKey, int keyUsage, boolean ca)
			throws Exception {
		SERIAL[0] = SERIAL[0].add(BigInteger.ONE);
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, SERIAL[0], new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L * 365), subject, subjectKeys.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		String alg = issuerKey.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(b.build(new JcaContentSignerBuilder(alg).setProvider("BC").build(issuerKey)));
	}

	@BeforeAll
	static void cardAndKeyStore() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// The simulated provider and the default terminal factory type are set before the OCF key
		// store is loaded, and the PIN dialog is turned off.
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		System.setProperty("PIN_GUI_ENABLED", "false");

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "BC");
		rsa.initialize(2048);
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "BC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair root = rsa.generateKeyPair();
		KeyPair sub = rsa.generateKeyPair();
		X500Name rootName = new X500Name("CN=Test Root,O=Test");
		X500Name subName = new X500Name("CN=Test Sub CA,O=Test");
		X509Certificate rootCert = cert(rootName, root, rootName, root.getPrivate(), KeyUsage.keyCertSign, true);
		X509Certificate subCert = cert(subName, sub, rootName, root.getPrivate(), KeyUsage.keyCertSign, true);
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, null);
		char[] pw = "secret".toCharArray();
		KeyPair sig = rsa.generateKeyPair();
		// Each key entry's chain runs end entity, sub CA, root, which the alias test reads as
		// three certificates with the root last.
		p12.setKeyEntry("rsasig", sig.getPrivate(), pw, new Certificate[] {
				cert(new X500Name("CN=Signer RSA,O=Test"), sig, subName, sub.getPrivate(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false), subCert, rootCert });
		KeyPair enc = rsa.generateKeyPair();
		p12.setKeyEntry("rsaenc", enc.getPrivate(), pw, new Certificate[] {
				cert(new X500Name("CN=Decrypter RSA,O=Test"), enc, subName, sub.getPrivate(), KeyUsage.keyEncipherment, false), subCert, rootCert });
		KeyPair ecsig = ec.generateKeyPair();
		p12.setKeyEntry("ecsig", ecsig.getPrivate(), pw, new Certificate[] {
				cert(new X500Name("CN=Signer EC,O=Test"), ecsig, subName, sub.getPrivate(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false), subCert, rootCert });
		// the CA certificates stand on the card as files of their own
		p12.setCertificateEntry("subca", subCert);
		p12.setCertificateEntry("root", rootCert);
		File p12File = home.resolve("card.p12").toFile();
		try (OutputStream out = new FileOutputStream(p12File)) {
			p12.store(out, pw);
		}
		File cerFile = home.resolve("card.cer").toFile();
		Files.write(cerFile.toPath(), rootCert.getEncoded());
		Properties settings = new Properties();
		settings.setProperty("KEY_STORE_FILE", p12File.getAbsolutePath());
		settings.setProperty("KEY_STORE_TYPE", "PKCS12");
		settings.setProperty("KEY_STORE_PASSWORD", "secret");
		settings.setProperty("KEY_DIALOG", "false");
		settings.setProperty("KEY_CERTIFICATE_FILE", cerFile.getAbsolutePath());
		try (OutputStream out = new FileOutputStream(home.resolve("zeitControlSettings.xml").toFile())) {
			settings.storeToXML(out, null, StandardCharsets.UTF_8);
		}
		oldHome = System.getProperty("user.home");
		// The previous user.home is kept so that shutdown can restore it.
		System.setProperty("user.home", home.toString());

		// the debug card goes into the first simulated reader for this test
		oldCard = SimulatedCardTerminal.getTerminal().getCard();
		// The card that was in the reader is kept in oldCard, and shutdown puts it back.
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/debug-card.properties"));

		Security.addProvider(new OCFProvider());
		ks = KeyStore.getInstance("OCF", "OCF");
		// The parameter stream carries the listener that fills added and removed, and the password
		// is null.
		OCFKeyStoreParameterInputStream param = new OCFKeyStoreParameterInputStream();
		param.setOCFKeyStoreListener(new OCFKeyStoreListener() {
			@Override
			public void aliasAdded(String alias) {
				added.add(alias);
			}

			@Override
			public void aliasRemoved(String alias) {
				removed.add(alias);
			}
		});
		ks.load(param, null);
		// The key entries must be present as soon as load returns, and the message lists the
		// aliases that were there.
		assertTrue(aliasList().containsAll(List.of("rsasig", "rsaenc", "ecsig")), () -> "aliases " + aliasList());
	}

	/**
	 * Turns the enumeration into a list, and on an exception returns its text as the only element,
	 * so assertion messages can call it without throwing.
	 */
	private static List<String> aliasList() {
		try {
			return Collections.list(ks.aliases());
		} catch (Exception e) {
			return List.of(e.toString());
		}
	}

	/**
	 * Polls every 100 ms for up to 20 s, then checks once more so that a condition met at the
	 * deadline still passes, and on failure lists the aliases.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), () -> "timed out: aliases " + aliasList());
	}

	@AfterAll
	static void shutdown() throws Exception {
		if (ks != null) {
			// The same store(null, null) call precedes each reload in
			// loadReturnsWithTheCardOfTheReader.
			ks.store(null, null);
		}
		if (oldCard != null) {
			SimulatedCardTerminal.getTerminal().insertCard(oldCard);
		}
		if (oldHome != null) {
			System.setProperty("user.home", oldHome);
		}
	}

	@Test
	void keyStoreListsCardAndCertificatesVerifiesPinAndFollowsTheCard() throws Exception {
		List<String> aliases = aliasList();
		// The card itself appears as an alias built from the terminal name and slot '0'.
		assertTrue(aliases.contains("card_at_terminal_'" + SimulatedCardTerminal.getTerminal().getName() + "'_at_slot_'0'"), aliases.toString());
		assertTrue(ks.isKeyEntry("rsasig"));
		X509Certificate cert = (X509Certificate) ks.getCertificate("rsasig");
		// getName gives RFC 2253 form, which lists RDNs in reverse order, so "CN=Signer
		// RSA,O=Test" reads "O=Test,CN=Signer RSA".
		assertEquals("O=Test,CN=Signer RSA", cert.getSubjectX500Principal().getName());
		Certificate[] chain = ks.getCertificateChain("rsasig");
		assertEquals(3, chain.length, List.of(chain).toString());
		assertEquals("O=Test,CN=Test Root", ((X509Certificate) chain[2]).getSubjectX500Principal().getName());

		assertNotNull(ks.getKey("rsasig", PIN.toCharArray()));
		// A wrong PIN throws VerifyWrongPINException reporting 2 retries, and the correct PIN
		// still gives the key afterwards.
		VerifyWrongPINException wrong = assertThrows(VerifyWrongPINException.class, () -> ks.getKey("rsasig", "999999".toCharArray()));
		assertEquals(2, wrong.getRetries());
		assertNotNull(ks.getKey("rsasig", PIN.toCharArray()));
	}

	@Test
	void loadReturnsWithTheCardOfTheReader() throws Exception {
		// the README's example, a few times: the key straight after the load
		for (int i = 0; i < 3; i++) {
			// Each round closes the store and loads it again with a new stream that has no
			// listener, and getKey straight after load must find the key.
			ks.store(null, null);
			ks.load(new OCFKeyStoreParameterInputStream(), null);
			assertNotNull(ks.getKey("rsasig", PIN.toCharArray()), "load " + i);
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void cardRemovalDropsItsAliasesAndReinsertionAddsThem() throws Exception {
		// Removal must both report "rsasig" to aliasRemoved and drop it from the aliases, and the
		// card's own alias must go too.
		SimulatedCardTerminal.getTerminal().removeCard();
		waitFor(() -> removed.contains("rsasig") && !aliasList().contains("rsasig"));
		assertFalse(aliasList().contains("card_at_terminal_'" + SimulatedCardTerminal.getTerminal().getName() + "'_at_slot_'0'"));

		// added is cleared so that the wait only counts aliases reported after the card goes back
		// in.
		added.clear();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/debug-card.properties"));
		waitFor(() -> added.contains("rsasig") && aliasList().containsAll(List.of("rsasig", "rsaenc", "ecsig")));
		assertTrue(aliasList().contains("card_at_terminal_'" + SimulatedCardTerminal.getTerminal().getName() + "'_at_slot_'0'"));
		// A signature made through the reinserted card must verify with Bouncy Castle against the
		// certificate the store now holds.
		Signature rsa = Signature.getInstance("SHA256withRSA", "OCF");
		rsa.initSign((PrivateKey) ks.getKey("rsasig", PIN.toCharArray()));
		rsa.update(new byte[] { 1, 2, 3 });
		Signature check = Signature.getInstance("SHA256withRSA", "BC");
		check.initVerify(ks.getCertificate("rsasig"));
		check.update(new byte[] { 1, 2, 3 });
		assertTrue(check.verify(rsa.sign()));
	}

	/**
	 * A card reader thread whose terminal lookup fails (a card service without a terminal) still gives back its
	 * permit, so the load waiting for all readers ends.
	 */
	@Test
	void certificateReaderReleasesItsPermitWhenTheTerminalLookupFails() throws Exception {
		// CertificateReader is a nested Thread subclass of OCFKeyStore reached by reflection: it
		// is built with its no-argument constructor, and its govcs and semaphore fields are set
		// directly before start, with an EPO3 and an empty semaphore; tryAcquire waits up to 10 s
		// for the one permit.
		Class<?> type = Class.forName(OCFKeyStore.class.getName() + "$CertificateReader");
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Thread reader = (Thread) constructor.newInstance();
		Semaphore semaphore = new Semaphore(0);
		Field govcs = type.getDeclaredField("govcs");
		govcs.setAccessible(true);
		govcs.set(reader, new EPO3());
		Field permits = type.getDeclaredField("semaphore");
		permits.setAccessible(true);
		permits.set(reader, semaphore);
		reader.start();
		assertTrue(semaphore.tryAcquire(10, TimeUnit.SECONDS));
	}

	@Test
	void signsWithRsaAndEcCardKeys() throws Exception {
		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		// OCF signs with the card key, and Bouncy Castle verifies with the certificate from the
		// same store.
		Signature rsa = Signature.getInstance("SHA256withRSA", "OCF");
		rsa.initSign((PrivateKey) ks.getKey("rsasig", PIN.toCharArray()));
		rsa.update(data);
		byte[] sig = rsa.sign();
		Signature check = Signature.getInstance("SHA256withRSA", "BC");
		check.initVerify(ks.getCertificate("rsasig"));
		check.update(data);
		assertTrue(check.verify(sig));

		Signature ec = Signature.getInstance("SHA256withECDSA", "OCF");
		ec.initSign((PrivateKey) ks.getKey("ecsig", PIN.toCharArray()));
		ec.update(data);
		sig = ec.sign();
		check = Signature.getInstance("SHA256withECDSA", "BC");
		check.initVerify(ks.getCertificate("ecsig"));
		check.update(data);
		assertTrue(check.verify(sig));
	}

	/** A hash signature begun and then initialised again signs the hash given after the new start. */
	@Test
	void hashSignatureStartsAfreshOnInitSign() throws Exception {
		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		PrivateKey key = (PrivateKey) ks.getKey("rsasig", PIN.toCharArray());
		// SHA256hashedWithRSA takes a finished SHA-256 hash, and the result must verify as
		// SHA256withRSA over the original data, so the card signs the hash exactly as a full
		// SHA256withRSA signature would.
		Signature raw = Signature.getInstance("SHA256hashedWithRSA", "OCF");
		raw.initSign(key);
		raw.update(hash, 0, 5);
		raw.initSign(key);
		raw.update(hash);
		byte[] sig = raw.sign();
		Signature check = Signature.getInstance("SHA256withRSA", "BC");
		check.initVerify(ks.getCertificate("rsasig"));
		check.update(data);
		assertTrue(check.verify(sig));
	}

	@Test
	void rsaCipherDecryptsTwoMessagesInARow() throws Exception {
		Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		enc.init(Cipher.ENCRYPT_MODE, ks.getCertificate("rsaenc").getPublicKey());
		Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", "OCF");
		// One cipher, initialised once, must decrypt two messages one after the other through
		// doFinal.
		dec.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey("rsaenc", PIN.toCharArray()));
		for (String secret : new String[] { "first key", "second key" }) {
			byte[] plain = secret.getBytes(StandardCharsets.UTF_8);
			assertArrayEquals(plain, dec.doFinal(enc.doFinal(plain)), secret);
		}
	}

	@Test
	void rsaCipherDecryptsWithCardKey() throws Exception {
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		enc.init(Cipher.ENCRYPT_MODE, ks.getCertificate("rsaenc").getPublicKey());
		byte[] ct = enc.doFinal(secret);
		Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", "OCF");
		dec.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey("rsaenc", PIN.toCharArray()));
		assertArrayEquals(secret, dec.doFinal(ct));
	}

	/** The debug card's EC signature is r||s of 32 bytes each, also where r or s is a shorter number. */
	@Test
	void ecSignatureKeepsItsLengthWhenROrSIsShort() throws Exception {
		// A software EC key is used here, not a card key, to call the debug card's static signing
		// routine directly.
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "BC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair keys = ec.generateKeyPair();
		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		boolean shortPart = false;
		for (int i = 0; i < 5000 && !shortPart; i++) {
			byte[] sig = ZCxxZeitControlBasicCardDebug.signHashECwithResultAsByteArray(hash, keys.getPrivate());
			assertEquals(64, sig.length);
			Signature check = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
			check.initVerify(keys.getPublic());
			check.update(data);
			assertTrue(check.verify(sig));
			// r or s below 2^247: toByteArray gives fewer than 32 bytes
			shortPart = (sig[0] == 0 && sig[1] >= 0) || (sig[32] == 0 && sig[33] >= 0);
		}
		// The check needs the top nine bits of r or s to be zero, about 1 in 512 for each, so
		// within 5000 signatures a short part is very likely.
		assertTrue(shortPart);
	}
}
