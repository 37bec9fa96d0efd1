package de.dalrefen.basecard.common.crypto;

import java.util.List;

/**
 * Something that is related to one or more usages of a key.
 */
public interface UsageRelated {

	/**
	 * Usages of a key.
	 */
	public enum Usage {
		SIGNATURE, AUTHENTICATION, CIPHER, KEYAGREEMENT
	}

	public List<Usage> getUsageList();

	public boolean isSignatureRelated();

	public boolean isAuthenticationRelated();

	public boolean isDecryptionRelated();

	public boolean isKeyAgreementRelated();
}
