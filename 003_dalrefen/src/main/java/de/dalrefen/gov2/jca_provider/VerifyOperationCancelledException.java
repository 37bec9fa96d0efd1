/*
 * Turns a cancelled card operation or a cancelled PIN entry seen during PIN verification into an
 * UnrecoverableKeyException subtype; the PIN-input cancelled exception extends it, and through
 * that the timeout, too-long and too-short variants do too.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * Card error during a PIN verification (KeyStore.getKey), mirroring the card-layer exception of the same kind.
 */
public class VerifyOperationCancelledException extends VerifyPinRelatedException
{

	private static final long serialVersionUID = 1L;

    public VerifyOperationCancelledException(String passwordName, int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    public VerifyOperationCancelledException(String passwordName, final int _errorCode, final String _errorMessage, final Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Both wrapping constructors copy password name, code and message and keep the card-layer
     * exception as cause, so callers can still reach it through getCause.
     */
    public VerifyOperationCancelledException(OperationCancelledException e) {
    	this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    public VerifyOperationCancelledException(PinInputCancelledException e) {
    	this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

} // end class VerifyOperationCancelledException
