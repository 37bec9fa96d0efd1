package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

public class KeyAgreementPINInputTooShortException extends
	KeyAgreementPINInputCancelledException {

    /**
     * Also caught by handlers of KeyAgreementPINInputCancelledException, which it extends.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _code
     * @param _message
     */
    public KeyAgreementPINInputTooShortException(String passwordName,
            int _code, String _message) {
        // Passing a null cause leaves the cause unset, so initCause stays open for later use.
        this(passwordName, _code, _message, null);
    }

    /**
     * @param passwordName
     * @param _code
     * @param _message
     * @param _cause
     */
    public KeyAgreementPINInputTooShortException(String passwordName,
            int _code, String _message, Throwable _cause) {
        super(passwordName, _code, _message, _cause);
    }

    /**
     * creates an KeyAgreementPINInputTooShortException which wraps the
     * PinInputTooShortException
     * 
     * @param e
     *            the (<tt>de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException</tt>
     *            ) to wrap
     */
    public KeyAgreementPINInputTooShortException(PinInputTooShortException e) {
        // Copies the password name and code. The wrapped exception becomes the cause.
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
