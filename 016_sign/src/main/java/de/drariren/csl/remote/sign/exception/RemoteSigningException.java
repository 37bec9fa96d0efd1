/*
 * Defines the failure codes for remote signing and an exception that carries one of them, plus a
 * factory that picks the code for an arbitrary exception. getMessage puts the code name in front
 * of any message. The factory searches the given exception with CoreException.findException,
 * testing authorization-server reachability first, then sign-service reachability, then HTTP
 * status text. It keeps the original exception as the cause in every case.
 */
package de.drariren.csl.remote.sign.exception;

import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.csl.transport.exception.ResponseException;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.jce.remote.CSLJCERemoteSignatureException;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.keycloak.jose.jws.JWSInputException;

/**
 * Critical problems when interacting with authorization server
 * 
 *
 */
public class RemoteSigningException extends CSLJCERemoteSignatureException
{
    /**
     * remote signing failure identifier
     * 
     *
     */
    public enum RemoteSigningFailure
    {
        AUTHSERVER_NOT_REACHABLE,
        AUTHSERVER_RESOURCES_NOT_FOUND_404,
        AUTHSERVER_RESOURCES_NOT_ALLOWED_405,
        AUTHENTICATION_FAILED_401,
        GENERAL_AUTHENTICATION_EXCEPTION,
        GENERAL_EXCEPTION,
        INTERNAL_SERVER_ERROR_500,
        SIGNSERVICE_NOT_REACHABLE,
        KEY_RESOURCEREFS_NOT_FOUND,
        SIGNSERVICE_UNAUTHORIZED_401,
        SIGNSERVICE_RESOURCES_NOT_FOUND_404,
        SIGNSERVICE_FORBIDDEN_REMOTE_RESOURCE_403 
    }

    private static final long serialVersionUID = -4938475063607194555L;

    /**
     * This field is final and set by every constructor, so getFailure returns exactly the code
     * given at construction.
     */
    private final RemoteSigningFailure failure;

    public RemoteSigningException(RemoteSigningFailure failure, String message)
    {
        super(message);
        this.failure = failure;

    }

    public RemoteSigningException(RemoteSigningFailure failure)
    {
        this.failure = failure;
    }

    public RemoteSigningException(RemoteSigningFailure failure, Throwable t)
    {
        super(t);
        this.failure = failure;
    }

    /**
     * @return failure
     */
    public RemoteSigningFailure getFailure()
    {
        return failure;
    }

    /**
     * @return message remote signing failure and original exception message (never null)
     */
    @Override
    public String getMessage()
    {
        // For example, GENERAL_EXCEPTION with message "x" gives "GENERAL_EXCEPTION x", while a
        // null message gives only "GENERAL_EXCEPTION".
        return super.getMessage() == null ? failure.name() : failure.name() + " " + super.getMessage();
    }

    public static RemoteSigningException createRemoteSigningException(Exception e)
    {

        // Connection problems are checked first, so they win over any HTTP status found in the
        // same exception; those of the sign-in (token request) are the authorization server's.
        JWSInputException signIn = CoreException.findException(JWSInputException.class, e);
        // Only a JWSInputException whose own causes include an unknown host or a refused
        // connection counts as the authorization server being unreachable; a JWSInputException
        // without these falls through to the checks below.
        if (signIn != null && (CoreException.findException(UnknownHostException.class, signIn) != null
            || CoreException.findException(ConnectException.class, signIn) != null))
        {
            return new RemoteSigningException(RemoteSigningFailure.AUTHSERVER_NOT_REACHABLE, e);
        }
        // Any unknown host or transport ConnectionException found in e, outside the sign-in case
        // above, means the sign service could not be reached.
        if (CoreException.findException(UnknownHostException.class, e) != null || CoreException.findException(ConnectionException.class, e) != null)
        {
            return new RemoteSigningException(RemoteSigningFailure.SIGNSERVICE_NOT_REACHABLE, e);
        }

        ResponseException re = CoreException.findException(ResponseException.class, e);

        // This test serves as a null check, since a ResponseException was searched for.
        if (re instanceof ResponseException)
        {
            // The status is read from the message text: a message containing "status: 404" gives
            // SIGNSERVICE_RESOURCES_NOT_FOUND_404, while "status: 400" matches none of these
            // branches and ends as GENERAL_EXCEPTION.
            if (re.getMessage().contains("status: 401"))
            {
                return new RemoteSigningException(RemoteSigningFailure.SIGNSERVICE_UNAUTHORIZED_401, e);
            }
            else if (re.getMessage().contains("status: 403"))
            {
                return new RemoteSigningException(RemoteSigningFailure.SIGNSERVICE_FORBIDDEN_REMOTE_RESOURCE_403, e);
            }
            else if (re.getMessage().contains("status: 404"))
            {
                return new RemoteSigningException(RemoteSigningFailure.SIGNSERVICE_RESOURCES_NOT_FOUND_404, e);
            }
            else if (re.getMessage().contains("status: 500"))
            {
                return new RemoteSigningException(RemoteSigningFailure.INTERNAL_SERVER_ERROR_500, e);
            }
        }

        // This return is reached for any other exception, including a ResponseException whose
        // message carries an unlisted status.
        return new RemoteSigningException(RemoteSigningFailure.GENERAL_EXCEPTION, e);

    }

}
