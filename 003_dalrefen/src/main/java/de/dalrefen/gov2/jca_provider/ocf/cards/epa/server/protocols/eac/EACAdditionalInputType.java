package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;

/**
 * Additional EAC input of the remote party (a second terminal signature).
 */
public class EACAdditionalInputType implements Parameter {

	private byte[] signature;

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
