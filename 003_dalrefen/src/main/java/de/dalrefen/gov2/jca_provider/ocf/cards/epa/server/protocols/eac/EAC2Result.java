/*
 * Wraps an EAC2OutputType or a throwable. A result with output uses the two-argument constructor,
 * which passes the throwable or null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;

/**
 * Result of EAC step 2.
 */
public class EAC2Result extends AbstractResult<EAC2OutputType> {

	public EAC2Result(Throwable throwable) {
		super(throwable);
	}

	public EAC2Result(EAC2OutputType output, Throwable throwable) {
		super(output, throwable);
	}
}
