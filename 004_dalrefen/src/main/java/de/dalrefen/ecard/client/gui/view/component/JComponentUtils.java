/*
 * Static text helper for GUI components that labels a certificate by its subject common name and
 * its serial number, for example "Signer (1234)".
 */
package de.dalrefen.ecard.client.gui.view.component;

import de.dalrefen.ci.asn1.x509.Certificate;

public final class JComponentUtils
{
	private JComponentUtils()
	{
	}

	/**
	 * @return "common name (serial number)"
	 */
	public static String displayCNandSerialnumber(Certificate cert)
	{
		return cert.getSubjectCommonName() + " (" + cert.getSerialNumber().getValueAsString() + ")";
	}
}
