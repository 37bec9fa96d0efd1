package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import java.util.List;

/**
 * Enumeration of predefined purposes for group "PIN" as defined in ISO 24727.
 * 
 */
public enum PinPurpose implements Purpose {
	/**
	 * VERIFY purpose for PIN
	 */
	VERIFY(IsoConstants.PIN), 
	/**
	 * INITIALIZE purpose for PIN
	 */
	INITIALIZE(IsoConstants.PIN), 
	/**
	 * CHANGE purpose for PIN
	 */
	CHANGE(IsoConstants.PIN), 
	/**
	 * UNBLOCK purpose for PIN
	 */
	UNBLOCK(IsoConstants.PIN), 
	/**
	 * SET purpose for PIN
	 */
	SET(IsoConstants.PIN);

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
	private PinPurpose(
			List<Class<? extends Object>> cardObjectClassesList) {
		// All five constants use this constructor, so the parameter class is null for each.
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
	private PinPurpose(
			List<Class<? extends Object>> cardObjectClassesList,
			Class<?> parameterClass) {
		// Every constant stores the same unmodifiable PIN list, which holds CardPin only.
		this.cardObjectClassesList = cardObjectClassesList;
		this.parameterClass = parameterClass;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getObjectClassesList()
	 */
	@Override
	public List<Class<? extends Object>> getObjectClassesList() {
		// All constants return the same shared list instance, and changing it throws
		// UnsupportedOperationException.
		return cardObjectClassesList;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getParameterClass()
	 */
	@Override
	public Class<?> getParameterClass() {
		// This is null for VERIFY, INITIALIZE, CHANGE, UNBLOCK and SET.
		return parameterClass;
	}
}
