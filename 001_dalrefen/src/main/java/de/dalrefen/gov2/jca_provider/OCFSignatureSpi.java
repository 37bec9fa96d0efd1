/*
 * Base for the card signature engines: it makes the JCA verify entry points refuse verification
 * and implements engineSign once for all subclasses. engineSign calls the subclass's engineSignOCF
 * and translates each card, PIN and terminal exception into a SignatureException subtype or a
 * plain SignatureException. It accepts the result only when its code is 0x9000 and returns the
 * result data as the signature.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

/**
 * Super class for all OCF-based signature algorithms.
 */
public abstract class OCFSignatureSpi extends SignatureSpi {

    protected OCFSignatureSpi() {
        super();
    }

    /**
     * Throws UnsupportedOperationException, not SignatureException, so callers catching only
     * checked exceptions will not intercept it; final keeps subclasses from adding verification.
     */
    @Override
    protected final boolean engineVerify(final byte[] signature) throws SignatureException {

        throw new UnsupportedOperationException("verification of signatures using smartcards not supported");

    }

    /**
     * Fails already at initVerify, before any data is fed.
     */
    @Override
    protected final void engineInitVerify(final PublicKey initPublicKey) throws InvalidKeyException {

        throw new UnsupportedOperationException("verification of signatures using smartcards not supported");

    }

    /**
     * Performs the card operation and returns its raw result.
     */
    protected abstract GovCS.ResultObject engineSignOCF() throws SignatureException,
                                                   InvalidCardChannelException,
                                                   NotYetInitializedException, RetryCounterExpiredException,
                                                   WrongPinException, OperationCancelledException,
                                                   ResponseCodeException, CardTerminalException,
                                                   IllegalArgumentException;

    /**
     * synchronized serialises sign calls on one instance, so one card operation and its clearing
     * of state cannot interleave with another sign on the same object.
     */
    @Override
    protected final synchronized byte[] engineSign() throws SignatureException {

        GovCS.ResultObject ro = null;

        try {
            ro = engineSignOCF();
        } catch(final InvalidCardChannelException ex) {
            throw new SignatureException("can't execute sign operation: card communication failed");
        } catch(final PinInputTooShortException ex) {
            // Catch clauses are tried top-down, so the PIN-specific types must stay above any
            // broader type they extend for their own wrappers to be thrown.
            final SignaturePINInputTooShortException e = new SignaturePINInputTooShortException(ex);
            // Copying the original stack trace makes the wrapper point at the card layer's throw
            // site instead of this method.
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final PinInputTooLongException ex) {
            final SignaturePINInputTooLongException e = new SignaturePINInputTooLongException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final PinInputTimeoutException ex) {
            final SignaturePINInputTimeoutException e = new SignaturePINInputTimeoutException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final NotYetInitializedException ex) {
            final SignatureNotYetInitializedException e = new SignatureNotYetInitializedException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final RetryCounterExpiredException ex) {
            final SignatureRetryCounterExpiredException e = new SignatureRetryCounterExpiredException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final WrongPinException ex) {
            final SignatureWrongPINException e = new SignatureWrongPINException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final PinInputCancelledException ex) {
            final SignaturePINInputCancelledException e = new SignaturePINInputCancelledException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final OperationCancelledException ex) {
            // Built from the password name, error code and message, so these details stay readable
            // on the wrapper.
            final SignatureOperationCancelledException e = new SignatureOperationCancelledException(ex.getPasswordName(),
                                                                                                           ex.getErrorCode(),
                                                                                                           ex.getMessage(),
                                                                                                           ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final ResponseCodeException ex) {
            final SignatureResponseCodeException e = new SignatureResponseCodeException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } catch(final CardTerminalException e) {
            // Terminal failures become a plain SignatureException with the cause attached.
            final SignatureException se = new SignatureException("can't execute sign hash operation, terminal failed");
            se.initCause(e);
            throw se;
        } catch (IllegalArgumentException e) {
            // Raised when the parameter spec cannot be used, and reported as an internal error
            // that keeps the original message and cause.
            throw new SignatureException("internal error parameter spec initialization failed: " + e.getMessage(), e);
        }

        // A null result, as when neither usage branch ran, is never returned as a signature.
        if(ro == null) {
            throw new SignatureException("can't execute sign operation, no result received");
        }

        // 0x9000 is the ISO 7816 success status word; any other code is turned into a message by
        // APDUCommands.
        if(ro.getResultCode() != 0x9000) {
            throw new SignatureException(
                                         APDUCommands.getPerformSecurityOperationErrorMsg(ro.getResultCode()));
        }

        // The result data is cast to a byte array; for the X9.62 classes it has already been
        // converted at this point.
        return (byte[])ro.getResultData();

    }

}
