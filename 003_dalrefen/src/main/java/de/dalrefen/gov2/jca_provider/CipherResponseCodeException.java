package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;

/**
 * Mapped 1.1. for OCF {@link ResponseCodeException}
 * 
 * 
 */
public class CipherResponseCodeException extends CipherException
{
    
    private static final long serialVersionUID = 1L;
    
    /** Source Code Control System ID. */
    public static final String CLASS_ID = "@ (#) $Id $";

    /**
     * Constructor 1).
     * 
     * @param _errorMessage Errormessage
     */
    public CipherResponseCodeException(String _errorMessage) {
        // CipherException prefixes the hex code again, so the message reads "0 - 0000 - text".
        super(0x0000, "0000 - " + _errorMessage);
    }
    
    /**
     * Constructor 2).
     * 
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherResponseCodeException(int _errorCode, String _errorMessage, final Throwable _cause)
    {
        // CipherException adds the hex code, e.g. code 27010 gives "6982 - text".
        super(_errorCode, _errorMessage, _cause);
    }

    /**
     * Constructor 3).
     * 
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherResponseCodeException(int _errorCode, String _errorMessage)
    {
        super(_errorCode, _errorMessage);
    }

    /**
     * Constructor 4) to wrap a checked ResponseCodeException and convert it into a CipherResponseCodeException.
     * 
     * @param e the original checked exception.
     */
    public CipherResponseCodeException(ResponseCodeException e) {
        // Only the code and message are taken over, and no cause is set.
        super(e.getErrorCode(), e.getMessage());
    }

} // end class CipherResponseCodeException
