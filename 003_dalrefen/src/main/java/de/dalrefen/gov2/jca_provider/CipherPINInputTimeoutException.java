package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;

/**
 * * Mapped 1.1. for OCF {@link PinInputTimeoutException}
 * 
 */
public class CipherPINInputTimeoutException extends CipherPINInputCancelledException
{
    /**
     * Extends the PIN input cancelled exception, so code catching a cancellation also catches a
     * timeout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor 1).
     * 
     * @param passwordName name of failed password e.g. "pin_ifd"
     * @param _code Error code.
     * @param _message Detailed message.
     */
    public CipherPINInputTimeoutException(final String passwordName, final int _code, final String _message)
    {
        // Passes a null cause, which CipherException leaves unset.
        this(passwordName, _code, _message, null);
    }

    /**
     * Constructor 2).
     * 
     * @param passwordName name of failed password e.g. "pin_ifd"
     * @param _code Error code.
     * @param _message Detailed message.
     * @param _cause Cause of the exception.
     */
    public CipherPINInputTimeoutException(final String passwordName, final int _code, final String _message, final Throwable _cause)
    {
        super(passwordName, _code, _message, _cause);
    }

    /**
     * Constructor 3) to wrap a checked PinInputTimeoutException into a CipherPINInputTimeoutException.
     * 
     * @param e the original checked exception.
     */
    public CipherPINInputTimeoutException(PinInputTimeoutException e) {
        // Takes over the password name, code and message, and keeps the original as the cause.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        // The retry count comes from CardErrorUtil, which receives this exception itself.
        return CardErrorUtil.getRetries(this);
    }

} // end class CipherPINInputTimeoutException
