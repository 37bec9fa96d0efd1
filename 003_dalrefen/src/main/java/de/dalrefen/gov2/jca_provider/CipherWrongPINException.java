package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Mapped 1.1. for OCF {@link WrongPinException}
 * 
 */
public class CipherWrongPINException extends CipherPinRelatedException implements RetriesLeft
{    
	/**
	 * Being a CipherPinRelatedException, it carries the name of the password concerned next to the
	 * error code.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Constructor 1).
     * 
     * @param passwordName name of failed password e.g. "pin_ifd"
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherWrongPINException(String passwordName, int _errorCode, String _errorMessage) {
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
    public CipherWrongPINException(String passwordName, int _errorCode, String _errorMessage, Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Constructor 3) to wrap a checked WrongPinException into a CipherWrongPINException.
     * 
     * @param e the original checked exception.
     */
    public CipherWrongPINException(WrongPinException e) {
    	// Takes over the password name, code and message, and keeps the original as the cause.
    	this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        // The retry count comes from CardErrorUtil, which receives this exception itself.
        return CardErrorUtil.getRetries(this);
    }

} // end class CipherWrongPINException
