/*
 * Wraps an EAC1OutputType or a throwable. A result with output uses the two-argument constructor,
 * which passes the throwable or null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;

/**
 * Result of EAC step 1.
 */
public class EAC1Result extends AbstractResult<EAC1OutputType> {

	public EAC1Result(Throwable throwable) {
		super(throwable);
	}

	public EAC1Result(EAC1OutputType output, Throwable throwable) {
		super(output, throwable);
	}
}
