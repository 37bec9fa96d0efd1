/*
 * Alternative prompt texts for a modify-verification-data request. This interface adds three
 * string get/set pairs to the five it inherits from AltVUMessages, so `getAltMessages` on a
 * ModifyVerificationDataParameter yields 5 + 3 = 8 settable messages.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

/**
 * Alternative messages for ModifyVerificationData command {@link ModifyVerificationDataParameter}
 */
public interface AltMVDMessages extends AltVUMessages {

	public String getEnterNewAuthenticationDataMessage();
	public void setEnterNewAuthenticationDataMessage(String enterNewAuthenticationDataMessage);

	public String getRepeatInputMessage();
	public void setRepeatInputMessage(String repeatInputMessage);

	public String getComparisonOfRepeatedDataFailedMessage();
	public void setComparisonOfRepeatedDataFailedMessage(String comparisonOfRepeatedDataFailedMessage);
}
