package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * Wrapper for PinInputTimeoutException
 * 
 */
public class KeyAgreementPINInputTimeoutException extends
	KeyAgreementPINInputCancelledException {

    /**
     * Catchable as a PIN-input cancellation, since it extends
     * KeyAgreementPINInputCancelledException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _code
     * @param _message
     */
    public KeyAgreementPINInputTimeoutException(String passwordName,
            int _code, String _message) {
        // A null cause here leaves the cause unset, so initCause can still be called later.
        this(passwordName, _code, _message, null);
    }

    /**
     * @param passwordName
     * @param _code
     * @param _message
     * @param _cause
     */
    public KeyAgreementPINInputTimeoutException(String passwordName,
            int _code, String _message, Throwable _cause) {
        super(passwordName, _code, _message, _cause);
    }

    /**
     * Wraps a PinInputTimeoutException into a
     * KeyAgreementPINInputTimeoutException
     * 
     * @param e
     *            the PinInputTimeoutException to be wrapped
     */
    public KeyAgreementPINInputTimeoutException(PinInputTimeoutException e) {
        // Keeps the timeout exception as the cause, with its password name and code copied over.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

}
