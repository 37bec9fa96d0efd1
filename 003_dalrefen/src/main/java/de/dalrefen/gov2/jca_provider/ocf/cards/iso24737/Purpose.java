package de.dalrefen.gov2.jca_provider.ocf.cards.iso24737;

import java.util.List;

/**
 * Interface to be implemented by purposes defined by ISO 24727
 * 
 */
public interface Purpose {

	/**
	 * Returns the list of classes which must be supported by card engine.
	 * 
	 * @return the card object classes list supported by card engine
	 */
	List<Class<? extends Object>> getObjectClassesList();
	
	/**
	 * Returns the class which is supported to pass parameters for purpose.
	 */
	Class<?> getParameterClass();

}
