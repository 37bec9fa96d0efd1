package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

import java.util.ArrayList;
import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;

/**
 * Input of the second EAC step (TA/CA) from the remote party: certificate chain, ephemeral public
 * key and signature.
 */
public class EAC2InputType implements Parameter {

	private final List<byte[]> certificate = new ArrayList<byte[]>();

	private byte[] ephemeralPublicKey;

	private byte[] signature;

	public List<byte[]> getCertificate() {
		return certificate;
	}

	public byte[] getEphemeralPublicKey() {
		return ephemeralPublicKey;
	}

	public void setEphemeralPublicKey(byte[] ephemeralPublicKey) {
		this.ephemeralPublicKey = ephemeralPublicKey;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
