package de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;

/**
 * Result of terminal and chip authentication.
 */
public class TACAResult extends AbstractResult<TACAOutputParameters> implements
		SecureCard.SecurityProtocolResult<TACAOutputParameters> {

	public TACAResult(TACAOutputParameters data) {
		super(data);
	}

	public TACAResult(Throwable throwable) {
		super(throwable);
	}

	/**
	 * @return true when the protocol ended without error and gave its output
	 */
	@Override
	public boolean isSecurityProtocolSuccessfulAllocated() {
		return getThrowable() == null && getData() != null;
	}
}
