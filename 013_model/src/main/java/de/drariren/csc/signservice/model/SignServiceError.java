package de.drariren.csc.signservice.model;

/**
 * This enumeration translates the error types from CSL to easier handlable enums.
 *
 */
public enum SignServiceError
{
    UNSUPPORTED_FORMAT,
    ILLEGAL_ARGUMENTS,
    FORBIDDEN,
    NO_KEYS_FOR_USER,
    SIGN_SERVICE_INTERNAL_ERROR;

    /**
     * Find an error code in a response message from CSL.
     *
     * @param message a response message from CSL
     * @return the appropriated error code
     */
    public static SignServiceError fromMessageString(String message)
    {
        // A null message throws NullPointerException here.
        int idx = message.indexOf(':');
        if (idx == -1)
        {
            return SIGN_SERVICE_INTERNAL_ERROR;
        }

        // The text before the first colon must match a constant name exactly. For example,
        // "FORBIDDEN: denied" gives FORBIDDEN. Any other prefix gives
        // SIGN_SERVICE_INTERNAL_ERROR.
        String sub = message.substring(0, idx);
        try
        {
            return SignServiceError.valueOf(sub);
        }
        catch (IllegalArgumentException e)
        {
            return SIGN_SERVICE_INTERNAL_ERROR;
        }
    }
}
