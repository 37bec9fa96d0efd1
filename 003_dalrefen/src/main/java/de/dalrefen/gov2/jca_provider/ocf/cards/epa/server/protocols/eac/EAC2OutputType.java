/*
 * Holds what terminal and chip authentication return to the remote party: the card's
 * authentication token, its nonce and the EF.CardSecurity bytes, each with a plain getter and
 * setter.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

/**
 * Output of TA/CA for the remote party.
 */
public class EAC2OutputType {

	private byte[] authenticationToken;

	private byte[] nonce;

	private byte[] efCardSecurity;

	public byte[] getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(byte[] authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public byte[] getEfCardSecurity() {
		return efCardSecurity;
	}

	public void setEfCardSecurity(byte[] efCardSecurity) {
		this.efCardSecurity = efCardSecurity;
	}
}
