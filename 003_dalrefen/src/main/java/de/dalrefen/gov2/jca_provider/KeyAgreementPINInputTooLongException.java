package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

public class KeyAgreementPINInputTooLongException extends
	KeyAgreementPINInputCancelledException {

    /**
     * A subtype of KeyAgreementPINInputCancelledException, so handlers of cancelled PIN input also
     * receive this one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _code
     * @param _message
     */
    public KeyAgreementPINInputTooLongException(String passwordName,
            int _code, String _message) {
        // With a null cause, none is set, so the cause can still be set afterwards.
        this(passwordName, _code, _message, null);
    }

    /**
     * @param passwordName
     * @param _code
     * @param _message
     * @param _cause
     */
    public KeyAgreementPINInputTooLongException(String passwordName,
            int _code, String _message, Throwable _cause) {
        super(passwordName, _code, _message, _cause);
    }

    /**
     * Wraps an PinInputTooLongException into an
     * KeyAgreementPINInputTooLongException
     * 
     * @param e
     *            the PinInputTooLongException to wrap
     */
    public KeyAgreementPINInputTooLongException(PinInputTooLongException e) {
        // The password name and code are copied, and the wrapped exception is kept as the cause.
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
