package de.dalrefen.gov2.server;

/**
 * An object with a short text for change logs.
 */
public interface ShortDescriptable {

	String toShortString();
}
