/*
 * Five get/set pairs of optional prompt strings for user verification. VerificationParameter
 * bounds its type parameter on this interface, so the alternative messages of every verification
 * request expose at least these five.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

/**
 * Alternative messages for VerifyUser command {@link VerifyUserParameter}
 */
public interface AltVUMessages {
	public String getAuthenticationRequestMessage();
	public void setAuthenticationRequestMessage(String authenticationRequestMessage);
	public String getSuccessMessage();
	public void setSuccessMessage(String successMessage);
	public String getAuthenticationFailedMessage();
	public void setAuthenticationFailedMessage(String authenticationFailedMessage);
	public String getRequestConfirmationMessage();
	public void setRequestConfirmationMessage(String requestConfirmationMessage);
	public String getCancelMessage();
	public void setCancelMessage(String cancelMessage);
}
