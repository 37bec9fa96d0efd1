/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

/**
 * A card service could not be created or could not do its work.
 */
public class CardServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public CardServiceException(String message) {
		super(message);
	}
}
