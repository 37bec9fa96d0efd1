/*
 * Verification parameters with T fixed to AltVUMessages; this interface adds no members.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface VerifyUserParameter extends
		VerificationParameter<AltVUMessages> {
}
