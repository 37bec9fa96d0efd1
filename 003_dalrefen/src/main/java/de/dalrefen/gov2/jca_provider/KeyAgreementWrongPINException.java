package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * wraps wrong pin exceptions
 * 
 */
public class KeyAgreementWrongPINException extends
	KeyAgreementPinRelatedException implements RetriesLeft {

    /**
     * Carries the password name the wrong PIN was given for, along with retry information.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementWrongPINException(String passwordName,
            int _errorCode, String _errorMessage) {
        // No cause is set, so initCause can still be called afterwards.
        super(passwordName, _errorCode, _errorMessage);
    }

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementWrongPINException(String passwordName,
            int _errorCode, String _errorMessage, Throwable _cause) {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Wraps an WrongPinException into an KeyAgreementWrongPINException
     * 
     * @param e
     *            the WrongPinException to wrap
     */
    public KeyAgreementWrongPINException(WrongPinException e) {
        // The WrongPinException is kept as the cause. Its password name and code are copied.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        // Derives the remaining retries through CardErrorUtil.
        return CardErrorUtil.getRetries(this);
    }
}
