/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

/**
 * A card channel was used that is not (or no longer) allocated and open.
 */
public class InvalidCardChannelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCardChannelException(String message) {
		super(message);
	}
}
