package de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl;

/**
 * Output of chip authentication: the card's authentication token and nonce.
 */
public class TACAOutputParameters {

	private byte[] authenticationToken;

	private byte[] nonce;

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
}
