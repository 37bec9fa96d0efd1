/*
 * Carries a card-layer not-yet-initialized error met during PIN verification up to the KeyStore
 * level as an UnrecoverableKeyException subtype, keeping the password name, the status code and
 * the card-layer exception as cause.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Card error during a PIN verification (KeyStore.getKey), mirroring the card-layer exception of the same kind.
 */
public class VerifyNotYetInitializedException extends VerifyPinRelatedException implements RetriesLeft
{

	private static final long serialVersionUID = 1L;

    public VerifyNotYetInitializedException(String passwordName, int _errorCode, String _errorMessage) {
        super(passwordName, _errorCode, _errorMessage);
    }

    public VerifyNotYetInitializedException(String passwordName, final int _errorCode, final String _errorMessage, final Throwable _cause)
    {
        super(passwordName, _errorCode, _errorMessage, _cause);
    }

    /**
     * Copies password name, error code and message from the card-layer exception and keeps it as
     * cause; the resulting message is the hex code, " - ", then that message.
     */
    public VerifyNotYetInitializedException(NotYetInitializedException e) {
    	this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    @Override
    public int getRetries() {
        return CardErrorUtil.getRetries(this);
    }

} // end class VerifyNotYetInitializedException
