/*
 * An exception for a PIN whose retry counter has run out. It extends the PIN-related exception, so
 * it keeps the password name and the error code, and its message takes the form hex code, " - ",
 * then the text.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Wrapper for RetryCounterExpiredException
 * 
 */
public class KeyAgreementRetryCounterExpiredException extends
	KeyAgreementPinRelatedException implements RetriesLeft {

    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementRetryCounterExpiredException(String passwordName,
            int _errorCode, String _errorMessage) {
        // This leaves the cause unset. For example, code 0x6983 with text "y" gives the message
        // "6983 - y".
        super(passwordName, _errorCode, _errorMessage);
    }

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementRetryCounterExpiredException(String passwordName,
            int _errorCode, String _errorMessage, Throwable _cause) {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Constructor to wrap an RetryCounterExpiredException
     * 
     * @param e
     */
    public KeyAgreementRetryCounterExpiredException(
            RetryCounterExpiredException e) {
        // Copies the password name, code and message from the wrapped exception and keeps the
        // original as the cause.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        // The count comes from CardErrorUtil, which is passed this exception.
        return CardErrorUtil.getRetries(this);
    }

}
