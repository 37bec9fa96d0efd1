package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import java.util.List;

/**
 * Predefined application purposes as defined in ISO 24727
 * 
 */
public enum ApplicationPurpose implements Purpose {

	/**
	 * Deletes an application from the card
	 */
	DESTROY(IsoConstants.APPLICATION), 
	/**
	 * SELECT (in the context of an application) selects an application.
	 */
	SELECT(IsoConstants.APPLICATION);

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
	private ApplicationPurpose(
			List<Class<? extends Object>> cardObjectClassesList) {
		// Every constant uses this constructor, so the parameter class is null for both DESTROY
		// and SELECT.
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
	private ApplicationPurpose(
			List<Class<? extends Object>> cardObjectClassesList,
			Class<?> parameterClass) {
		// The list is stored as given, so each constant shares the unmodifiable APPLICATION list
		// from IsoConstants.
		this.cardObjectClassesList = cardObjectClassesList;
		this.parameterClass = parameterClass;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getObjectClassesList()
	 */
	@Override
	public List<Class<? extends Object>> getObjectClassesList() {
		// Callers get the shared unmodifiable list, and trying to change it throws
		// UnsupportedOperationException.
		return cardObjectClassesList;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getParameterClass()
	 */
	@Override
	public Class<?> getParameterClass() {
		// This is null for every constant here.
		return parameterClass;
	}
}
