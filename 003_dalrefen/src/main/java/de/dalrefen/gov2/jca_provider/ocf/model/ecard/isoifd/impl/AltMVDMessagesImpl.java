/*
 * Extends the verification message holder with three more optional texts used when verification
 * data is changed: a prompt for new data, a prompt to repeat the input and a message for a failed
 * comparison of the repeated entry. Every field starts null, meaning no alternative text. Each
 * final setter replaces the value with no checks, so empty strings and null are both stored as
 * given.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltMVDMessages;

/**
 * Default implementation of the AltMVDMessages interface
 * 
 */
public class AltMVDMessagesImpl extends AltVUMessagesImpl implements
	AltMVDMessages {

    /**
     * Stays null until set, and the getters hand back null unchanged, so callers must handle a
     * missing text.
     */
    private String comparisonOfRepeatedDataFailedMessage = null;

    private String enterNewAuthenticationDataMessage = null;

    private String repeatInputMessage = null;

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltMVDMessages#getComparisonOfRepeatedDataFailedMessage()
     */
    @Override
    public final String getComparisonOfRepeatedDataFailedMessage() {
	return comparisonOfRepeatedDataFailedMessage;

    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltMVDMessages#getEnterNewAuthenticationDataMessage()
     */
    @Override
    public final String getEnterNewAuthenticationDataMessage() {
	return enterNewAuthenticationDataMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltMVDMessages
     * #getRepeatInputMessage()
     */
    @Override
    public final String getRepeatInputMessage() {
	return repeatInputMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltMVDMessages#setComparisonOfRepeatedDataFailedMessage(java.lang.String)
     */
    @Override
    public final void setComparisonOfRepeatedDataFailedMessage(
	    String comparisonOfRepeatedDataFailedMessage) {
	// Final, like every accessor here, so subclasses cannot intercept how this text is stored.
	this.comparisonOfRepeatedDataFailedMessage = comparisonOfRepeatedDataFailedMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * AltMVDMessages#setEnterNewAuthenticationDataMessage(java.lang.String)
     */
    @Override
    public final void setEnterNewAuthenticationDataMessage(
	    String enterNewAuthenticationDataMessage) {
	this.enterNewAuthenticationDataMessage = enterNewAuthenticationDataMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltMVDMessages
     * #setRepeatInputMessage(java.lang.String)
     */
    @Override
    public final void setRepeatInputMessage(String repeatInputMessage) {
	this.repeatInputMessage = repeatInputMessage;
    }
}
