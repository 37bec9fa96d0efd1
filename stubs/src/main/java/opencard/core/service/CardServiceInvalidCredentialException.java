/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

/**
 * A credential (such as a PIN) was missing or not accepted.
 */
public class CardServiceInvalidCredentialException extends CardServiceException {

	private static final long serialVersionUID = 1L;

	public CardServiceInvalidCredentialException(String message) {
		super(message);
	}
}
