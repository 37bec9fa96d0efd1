package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import java.util.List;

/**
 * Enumeration of predefined purposes for group "FILE" as defined in ISO 24727.
 * 
 */
public enum FilePurpose implements Purpose {

	/**
	 * READ purpose for file level
	 */
	READ(IsoConstants.FILE), 
	/**
	 * WRITE purpose for file level
	 */
	WRITE(IsoConstants.FILE), 
	/**
	 * READ_RECORD purpose for file level
	 */
	READ_RECORD(IsoConstants.FILE), 
	/**
	 * WRITE_RECORD purpose for file level
	 */
	WRITE_RECORD(IsoConstants.FILE), 
	/**
	 * ACTIVATE purpose for application or file level
	 */
	ACTIVATE(IsoConstants.APPLICATION_AND_FILES), 
	/**
	 * DEACTIVATE purpose for application or file level
	 */
	DEACTIVATE(IsoConstants.APPLICATION_AND_FILES), 
	/**
	 * SELECT purpose for application or file level
	 */
	SELECT(IsoConstants.APPLICATION_AND_FILES);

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
	private FilePurpose(
			List<Class<? extends Object>> cardObjectClassesList) {
		// All constants use this constructor, so the parameter class is null for each.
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
	private FilePurpose(
			List<Class<? extends Object>> cardObjectClassesList,
			Class<?> parameterClass) {
		// READ, WRITE, READ_RECORD and WRITE_RECORD store FILE, which holds CardFile only.
		// ACTIVATE, DEACTIVATE and SELECT store APPLICATION_AND_FILES, which holds CardFile before
		// CardApplication.
		this.cardObjectClassesList = cardObjectClassesList;
		this.parameterClass = parameterClass;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose#getObjectClassesList()
	 */
	@Override
	public List<Class<? extends Object>> getObjectClassesList() {
		// This returns the shared unmodifiable list from IsoConstants, so changes throw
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
