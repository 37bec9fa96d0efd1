package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * * Mapped 1.1. for OCF {@link PinInputCancelledException}
 * 
 */
public class CipherPINInputCancelledException extends CipherOperationCancelledException
{
	/**
	 * Superclass of the timeout, too long and too short exceptions, so a handler for it also
	 * receives those.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Constructor 1).
     * 
     * @param passwordName name of failed password e.g. "pin_ifd"
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherPINInputCancelledException(String passwordName, int _errorCode, String _errorMessage) {
        // No cause is attached with this constructor.
        super(passwordName, _errorCode, _errorMessage);
    }
    
    /**
     * Constructor 2).
     * 
     * @param passwordName name of failed password e.g. "pin_ifd"
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherPINInputCancelledException(String passwordName, final int _errorCode, final String _errorMessage, final Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Constructor 3) to wrap a checked PinInputCancelledException into a CipherPINInputCancelledException.
     * 
     * @param e the original checked exception.
     */
    public CipherPINInputCancelledException(PinInputCancelledException e) {
        // Takes over the password name, code and message, and keeps the original as the cause.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        // The retry count comes from CardErrorUtil, which receives this exception itself.
        return CardErrorUtil.getRetries(this);
    }

} // end class CipherPINInputCancelledException
