package de.dalrefen.common.crypto;

import java.util.Locale;

/**
 * Algorithms with their standard name (as the JCA knows it), XML URI and OID. The MGF1 mask
 * generation function is listed once for signatures (PSS) and once for ciphering (OAEP),
 * because the XML URIs differ.
 */
public enum AlgorithmType {

	SHA1("SHA-1", "http://www.w3.org/2000/09/xmldsig#sha1", "1.3.14.3.2.26", Context.DIGEST),
	SHA224("SHA-224", "http://www.w3.org/2001/04/xmldsig-more#sha224", "2.16.840.1.101.3.4.2.4", Context.DIGEST),
	SHA256("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256", "2.16.840.1.101.3.4.2.1", Context.DIGEST),
	SHA384("SHA-384", "http://www.w3.org/2001/04/xmldsig-more#sha384", "2.16.840.1.101.3.4.2.2", Context.DIGEST),
	SHA512("SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512", "2.16.840.1.101.3.4.2.3", Context.DIGEST),
	RSASSA_PSS("RSASSA-PSS", "http://www.w3.org/2007/05/xmldsig-more#rsa-pss", "1.2.840.113549.1.1.10", Context.SIGNING),
	RSAES_OAEP("OAEP", "http://www.w3.org/2009/xmlenc11#rsa-oaep", "1.2.840.113549.1.1.7", Context.CIPHERING),
	MGF1PSS("MGF1", "http://www.w3.org/2007/05/xmldsig-more#MGF1", "1.2.840.113549.1.1.8", Context.SIGNING),
	MGF1OAEP("MGF1", "http://www.w3.org/2009/xmlenc11#mgf1sha1", "1.2.840.113549.1.1.8", Context.CIPHERING);

	/**
	 * What an algorithm is used for.
	 */
	public enum Context {
		DIGEST, SIGNING, CIPHERING
	}

	private final String name;

	private final String uri;

	private final String oid;

	private final Context context;

	AlgorithmType(final String name, final String uri, final String oid, final Context context) {
		this.name = name;
		this.uri = uri;
		this.oid = oid;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public String getURI() {
		return uri;
	}

	public String getOID() {
		return oid;
	}

	private static String normalize(final String s) {
		return s.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
	}

	private boolean matches(final String key) {
		final String k = normalize(key);
		return k.equals(normalize(name)) || k.equals(normalize(name())) || key.equals(uri) || key.equals(oid);
	}

	/**
	 * The first type whose name, URI or OID is the given one ("SHA-256", "SHA256" and
	 * "2.16.840.1.101.3.4.2.1" all give SHA256); null if none matches.
	 */
	public static AlgorithmType getType(final String nameOrId) {
		return getType(nameOrId, null);
	}

	/**
	 * Like {@link #getType(String)}, only among the types of the context (null: all).
	 */
	public static AlgorithmType getType(final String nameOrId, final Context context) {
		if (nameOrId == null) {
			return null;
		}
		for (final AlgorithmType t : values()) {
			if ((context == null || t.context == context) && t.matches(nameOrId)) {
				return t;
			}
		}
		return null;
	}
}
