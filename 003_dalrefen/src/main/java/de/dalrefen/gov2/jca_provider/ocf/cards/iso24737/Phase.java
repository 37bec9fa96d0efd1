package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

/**
 * Defines card executable phases according to ISO 24727
 * 
 */
public enum Phase {
	/**
	 * PREPARE_OPERATION phase
	 */
	PREPARE_OPERATION,
	/**
	 * EXECUTE_OPERATION phase
	 */
	EXECUTE_OPERATION,
	/**
	 * POST_OPERATION phase
	 */
	POST_OPERATION;;
}
