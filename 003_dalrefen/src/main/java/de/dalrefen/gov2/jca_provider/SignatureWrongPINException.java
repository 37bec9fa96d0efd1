/*
 * Signature-side form of a wrong PIN entry, mirroring WrongPinException from the card layer as a
 * SignaturePinRelatedException.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Card error during a signature, mirroring the card-layer exception of the same kind.
 */
public class SignatureWrongPINException extends SignaturePinRelatedException implements RetriesLeft
{    
	
	private static final long serialVersionUID = 1L;

    public SignatureWrongPINException(String passwordName, int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    public SignatureWrongPINException(String passwordName, int _errorCode, String _errorMessage, Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Copies the password name, status word and message and sets the card exception as the cause.
     */
    public SignatureWrongPINException(WrongPinException e) {
    	this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /**
     * The retry count is asked of CardErrorUtil with this exception.
     */
    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

} // end class SignatureWrongPINException
