package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.OCFException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUErrorConstants;

import javax.crypto.BadPaddingException;

/**
 * Mapping of checked OCFExceptions into checked CipherException.<br/>
 * <br/>
 * All CipherExceptions get an int 'errorCode' and a message with the format
 * <br/>
 * <b>'<hex errorcode> - <error-text>'</b><br/>
 * 
 */
public class CipherException  extends BadPaddingException implements APDUErrorConstants
{
    
	private static final long serialVersionUID = 1L;
    

    /** The errorCode. */
	private int errorCode = NO_ERROR;
    
    /**
     * Constructor 1).
     * 
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherException(int _errorCode, String _errorMessage)
    {
        this(_errorCode, _errorMessage, null);
    }
    
    /**
     * Constructor 2).
     * 
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherException(final int _errorCode, final String _errorMessage, final Throwable _cause)
    {
        // Message format is lower-case hex without leading zeros, e.g. code 27010 gives "6982 -
        // text".
        super(Integer.toHexString(_errorCode)+" - "+_errorMessage);
        errorCode = _errorCode;
        // A null cause is skipped, which leaves the cause unset rather than fixing it to null.
        if (_cause != null)
        {
            super.initCause(_cause);
        }
    }

    /**
     * Constructor 3) for an OCFException.
     * 
     * @param e the original checked exception.
     */
    public CipherException(OCFException e) {
    	// Keeps the code and message and attaches the OCF exception as the cause.
    	this(e.getErrorCode(), e.getMessage(), e);
    }

    
    /**
     * @return {@link #errorCode}
     * @see java.lang.Throwable#getMessage()
     */
    public int getErrorCode() {
        return errorCode;
    }
}
