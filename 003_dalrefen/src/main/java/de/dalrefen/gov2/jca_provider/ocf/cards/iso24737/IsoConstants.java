package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines static constants for all types of card objects used by purposes
 * defined by ISO 24727.
 */
public final class IsoConstants {

	/**
	 * The class only holds static lists and is never instantiated.
	 */
	private IsoConstants() {
		// constant class
	}

	/**
	 * Helper class to generate class lists as defined in Purpose interface
	 */
	public static class Util {
		/**
		 * Only the static create method is used, so no instances are made.
		 */
		private Util() {
			// constant class
		}

		/**
		 * Generates an immutable class list containing the given classes
		 * in the same order as provided by parameter array
		 * @param classes the classes to be included in result
		 * @return an immutable class list containing the given classes
		 */
		static List<Class<? extends Object>> create(Class<? extends Object>... classes) {
			// Each call builds a new list, so later changes to the caller's array are not seen in
			// the result.
			List<Class<? extends Object>> result = new ArrayList<Class<? extends Object>>();
			// A null array gives an empty list. Order and duplicates are kept as given.
			if (classes != null) {
				for (int j = 0; j < classes.length; j++) {
					result.add(classes[j]);
				}
			}
			// The wrapper makes the shared constants read-only, and any write throws
			// UnsupportedOperationException.
			return Collections.unmodifiableList(result);
		}
	}

	/**
	 * Available all kinds of card objects
	 */
	protected static final List<Class<? extends Object>> CARD = 
			Util.create(Object.class);
	/**
	 * List containing {@link CardApplication}
	 */
	protected static final List<Class<? extends Object>> APPLICATION =
			Util.create(CardApplication.class);
	/**
	 * List containing {@link CardFile}
	 */
	protected static final List<Class<? extends Object>> FILE = 
			Util.create(CardFile.class);
	/**
	 * List containing {@link CardFile} and {@link CardApplication}
	 */
	protected static final List<Class<? extends Object>> APPLICATION_AND_FILES =
			Util.create(CardFile.class, CardApplication.class);
	/**
	 * List containing {@link CardPin}
	 */
	protected static final List<Class<? extends Object>> PIN = 
		Util.create(CardPin.class);
	/**
	 * List containing {@link CardKey}
	 */
	protected static final List<Class<? extends Object>> KEY = 
			Util.create(CardKey.class);
	/**
	 * List containing {@link CardObject}
	 */
	protected static final List<Class<? extends Object>> ALL = 
			Util.create(CardObject.class);
}
