package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft;

/**
 * Base of the key agreement exceptions that name the password (PIN) they concern. The error code
 * and hex-prefixed message come from KeyAgreementException.
 */
public class KeyAgreementPinRelatedException extends KeyAgreementException
	implements RetriesLeft {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null if the caller passes null. Nothing here checks it.
     */
    private String passwordName = null;

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     */
    public KeyAgreementPinRelatedException(String passwordName,
            int _errorCode, String _errorMessage) {
        // Passes a null cause, which leaves the cause unset.
        this(passwordName, _errorCode, _errorMessage, null);
    }

    /**
     * @param passwordName
     * @param _errorCode
     * @param _errorMessage
     * @param _cause
     */
    public KeyAgreementPinRelatedException(String passwordName,
            int _errorCode, String _errorMessage, Throwable _cause) {
        // The message becomes "<hex code> - <message>", e.g. 0x63c2 gives "63c2 - ...".
        super(_errorCode, _errorMessage, _cause);
        this.passwordName = passwordName;
    }

    /**
     * method to wrap an OCF<xxx>PinRelatedException into a
     * KeyAgreement<xxx>PinRelatedException.
     * 
     * @param e
     *            is an instance OCF<xxx>PinRelatedException
     */
    public KeyAgreementPinRelatedException(OCFPinRelatedException e) {
        // The OCF exception's password name, code and message are copied, and it is kept as the
        // cause.
        this(e.getPasswordName(), e.getErrorCode(), e.getMessage(), e);
    }

    /**
     * @return the password (PIN) to which this error is related
     */
    @Override
    public String getPasswordName() {
        return passwordName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.util.RetriesLeft# getRetries()
     */
    @Override
    public int getRetries() {
        // CardErrorUtil works out the retry count from this exception.
        return CardErrorUtil.getRetries(this);
    }

}
