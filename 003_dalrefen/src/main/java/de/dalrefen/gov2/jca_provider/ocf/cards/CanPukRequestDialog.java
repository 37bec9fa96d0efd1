package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;

import java.util.Arrays;

public class CanPukRequestDialog {

	private CanPukRequestDialog() {
		// no instance needed
	}

	private static final GovCHVDialogProvider dialogProvider = GovCHVDialogProvider
			.getInstance();

	/**
	 * 
	 * @param usage
	 *            the usage shown in the dialog
	 * @param mode
	 *            the dialog mode
	 * @param ctName
	 *            name of the card terminal, must not be <code>null</code>
	 * @param length
	 *            the minimum and maximum length of the code
	 * @return the entered code which is <code>null</code> if the user
	 *         cancelled the action
	 * @throws IllegalArgumentException
	 *             if the dialog could not be instantiated
	 */
	public static char[] requestUserAuthenticationCode(OCFCertificateInfo.Usage usage,
			BDialogMode mode, String ctName, int length)
			throws IllegalArgumentException {
		// Checked before the dialog is created, so a null name fails before anything is shown.
		AssertUtil.notNull(ctName, "name of card terminal");

		Class<? extends GovCHVDialog> dialogClass = dialogProvider
				.getDialogClass();
		GovCHVDialog dialog = null;
		try {
			// The dialog class needs an accessible no-argument constructor. Any failure here,
			// including an exception from that constructor, becomes a bare
			// IllegalArgumentException.
			dialog = dialogClass.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}

		OCFCertificateInfo info = new OCFCertificateInfo(null, usage,
				OCFCertificateInfo.ChainEntry.UNKNOWN);

		// length is passed as both minimum and maximum, so the dialog asks for a code of exactly
		// that length.
		GovCHVConfiguration conf = new GovCHVConfiguration(
				3, mode, length, length, info, ctName,
				null, null, null, null);
		dialog.setConfiguration(conf);
		dialog.show();
		char[] result = dialog.getPIN();
		// This marker is read as a cancel, so a code typed as exactly these characters also
		// returns null.
		if (Arrays.equals(result, "#cancelled#".toCharArray())) {
			result = null;
		}
		return result;
	}
}
