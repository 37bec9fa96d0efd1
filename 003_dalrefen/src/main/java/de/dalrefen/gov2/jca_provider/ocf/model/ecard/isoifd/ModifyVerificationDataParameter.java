/*
 * Adds old reference data and a nullable repeat flag to the verification parameters, with messages
 * typed as AltMVDMessages.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface ModifyVerificationDataParameter extends
		VerificationParameter<AltMVDMessages> {
	byte[] getOldReferenceData();
	void setOldReferenceData(byte[] oldReferenceData);
	Boolean isRepeatUnit();
	void setRepeatUnit(Boolean repeatUnit);
}
