/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

/**
 * A card service was called with a parameter it cannot use.
 */
public class CardServiceInvalidParameterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CardServiceInvalidParameterException(String message) {
		super(message);
	}
}
