package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;

import java.security.cert.X509Certificate;

/**
 * A data transfer class, which transports the configuration details for an
 * authentication process.
 *
 */
public class GovCHVConfiguration {

	/** the retry counter */
	private int retryCount = -1;
	/** the dialog mode */
	private BDialogMode mode = null;
	/** the minimum length of the PIN */
	private int minLength = -1;
	/** the maximum length of the PIN */
	private int maxLength = -1;
	/** the certificate to select the key */
	private X509Certificate certificate = null;
	/** the terminal used for authentication */
	private String terminalName = null;
	/** the certificate info to select the key */
	private OCFCertificateInfo info = null;

	/** show the GUI widget for displaying the currently entered amount of PIN */
	private boolean showPseudoDisplay;

	/** the transport PIN to be set into terminal; may be null for any reason */
	private char[] transportPIN = null;

	/**
	 * Unlike minLength and maxLength, these may be null.
	 */
	private Integer minLengthInit = null;

	private Integer maxLengthInit = null;

	private Class<? extends GovCS> cardServiceClass = null;

	/**
	 * Creates a new GovCHVConfiguration with the supplied parameters.
	 *
	 * @param _retryCount
	 *            the retry counter
	 * @param _mode
	 *            the dialog mode
	 * @param _minLength
	 *            the minimum length of the PIN
	 * @param _maxLength
	 *            the maximum length of the PIN
	 * @param _info
	 *            the OCFCertificateInfo to select the key
	 * @param _terminalName
	 *            the name of the terminal used for authentication
	 */
	public GovCHVConfiguration(final int _retryCount, BDialogMode _mode,
			int _minLength, final int _maxLength,
			final OCFCertificateInfo _info, final String _terminalName,
			final char[] _transportPIN,
			final Integer _minLengthInit, final Integer _maxLengthInit,
			final Class<? extends GovCS> _cardServiceClass) {
		// showPseudoDisplay is not a constructor argument. It stays false until
		// setShowPseudoDisplay is called.
		super();
		this.retryCount = _retryCount;
		this.mode = _mode;
		this.minLength = _minLength;
		this.maxLength = _maxLength;
		this.minLengthInit = _minLengthInit;
		this.maxLengthInit = _maxLengthInit;
		this.cardServiceClass = _cardServiceClass;
		this.info = _info;
		// The certificate is taken from info. A null info leaves the certificate null.
		if (this.info != null) {
			this.certificate = this.info.getX509Certificate();
		}
		this.terminalName = _terminalName;
		// The array is kept as passed and getTransportPIN returns that same array, so a caller
		// clearing it also clears it here.
		this.transportPIN = _transportPIN;
	}

	/**
	 * @return the PIN min length
	 */
	public final Integer getMinLengthInit() {
		return this.minLengthInit;
	}

	/**
	 * @return the PIN max length
	 */
	public final Integer getMaxLengthInit() {
		return this.maxLengthInit;
	}

	public final Class<? extends GovCS> getCardServiceClass() {
		return cardServiceClass;
	}

	/**
	 * Returns the retry counter.
	 *
	 * @return the retry counter
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Returns the dialog mode.
	 *
	 * @return the dialog mode
	 */
	public BDialogMode getMode() {
		return mode;
	}

	/**
	 * Returns the minimum length of the PIN.
	 *
	 * @return the minimum length of the PIN
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * Returns the maximum length of the PIN.
	 *
	 * @return the maximum length of the PIN
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Returns the certificate to select the key.
	 *
	 * @return the certificate to select the key.
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Returns the terminal used for authentication.
	 *
	 * @return the name of the terminal used for authentication
	 */
	public String getTerminalName() {
		return terminalName;
	}

	/**
	 * @return the OCFCertificateInfo to select the key
	 */
	public OCFCertificateInfo getOCFCertificateInfo() {
			return info;
	}

	/**
	 * @return true to show pseudo display while typing PIN
	 */
	public boolean doesShowPseudoDisplay() {
		return this.showPseudoDisplay;
	}
	/**
	 * @param _showPseudoDisplay true to show pseudo display while typing PIN
	 */
	public void setShowPseudoDisplay(final boolean _showPseudoDisplay) {
		this.showPseudoDisplay = _showPseudoDisplay;
	}

	/**
	 * @return the transport PIN to be set to the terminal or <code>null</code>
	 */
	public char[] getTransportPIN() {
		return transportPIN;
	}
}
