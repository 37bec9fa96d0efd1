package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * The security status is not yet initialized.
 */
public class KeyAgreementNotYetInitializedException extends
	KeyAgreementPinRelatedException implements RetriesLeft {

    /**
     * Carries a password name and retry information like the other PIN-related exceptions.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementNotYetInitializedException(String passwordName,
            int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementNotYetInitializedException(String passwordName,
            int _errorCode, String _errorMessage, Throwable _cause) {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Converts an NotYetInitializedException to a KeyAgreementNotYetInitializedException
     * 
     * @param e
     *            the NotYetInitializedException to convert
     */
    public KeyAgreementNotYetInitializedException(NotYetInitializedException e) {
        // Copies the password name, code and message, and keeps the original as the cause. The
        // message gets the hex code prefixed again by KeyAgreementException.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        // The retry count is derived by CardErrorUtil from this exception.
        return CardErrorUtil.getRetries(this);
    }

}
