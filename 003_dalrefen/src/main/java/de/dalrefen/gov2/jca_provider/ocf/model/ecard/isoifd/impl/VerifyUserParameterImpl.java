/*
 * Binds the shared verification-parameter base to AltVUMessages for the VerifyUserParameter
 * interface and adds no members.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerifyUserParameter;

public class VerifyUserParameterImpl extends AbstractVerificationParameterImpl<AltVUMessages>
	implements VerifyUserParameter {
}
