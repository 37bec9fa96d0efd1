package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import java.util.List;

/**
 * Defines purposes on card level.
 * 
 */
public enum CardPurpose implements Purpose {

	/**
	 * Deletes all applications from the card
	 */
	DESTROY(IsoConstants.CARD);

	/**
	 * The card object classes list which must be implemented by the card engine
	 * configured for the purpose
	 */
	private List<Class<? extends Object>> cardObjectClassesList = null;

	/**
	 * The parameter class used for the purpose
	 */
	private Class<?> parameterClass = null;

	/**
	 * Constructor.
	 * 
	 * @param cardObjectClassesList
	 *            the classes used by purpose
	 */
	private CardPurpose(
			List<Class<? extends Object>> cardObjectClassesList) {
		// DESTROY uses this constructor, so its parameter class is null.
		this(cardObjectClassesList, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param cardObjectClassesList
	 *            the card object classes list
	 * @param parameterClass
	 *            the parameter class used for purpose
	 */
	private CardPurpose(
			List<Class<? extends Object>> cardObjectClassesList,
			Class<?> parameterClass) {
		// The stored list is CARD, which holds only Object.class and cannot be modified.
		this.cardObjectClassesList = cardObjectClassesList;
		this.parameterClass = parameterClass;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getObjectClassesList()
	 */
	@Override
	public List<Class<? extends Object>> getObjectClassesList() {
		// This returns the shared unmodifiable list, so changes throw
		// UnsupportedOperationException.
		return cardObjectClassesList;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getParameterClass()
	 */
	@Override
	public Class<?> getParameterClass() {
		// This is null for DESTROY.
		return parameterClass;
	}
}
