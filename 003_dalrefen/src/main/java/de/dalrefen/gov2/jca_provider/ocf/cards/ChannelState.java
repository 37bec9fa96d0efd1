package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class stores the current state of the logged in channel. It stores the
 * current count of signatures done by the card, maximum count of signatures set
 * for specific channel etc.
 * 
 */
public class ChannelState {

	private static final Log LOG = LogFactory.getLog(ChannelState.class);

	/** the certificate info chosen at logon */
	private OCFCertificateInfo info = null;

	/** extra data which a {@link GovCS} may store */
	private Object extra = null;

	/** Maximum count of automatic signatures allowed by the card */
	private Integer maximumCountOfSignatures = null;
	/** the current number of signatures by the card */
	private Integer currentCountOfSignatures = null;

	public ChannelState() {
	}

	/**
	 * Returns maximum number of signatures, which were allowed by user for auto
	 * signature
	 * 
	 * @return Maximum number of signature limit, which is allowed for automatic
	 *         signing at once.
	 */
	public final Integer getMaximumCountOfSignatures() {
		return this.maximumCountOfSignatures;
	}

	/**
	 * Setting the maximum signatures which are allowed to sign with the current
	 * session.
	 * 
	 * @param _maximumCountOfSignatures
	 *            Value for limit of signing the certificates at once.
	 */
	public final void setMaximumCountOfSignatures(
			Integer _maximumCountOfSignatures) {
		// The limit is stored only when staple signatures are enabled and no server environment is
		// active. Otherwise the call is ignored and the old value stays, null by default, so no
		// counting takes place.
		if (!(OCFProvider.Settings.getInstance().isStapleSignatureEnabled() && !OCFProvider.Settings
				.getInstance().isServerEnvironmentActive())) {
			return;
		}
		this.maximumCountOfSignatures = _maximumCountOfSignatures;
	}

	/**
	 * Increases the current number of signatures by one and throws an
	 * Exception if the maximum count of signatures is exceeded.
	 * 
	 * @throws MaxSignatureCountReachedException
	 *             if maximum is exceeded
	 */
	public final void increaseAndCheckCountOfSignatures()
			throws MaxSignatureCountReachedException {
		// With no maximum set, nothing is counted and the current count stays null.
		if (this.maximumCountOfSignatures != null) {
			// Turns a null count into 0 before the increment. Without this, unboxing null would
			// throw a NullPointerException.
			this.getCurrentCountOfSignatures();
			this.currentCountOfSignatures++;
			this.checkCountOfSignatures();
		}
	}

	/**
	 * Checks if the maximum count of signatures is exceeded and throws an
	 * Exception in that case.
	 * 
	 * @throws MaxSignatureCountReachedException
	 *             if maximum is exceeded
	 */
	public final void checkCountOfSignatures()
			throws MaxSignatureCountReachedException {
		if (this.maximumCountOfSignatures != null) {
			this.getCurrentCountOfSignatures();

			// Strictly greater: with a maximum of 3, the fourth increment (count 4) throws, so
			// three signatures pass.
			if (this.currentCountOfSignatures > maximumCountOfSignatures) {
				/*
				 * Resetting the value of the current Sign count if maximum is
				 * reached.
				 */
				this.currentCountOfSignatures = 0;
				// remove the cert info here, to ensure retrying
				this.info.setAdditionalMessage("Die maximale Anzahl von Signaturen wurde erreicht.<br/>"
						+ "Bitte PIN f\u00fcr weitere Signaturen erneut eingeben!");
				// Requires info to be set, since setAdditionalMessage is called on it first.
				// Clearing info and extra makes the next use log on and enter the PIN again.
				this.info = null;
				this.extra = null;
				LOG.info("maximum count of signatures reached: for further signatures PIN must be entered again!");
				throw new MaxSignatureCountReachedException();
			}
		}
	}

	/**
	 * Returns current count of signatures, which were done by this session with
	 * the card.
	 * 
	 * @return Current value of the number of signatures done till now
	 */
	public final Integer getCurrentCountOfSignatures() {
		if (this.maximumCountOfSignatures != null
				&& this.currentCountOfSignatures == null) {
			this.currentCountOfSignatures = 0;
		}
		return this.currentCountOfSignatures;
	}

	/**
	 * Resets the current signing count.
	 */
	public final void resetCurrentSignCount() {
		// Setting the count to null, not 0, lets getCurrentCountOfSignatures start again from 0
		// while a maximum is set.
		this.currentCountOfSignatures = null;
	}

	/**
	 * Returns the {@link OCFCertificateInfo} which the channel belongs to.
	 * 
	 * @return the {@link OCFCertificateInfo}.
	 */
	public OCFCertificateInfo getInfo() {
		return info;
	}

	/**
	 * Sets the {@link OCFCertificateInfo} which the channel belongs to.
	 * 
	 * @param _info
	 *            the certificate info.
	 */
	public void setInfo(OCFCertificateInfo _info) {
		this.info = _info;
	}

	/**
	 * Returns extra data provided by the CardService.
	 * 
	 * @return extra data provided by the CardService.
	 */
	public Object getExtra() {
		return extra;
	}

	/**
	 * Sets extra data provided by the CardService.
	 * 
	 * @param _extra
	 *            extra data provided by the CardService.
	 */
	public void setExtra(Object _extra) {
		this.extra = _extra;
	}
}
