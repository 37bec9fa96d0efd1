/*
 * Plain holder for five optional display texts that can replace the defaults during a user
 * verification: an authentication request, success, authentication failure, a confirmation request
 * and cancellation. Each field begins null and changes only through its final setter, which stores
 * the argument without validation. The getters return exactly what was stored. AltMVDMessagesImpl
 * extends this class, so these five texts are also carried by the modify-data message set.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages;

/**
 * Default implementation of the AltVUMessages interface
 * 
 */
public class AltVUMessagesImpl implements AltVUMessages {

    /**
     * Null means no alternative request text was supplied; nothing in this class substitutes a
     * default.
     */
    private String authenticationRequestMessage = null;

    private String successMessage = null;

    private String authenticationFailedMessage = null;

    private String requestConfirmationMessage = null;

    /**
     * Like the other four fields, this may hold null or an empty string, and the two are kept
     * distinct.
     */
    private String cancelMessage = null;

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#getAuthenticationFailedMessage()
     */
    public final String getAuthenticationFailedMessage() {
	return authenticationFailedMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#getAuthenticationRequestMessage()
     */
    public final String getAuthenticationRequestMessage() {
	// Returns the text as stored, which is null before setAuthenticationRequestMessage is called.
	return authenticationRequestMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#getCancelMessage()
     */
    public final String getCancelMessage() {
	return cancelMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#getRequestConfirmationMessage()
     */
    public final String getRequestConfirmationMessage() {
	return requestConfirmationMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages
     * #getSuccessMessage()
     */
    public final String getSuccessMessage() {
	return successMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#setAuthenticationFailedMessage(java.lang.String)
     */
    public final void setAuthenticationFailedMessage(
	    String authenticationFailedMessage) {
	// Overwrites any earlier value; calling again with null clears it.
	this.authenticationFailedMessage = authenticationFailedMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#setAuthenticationRequestMessage(java.lang.String)
     */
    public final void setAuthenticationRequestMessage(
	    String authenticationRequestMessage) {
	this.authenticationRequestMessage = authenticationRequestMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages
     * #setCancelMessage(java.lang.String)
     */
    public final void setCancelMessage(String cancelMessage) {
	this.cancelMessage = cancelMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltVUMessages#setRequestConfirmationMessage(java.lang.String)
     */
    public final void setRequestConfirmationMessage(
	    String requestConfirmationMessage) {
	this.requestConfirmationMessage = requestConfirmationMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages
     * #setSuccessMessage(java.lang.String)
     */
    public final void setSuccessMessage(String successMessage) {
	this.successMessage = successMessage;
    }
}
