package de.dalrefen.java;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JUnoFactory annotation for factory classes, naming the known concrete
 * implementations of an JNI-interface.
 * <p>
 * implementation dependent behavior, both default and known implementations are
 * given by a {@code JUnoFactoryAnnotation}-annotation.
 * </p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JUnoFactoryAnnotation
{

	/**
	 * known {@link JUno} implementations by factory.
	 * <p>
	 * JUnoFactory implementations are given by a reference to class,
	 * implementing the JUno-interface.
	 * </p>
	 * 
	 * @return known {@link JUno} implementations by factory
	 */
	Class<? extends JUno<?>>[] value();

}
