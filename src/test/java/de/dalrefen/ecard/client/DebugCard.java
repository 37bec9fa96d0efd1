/*
 * Builds an RSA hierarchy of four certificates: a self-signed root, a sub CA, a signing
 * certificate and a decryption certificate. It stores the two user keys with their chains in a
 * PKCS#12 file, and writes an XML settings file in the given home that names that file. It then
 * points user.home, the PIN dialog flag and the smart-card terminal factory at this setup and puts
 * the debug card into the simulated reader. These are JVM-wide system properties, so the
 * constructor has to run before the card code reads them. awaitKeys then polls until the card key
 * store lists both user aliases.
 */
package de.dalrefen.ecard.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.model.Config;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Test fixture: the debug card in the simulated reader, its card service computing with the keys
 * of a PKCS#12 named in ~/zeitControlSettings.xml (in the given home): "sig" signs, "enc"
 * decrypts, both RSA; PIN {@value #PIN}. Each test class runs in a JVM of its own.
 */
public final class DebugCard
{
	public static final String PIN = "111111";

	public final X509Certificate signatureCertificate;

	public final X509Certificate encryptionCertificate;

	public DebugCard(Path home) throws Exception
	{
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		// Each of the four key pairs is 2048-bit, so building the fixture takes noticeable time.
		rsa.initialize(2048);
		KeyPair root = rsa.generateKeyPair();
		KeyPair sub = rsa.generateKeyPair();
		KeyPair sig = rsa.generateKeyPair();
		KeyPair enc = rsa.generateKeyPair();
		// Arguments are subject, subject keys, issuer, issuer keys, key usage and serial. The root
		// signs itself with its own pair, the root signs the sub CA, and the sub CA signs both
		// user certificates. Serials 1 to 4 are distinct.
		X509Certificate rootCertificate = certificate("CN=Card Root", root, "CN=Card Root", root, KeyUsage.keyCertSign, 1);
		X509Certificate subCertificate = certificate("CN=Card Sub CA", sub, "CN=Card Root", root, KeyUsage.keyCertSign, 2);
		signatureCertificate = certificate("CN=Card Signer", sig, "CN=Card Sub CA", sub, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 3);
		encryptionCertificate = certificate("CN=Card Decrypter", enc, "CN=Card Sub CA", sub, KeyUsage.keyEncipherment, 4);
		// the card service wants each user key with its chain of 3, the CA certificates as entries of their own
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty key store; setting entries on a key store that has not
		// been loaded throws KeyStoreException.
		p12.load(null, null);
		// This one password protects the key entries and the file, and KEY_STORE_PASSWORD repeats
		// it below.
		char[] pw = "secret".toCharArray();
		p12.setKeyEntry("sig", sig.getPrivate(), pw, new Certificate[] { signatureCertificate, subCertificate, rootCertificate });
		p12.setKeyEntry("enc", enc.getPrivate(), pw, new Certificate[] { encryptionCertificate, subCertificate, rootCertificate });
		p12.setCertificateEntry("subca", subCertificate);
		p12.setCertificateEntry("root", rootCertificate);
		Path p12File = home.resolve("card.p12");
		try (OutputStream out = Files.newOutputStream(p12File))
		{
			p12.store(out, pw);
		}
		Path cerFile = home.resolve("card.cer");
		// Writes the root certificate in DER encoding; the settings name this file under
		// KEY_CERTIFICATE_FILE.
		Files.write(cerFile, rootCertificate.getEncoded());
		Properties settings = new Properties();
		settings.setProperty("KEY_STORE_FILE", p12File.toString());
		settings.setProperty("KEY_STORE_TYPE", "PKCS12");
		settings.setProperty("KEY_STORE_PASSWORD", "secret");
		settings.setProperty("KEY_DIALOG", "false");
		settings.setProperty("KEY_CERTIFICATE_FILE", cerFile.toString());
		try (OutputStream out = Files.newOutputStream(home.resolve("zeitControlSettings.xml")))
		{
			settings.storeToXML(out, null, StandardCharsets.UTF_8);
		}
		// The settings file is written under the given home, so user.home must point there. These
		// properties stay set for the rest of the JVM.
		System.setProperty("user.home", home.toString());
		System.setProperty("PIN_GUI_ENABLED", "false");
		// Makes TerminalFactory.getDefault pick the simulated type; install() registers the
		// provider that supplies it.
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedProvider.install();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/debug-card.properties"));
	}

	private static X509Certificate certificate(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, int keyUsage, long serial) throws Exception
	{
		// Validity runs from one minute back (60000 ms) to one day ahead (86400000 ms), so a small
		// clock difference does not make a fresh certificate not yet valid.
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial), new Date(now - 60000),
			new Date(now + 86400000L), new X500Name(subject), keys.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		// The CA flag is true only when the usage is exactly keyCertSign. The root and the sub CA
		// become CAs; digitalSignature|nonRepudiation and keyEncipherment differ from keyCertSign,
		// so those two certificates get false.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(keyUsage == KeyUsage.keyCertSign));
		// Signs with the issuer's private key using SHA256withRSA; for the root the issuer and
		// subject pair are the same.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	/**
	 * Waits until the card's keys are in the card key store (OpenCard reads the card on its own
	 * thread).
	 */
	public static void awaitKeys() throws Exception
	{
		// Up to 100 tries 200 ms apart, about 20 s, before failing.
		for (int i = 0; i < 100; i++)
		{
			// Reads a fresh alias list on each pass, and passes once both "sig" and "enc" are
			// present, whatever else the store holds.
			if (Collections.list(Config.getCardKeyStore().aliases()).containsAll(List.of("sig", "enc")))
			{
				return;
			}
			Thread.sleep(200);
		}
		// Reached only after every try failed; the message lists the aliases seen at that point.
		assertTrue(false, "card keys: " + Collections.list(Config.getCardKeyStore().aliases()));
	}
}
