/*
 * An exception for cancelled PIN entry, carrying a password name, an error code and a message.
 * Every constructor passes up the chain, where the message becomes the hexadecimal code, " - ",
 * then the text.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

public class KeyAgreementPINInputCancelledException extends
	KeyAgreementOperationCancelledException {

    private static final long serialVersionUID = 1L;

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementPINInputCancelledException(String passwordName,
            int _errorCode, String _errorMessage) {
        // No cause is set here, so getCause returns null.
        super(passwordName, _errorCode, _errorMessage);
    }

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementPINInputCancelledException(String passwordName,
            int _errorCode, String _errorMessage, Throwable _cause) {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Wraps a PinInputCancelledException into a
     * KeyAgreementPINInputCancelledException
     * 
     * @param e
     */
    public KeyAgreementPINInputCancelledException(PinInputCancelledException e) {
        // Copies the password name, code and message from the wrapped exception and keeps it as
        // the cause. Code 0x6985 with text "x" gives "6985 - x".
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        // CardErrorUtil computes the retry count from this exception.
        return CardErrorUtil.getRetries(this);
    }

}
