package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.OCFException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUErrorConstants;

/**
 * Runtime exception carrying a card status word or other error code next to the message.
 */
public class KeyAgreementException extends RuntimeException implements
        APDUErrorConstants {

    private static final long serialVersionUID = 6315753492790932335L;

    /**
     * Stays 0x9000 when only a message is given.
     */
    private int errorCode = NO_ERROR;

    /**
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementException(int _errorCode, String _errorMessage) {
        this(_errorCode, _errorMessage, null);
    }

    /**
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementException(int _errorCode, String _errorMessage,
            Throwable _cause) {
        // The message is the code in lowercase hex without leading zeros, then the text. For
        // example 0x6982 and "denied" give "6982 - denied", and 0x0000 gives "0 - ...".
        super(Integer.toHexString(_errorCode) + " - " + _errorMessage);
        errorCode = _errorCode;
        // Without this check a null cause would still be set, and Throwable would then refuse any
        // later initCause call.
        if (_cause != null)
            super.initCause(_cause);
    }

    /**
     * Converts a OCFException to a KeyAgreementException
     * 
     * @param e
     *            the OCFException to wrap in a KeyAgreementException
     */
    public KeyAgreementException(OCFException e) {
        // The OCFException stays reachable as the cause.
        this(e.getErrorCode(), e.getMessage(), e);
    }

    /**
     * @param string
     */
    public KeyAgreementException(String string) {
        // This leaves the error code at its 0x9000 default.
        super(string);
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }
}
