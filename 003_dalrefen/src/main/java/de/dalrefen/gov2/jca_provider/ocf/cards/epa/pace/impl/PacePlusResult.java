package de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;

/**
 * Result of PACE and PACE+.
 */
public class PacePlusResult extends AbstractResult<PacePlusOutputParameters> implements
		SecureCard.SecurityProtocolResult<PacePlusOutputParameters> {

	public PacePlusResult(PacePlusOutputParameters data) {
		super(data);
	}

	public PacePlusResult(PacePlusOutputParameters data, Throwable throwable) {
		super(data, throwable);
	}

	public PacePlusResult(Throwable throwable) {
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
