package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import java.util.List;

/**
 * Enumeration of predefined purposes for group "Key" as defined in ISO 24727.
 * 
 */
public enum KeyPurpose implements Purpose {

	/**
	 * Purpose for signature generation
	 */
	SIGNATURE(IsoConstants.KEY), 
	/**
	 * Purpose for authentication
	 */
	AUTHENTICATION(IsoConstants.KEY), 
	/**
	 * Purpose to decipher data
	 */
	DECIPHER(IsoConstants.KEY),
	/**
	 * Purpose to verify a signature
	 */
	VERIFY_SIGNATURE(IsoConstants.KEY);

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
	private KeyPurpose(List<Class<? extends Object>> cardObjectClassesList) {
		// All four constants use this constructor, so the parameter class is null for each.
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
	private KeyPurpose(List<Class<? extends Object>> cardObjectClassesList,
			Class<?> parameterClass) {
		// Every constant stores the same unmodifiable KEY list, which holds CardKey only.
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
		// This is null for SIGNATURE, AUTHENTICATION, DECIPHER and VERIFY_SIGNATURE.
		return parameterClass;
	}
}
