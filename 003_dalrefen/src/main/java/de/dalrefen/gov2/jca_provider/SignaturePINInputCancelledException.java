/*
 * Signature-side form of a cancelled PIN input and the parent of the timeout, too-long and
 * too-short variants, so one catch clause takes all four.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * Card error during a signature, mirroring the card-layer exception of the same kind.
 */
public class SignaturePINInputCancelledException extends SignatureOperationCancelledException
{
	
	private static final long serialVersionUID = 1L;

    public SignaturePINInputCancelledException(String passwordName, int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    public SignaturePINInputCancelledException(String passwordName, final int _errorCode, final String _errorMessage, final Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Copies the password name, status word and message from the card exception and keeps it as
     * the cause; getRetries below again delegates to CardErrorUtil.
     */
    public SignaturePINInputCancelledException(PinInputCancelledException e) {
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

} // end class SignaturePINInputCancelledException
