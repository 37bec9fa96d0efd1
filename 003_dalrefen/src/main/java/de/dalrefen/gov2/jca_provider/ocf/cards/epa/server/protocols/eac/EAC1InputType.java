package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

import java.util.ArrayList;
import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;

/**
 * Input of the first EAC step (PACE+) from the remote party: terminal certificate, its
 * certificate description, the CHAT it needs and the authenticated auxiliary data.
 */
public class EAC1InputType implements Parameter {

	private byte[] certificate;

	private List<byte[]> certificateDescription = new ArrayList<byte[]>();

	private byte[] requiredCHAT;

	private byte[] authenticatedAuxiliaryData;

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public List<byte[]> getCertificateDescription() {
		return certificateDescription;
	}

	public byte[] getRequiredCHAT() {
		return requiredCHAT;
	}

	public void setRequiredCHAT(byte[] requiredCHAT) {
		this.requiredCHAT = requiredCHAT;
	}

	public byte[] getAuthenticatedAuxiliaryData() {
		return authenticatedAuxiliaryData;
	}

	public void setAuthenticatedAuxiliaryData(byte[] authenticatedAuxiliaryData) {
		this.authenticatedAuxiliaryData = authenticatedAuxiliaryData;
	}
}
