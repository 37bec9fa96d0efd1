/*
 * Reports a wrong PIN entered during PIN verification for a key store lookup, as an
 * UnrecoverableKeyException subtype that carries the password name and status code.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Card error during a PIN verification (KeyStore.getKey), mirroring the card-layer exception of the same kind.
 */
public class VerifyWrongPINException extends VerifyPinRelatedException implements RetriesLeft
{    
	
	private static final long serialVersionUID = 1L;

    public VerifyWrongPINException(String passwordName, int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    public VerifyWrongPINException(String passwordName, int _errorCode, String _errorMessage, Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Wraps the card-layer exception, copying its password name, code and message and keeping it
     * as cause.
     */
    public VerifyWrongPINException(WrongPinException e) {
    	this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

} // end class VerifyWrongPINException
