package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import de.dalrefen.ci.asn1.x509.Certificate;

/**
 * Certificate view of the PIN dialog: getView() gives the panel, run() fills it with subject,
 * issuer, serial number and validity of the certificate.
 */
public class SwingCVProcessor implements Runnable {

	private final Certificate certificate;

	private final JPanel view = new JPanel(new GridBagLayout());

	/**
	 * @param certificate the certificate to show
	 * @param showDetails not used by this view
	 * @param showChain not used by this view
	 * @param owner not used by this view
	 * @param context not used by this view
	 */
	public SwingCVProcessor(Certificate certificate, boolean showDetails, boolean showChain, Object owner, Object context) {
		this.certificate = certificate;
		view.setBackground(Color.WHITE);
	}

	public JComponent getView() {
		return view;
	}

	@Override
	public void run() {
		X509Certificate x509;
		String commonName;
		try {
			commonName = certificate.getSubjectCommonName();
			x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
		} catch (Exception e) {
			throw new IllegalArgumentException("certificate not readable", e);
		}
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		int row = 0;
		row = line(row, commonName, true);
		row = line(row, x509.getSubjectX500Principal().getName(), false);
		row = line(row, x509.getIssuerX500Principal().getName(), false);
		row = line(row, x509.getSerialNumber().toString(16), false);
		line(row, format.format(x509.getNotBefore()) + " - " + format.format(x509.getNotAfter()), false);
		view.revalidate();
	}

	private int line(int row, String text, boolean bold) {
		JLabel label = new JLabel(text);
		if (bold) {
			label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
		}
		view.add(label, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 4, 2, 4), 0, 0));
		return row + 1;
	}
}
