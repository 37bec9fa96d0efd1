/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.util;

/**
 * Names the object (and its class) that trace output is about.
 */
public class Tracer {

	private final Object source;
	private final Class<?> sourceClass;

	public Tracer(Object source, Class<?> sourceClass) {
		this.source = source;
		this.sourceClass = sourceClass;
	}

	@Override
	public String toString() {
		return "Tracer[" + sourceClass.getName() + ", " + source + "]";
	}
}
