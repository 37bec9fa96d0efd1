package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Mapped 1.1. for OCF {@link OCFPinRelatedException}
 * 
 */
public class CipherPinRelatedException extends CipherException implements RetriesLeft
{
    
    /**
     * Common base of the PIN-related cipher exceptions; it adds the password name to the error
     * code and message.
     */
    private static final long serialVersionUID = 1L;

    /** name of failed password e.g. "pin_ifd". */
    private String passwordName = null;

    /**
     * Constructor 1).
     * 
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherPinRelatedException(String passwordName, int _errorCode, String _errorMessage)
    {
        // Passes a null cause, which CipherException leaves unset.
        this(passwordName, _errorCode, _errorMessage, null);
    }

    /**
     * Constructor 2).
     * 
     * @param _errorCode Errorcode
     * @param _errorMessage Errormessage
     */
    public CipherPinRelatedException(String passwordName, int _errorCode, String _errorMessage, Throwable _cause)
    {
        super(_errorCode, _errorMessage, _cause);
        // The name is stored as given and may be null.
        this.passwordName = passwordName;
    }

    /**
     * Constructor 3) to wrap a checked OCFPinRelatedException into a CipherPinRelatedException.
     * 
     * @param e the original checked exception.
     */
    public CipherPinRelatedException(OCFPinRelatedException e) {
        // Takes over the password name, code and message, and keeps the original as the cause.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        // The retry count comes from CardErrorUtil, which receives this exception itself, so
        // subclasses are passed as their own type.
        return CardErrorUtil.getRetries(this);
    }

    @Override
    public String getPasswordName() {
        // Returns null when no name was given.
        return passwordName;
    }

} // end class CipherPinRelatedException
