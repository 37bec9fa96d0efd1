/*
 * Stand-in for the vendor Java API of the hardware security module (an outside library and device
 * that cannot be had here): written from the calls this project makes, with only the members it
 * uses. Keys are made and used in software (BouncyCastle) and kept in memory, or in a PKCS#12 file
 * when the system property eID.keyStore names one (password: eID.keyStorePassword).
 */
package eID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import CryptoServerAPI.CryptoServerException;

/**
 * The key storage of one simulated HSM. Keys are found by entity and name. With a PKCS#12 file,
 * every change is written to it; each key is stored with a self-signed certificate whose subject
 * holds the name (CN), the entity (OU) and the state and export flag (description), and whose end
 * of validity is the key's expiry date.
 */
final class KeyStorage {

	static final Provider BC = new BouncyCastleProvider();

	private static final ASN1ObjectIdentifier DESCRIPTION = new ASN1ObjectIdentifier("2.5.4.13");

	private static final Map<String, KeyStorage> STORAGES = new HashMap<String, KeyStorage>();

	static final class Entry {
		final KeyAttributes attributes;
		final KeyPair pair;

		Entry(KeyAttributes attributes, KeyPair pair) {
			this.attributes = attributes;
			this.pair = pair;
		}
	}

	private final File file;
	private final char[] password;
	private final Map<String, Entry> keys = new LinkedHashMap<String, Entry>();

	private KeyStorage(File file, char[] password) {
		this.file = file;
		this.password = password;
	}

	/**
	 * @return the storage of the HSM at the host; all hosts share the PKCS#12 file if one is set.
	 */
	static synchronized KeyStorage forHost(String host) throws CryptoServerException {
		String path = System.getProperty("eID.keyStore");
		String id = path != null ? "file:" + new File(path).getAbsolutePath() : "host:" + host;
		KeyStorage storage = STORAGES.get(id);
		if (storage == null) {
			storage = path == null ? new KeyStorage(null, null) : new KeyStorage(new File(path),
					System.getProperty("eID.keyStorePassword", "").toCharArray());
			storage.load();
			STORAGES.put(id, storage);
		}
		return storage;
	}

	private static String id(KeyAttributes attributes) {
		return (attributes.entity == null ? "" : attributes.entity) + "/" + attributes.name;
	}

	synchronized Entry get(KeyAttributes attributes) throws CryptoServerException {
		Entry e = keys.get(id(attributes));
		if (e == null) {
			throw new CryptoServerException("key not found: " + id(attributes));
		}
		return e;
	}

	synchronized void add(KeyAttributes attributes, KeyPair pair) throws CryptoServerException {
		if (keys.containsKey(id(attributes))) {
			throw new CryptoServerException("key already exists: " + id(attributes));
		}
		keys.put(id(attributes), new Entry(attributes.copy(), pair));
		save();
	}

	synchronized void remove(KeyAttributes attributes) throws CryptoServerException {
		if (keys.remove(id(attributes)) == null) {
			throw new CryptoServerException("key not found: " + id(attributes));
		}
		save();
	}

	synchronized void setState(KeyAttributes attributes, int state) throws CryptoServerException {
		get(attributes).attributes.state = state;
		save();
	}

	synchronized List<KeyAttributes> list() {
		List<KeyAttributes> result = new ArrayList<KeyAttributes>();
		for (Entry e : keys.values()) {
			result.add(e.attributes.copy());
		}
		return result;
	}

	private void load() throws CryptoServerException {
		if (file == null || !file.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance("PKCS12", BC);
			ks.load(in, password);
			for (String alias : Collections.list(ks.aliases())) {
				if (!ks.isKeyEntry(alias)) {
					continue;
				}
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				PrivateKey priv = (PrivateKey) ks.getKey(alias, password);
				X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
				KeyAttributes a = new KeyAttributes();
				a.name = value(subject, BCStyle.CN);
				a.entity = value(subject, BCStyle.OU);
				PublicKey pub = cert.getPublicKey();
				a.algo = pub instanceof RSAPublicKey ? KeyAttributes.ALGO_RSA : KeyAttributes.ALGO_EC;
				if (pub instanceof RSAPublicKey) {
					a.size = ((RSAPublicKey) pub).getModulus().bitLength();
				}
				a.dateExp = new SimpleDateFormat("yyMMdd").format(cert.getNotAfter());
				String flags = value(subject, DESCRIPTION);
				if (flags != null) {
					for (String f : flags.split(";")) {
						String[] kv = f.split("=", 2);
						if (kv.length == 2 && kv[0].equals("state")) {
							a.state = Integer.parseInt(kv[1]);
						} else if (kv.length == 2 && kv[0].equals("export")) {
							a.export = Integer.parseInt(kv[1]);
						}
					}
				}
				keys.put(id(a), new Entry(a, new KeyPair(pub, priv)));
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new CryptoServerException("cannot read key store " + file + ": " + e, e);
		}
	}

	private static String value(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	private void save() throws CryptoServerException {
		if (file == null) {
			return;
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", BC);
			ks.load(null, null);
			for (Map.Entry<String, Entry> e : keys.entrySet()) {
				ks.setKeyEntry(e.getKey(), e.getValue().pair.getPrivate(), password,
						new Certificate[] { certificate(e.getValue()) });
			}
			try (OutputStream out = new FileOutputStream(file)) {
				ks.store(out, password);
			}
		} catch (IOException | GeneralSecurityException | OperatorCreationException e) {
			throw new CryptoServerException("cannot write key store " + file + ": " + e, e);
		}
	}

	private static X509Certificate certificate(Entry e) throws OperatorCreationException,
			GeneralSecurityException {
		KeyAttributes a = e.attributes;
		X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
		nb.addRDN(BCStyle.CN, a.name);
		if (a.entity != null) {
			nb.addRDN(BCStyle.OU, a.entity);
		}
		nb.addRDN(DESCRIPTION, "state=" + a.state + ";export=" + a.export);
		X500Name subject = nb.build();
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 3650L * 86400000L);
		if (a.dateExp != null) {
			try {
				to = new SimpleDateFormat("yyMMdd").parse(a.dateExp);
			} catch (ParseException ignored) {
				// keep the default validity
			}
		}
		String sigAlg = a.algo == KeyAttributes.ALGO_RSA ? "SHA256withRSA" : "SHA256withECDSA";
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
				new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()), from,
						to, subject, e.pair.getPublic()).build(new JcaContentSignerBuilder(sigAlg)
						.setProvider(BC).build(e.pair.getPrivate())));
	}
}
