package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;

public class KeyAgreementResponseCodeException extends KeyAgreementException {
    private static final long serialVersionUID = 1L;

    public static final String CLASS_ID = "@ (#) $Id $";

    /**
     * @param _errorMessage
     */
    public KeyAgreementResponseCodeException(String _errorMessage) {
        // The code is 0. With the parent's prefix the message reads "0 - 0000 - <text>".
        super(0x0000, "0000 - " + _errorMessage);
    }

    /**
     * @param _errorCode
     * @param _errorMessage
     * @param cause
     */
    public KeyAgreementResponseCodeException(int _errorCode,
            String _errorMessage, Throwable cause) {
        // The parent adds the hex code. Code 0x6a82 with text "x" gives the message "6a82 - x".
        super(_errorCode, _errorMessage, cause);
    }

    /**
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementResponseCodeException(int _errorCode, String _errorMessage) {
        super(_errorCode, _errorMessage);
    }

    /**
     * Convert the ResponseCodeException to a
     * KeyAgreementResponseCodeException
     * 
     * @param e
     *            the exception to convert
     */
    public KeyAgreementResponseCodeException(ResponseCodeException e) {
        // Only the code and the message are carried over to the new exception.
        super(e.getErrorCode(), e.getMessage());
    }

}
