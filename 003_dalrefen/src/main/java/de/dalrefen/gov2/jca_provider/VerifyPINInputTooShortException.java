/*
 * Reports PIN input that was too short during PIN verification; handlers for cancelled PIN input
 * also catch it, and it carries the card's password name and status code.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * Card error during a PIN verification (KeyStore.getKey), mirroring the card-layer exception of the same kind.
 */
public class VerifyPINInputTooShortException extends VerifyPINInputCancelledException
{
    
    private static final long serialVersionUID = 1L;

    public VerifyPINInputTooShortException(final String passwordName, final int _code, final String _message)
    {
        // A null cause is skipped by the base constructor, which leaves the cause unset and open
        // to a later initCause.
        this(passwordName, _code, _message, null);
    }

    public VerifyPINInputTooShortException(final String passwordName, final int _code, final String _message, final Throwable _cause)
    {
        super(passwordName, _code, _message, _cause);
    }

    /**
     * Copies name, code and message from the card-layer exception, which is kept as cause.
     */
    public VerifyPINInputTooShortException(PinInputTooShortException e) {
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

} // end class VerifyPINInputTooShortException
