package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * Base for the PIN-input cancellations. Catching this type also catches the cancelled, timeout,
 * too-long and too-short PIN input exceptions.
 */
public class KeyAgreementOperationCancelledException extends
	KeyAgreementPinRelatedException {

    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementOperationCancelledException(String passwordName,
            int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementOperationCancelledException(String passwordName,
            int _errorCode, String _errorMessage, Throwable _cause) {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Wraps a PinInputCancelledException into a
     * KeyAgreementOperationCancelledException
     * 
     * @param e
     *            the PinInputCancelledException to be wrapped
     */
    public KeyAgreementOperationCancelledException(PinInputCancelledException e) {
        // Keeps the wrapped exception as the cause. Its message gets the hex code prefixed once
        // more.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        // The result comes from CardErrorUtil applied to this instance.
        return CardErrorUtil.getRetries(this);
    }

}
