package de.dalrefen.java;

import de.dalrefen.jni.NativeException;

/**
 * base interface for cryptographic libraries to JNI libraries.
 * <p>
 * This interface contains only method helping to support crypto library to JNI
 * libraries
 * </p>
 * 
 * @param <E>
 *            the {@link NativeException} used for exception mapping
 * @see JUnoFactory
 * @see de.dalrefen.java.ctapi.JCTAPI
 */
public interface JUno<E extends NativeException>
{

	/**
	 * checks is system and is version supported.
	 * <p>
	 * Both parameter are integer values relative / correspondend to system id
	 * (operating system) and version version number (major, minor, bugfix,
	 * etc.).
	 * </p>
	 * <p>
	 * if system not supported {@link Support#NOTHING} is returned <br/>
	 * if system supported, but not the version {@link Support#SYSTEM} is
	 * returned <br/>
	 * if system and version supported {@link Support#VERSION} is returned
	 * </p>
	 * 
	 * @param id
	 *            system id of system (operating system) to check for support
	 * @param version
	 *            version number of library to check for support
	 * @return the {@link Support} relative to system id (operating system) and
	 *         version version number (major, minor, bugfix, etc.)
	 */
	Support supports(int id, int version);

	/**
	 * mapping method for NativeExceptions.
	 * <p>
	 * Maps an exception thrown by the native library to the specific JNI
	 * environment.
	 * </p>
	 * 
	 * @param mode
	 *            mode, helping to specify special cases of mapping
	 * @param e
	 *            the exception to map to specified JNI environment
	 * @return mapped exception
	 */
	E mapThrowable(int mode, E e);

}
