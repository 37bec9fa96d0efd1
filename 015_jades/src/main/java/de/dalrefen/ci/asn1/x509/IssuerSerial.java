/*
 * Parses an IssuerSerial through BouncyCastle and exposes its issuer names and serial number. The
 * nested Issuer shares the parsed object and picks a display name from its names.
 */
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.Run;
import de.dalrefen.ci.asn1.Asn1;
import de.dalrefen.ci.asn1.INTEGER;
import de.dalrefen.ci.asn1.ParseException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * IssuerSerial (RFC 5035): issuer names and serial number of a certificate.
 */
public class IssuerSerial {

	private final org.bouncycastle.asn1.x509.IssuerSerial issuerSerial;

	public IssuerSerial(final Run run) throws ParseException {
		try {
			// Malformed bytes fail in Asn1.parse; well-formed ASN.1 of another structure makes
			// getInstance throw, which is reported as a ParseException.
			this.issuerSerial = org.bouncycastle.asn1.x509.IssuerSerial.getInstance(Asn1.parse(run.getBytes()));
		} catch (final IllegalArgumentException e) {
			throw new ParseException("no IssuerSerial: " + e.getMessage(), e);
		}
	}

	public Issuer getIssuer() {
		// Each call makes a new Issuer over the same parsed object.
		return new Issuer(issuerSerial);
	}

	public INTEGER getSerialnumber() {
		return new INTEGER(issuerSerial.getSerial().getValue());
	}

	/**
	 * The issuer names.
	 */
	public static final class Issuer {

		private final org.bouncycastle.asn1.x509.IssuerSerial issuerSerial;

		private Issuer(final org.bouncycastle.asn1.x509.IssuerSerial issuerSerial) {
			this.issuerSerial = issuerSerial;
		}

		/**
		 * The first directory name as string (RFC 4514 order as encoded), else the first name.
		 */
		public String getDisplayName() {
			// A directory name wins even when it is not first. With only other name forms, the
			// first name's toString is used, and with no names the result is null.
			final GeneralName[] names = issuerSerial.getIssuer().getNames();
			for (final GeneralName n : names) {
				if (n.getTagNo() == GeneralName.directoryName) {
					return X500Name.getInstance(n.getName()).toString();
				}
			}
			return names.length > 0 ? names[0].getName().toString() : null;
		}
	}
}
