package de.dalrefen.java;

import de.dalrefen.common.system.SystemEnum;

/**
 * Constructor/Factory-like interface, to create new instances of a concrete
 * implementation of a JNI-interface. <br/>
 * <p>
 * Concrete implementations of a JUno are initialized by a
 * {@link SystemEnum system id} and an integer value version number
 * (different release, version of library, etc.) relative to an concrete
 * implementation of a JNI library (CT-API, PC/SC, JCardsim, etc.). Therefore
 * the factory-object selects the correct implementation of an JUno type.
 * </p>
 * 
 * @param <T>
 *            the JUno type created by the factory
 */
public interface JUnoFactory<T extends JUno<?>>
{

	/**
	 * returns the operation system supporting by factory and its implementation
	 * of a JUno
	 * 
	 * @return the operation system supporting by factory
	 */
	SystemEnum getSystem();

	/**
	 * Fetch or create new implementation of a JUno supporting the operation
	 * system and the specific-version of the underlying library (CT-API, PC/SC,
	 * JCardsim, etc.)
	 * <p>
	 * the unique supporting system is defined by the actual java virtual
	 * environment directly in the factory implementation.
	 * </p>
	 * 
	 * @param version
	 *            version number of underlying library relative to supporting
	 *            operation system
	 * @return concrete implementation of a JNI library
	 * @throws IllegalArgumentException
	 *             if {@code version<0}
	 * @throws JUnoNotFoundException
	 *             if no implementation of supporting {@link SystemEnum system}
	 *             supporting {@code version} found
	 * @throws {@link IllegalStateException} if factory can not be initialized
	 */
	T getImplementation(int version) throws IllegalArgumentException,
			JUnoNotFoundException, IllegalStateException;

	/**
	 * release resources to implementation object of JUno obtained by
	 * {@link #getImplementation(int) creator-method}. <br/>
	 * Depending on concrete implementation factory-method release resources in
	 * different methods.
	 * 
	 * @param juno
	 *            obtained implementation to release resources
	 */
	void releaseImplementation(T juno);

	/**
	 * releases all implementation objects.
	 * <p>
	 * To reset {@link #releaseImplementation} is called with every created
	 * implementation.
	 * </p>
	 * <p>
	 * The method does not reset the factory instance.
	 */
	void reset();

}
