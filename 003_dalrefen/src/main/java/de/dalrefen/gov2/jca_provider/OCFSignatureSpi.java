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
 * Implements Signature Service Provider Interface (SPI) for signing data using OCF cards as
 * private key.
 */
public abstract class OCFSignatureSpi extends SignatureSpi
{
    /**
     * Creates a new instance.
     */
    protected OCFSignatureSpi()
    {
    }

    /**
     * Calling this method will result in an {@link UnsupportedOperationException}.
     *
     * @param signature
     *            bytes to verify.
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException
    {
        // Signing only. engineInitVerify is final and always throws, so Signature never gets into
        // verify state through this class. This method is a second guard, and it throws an
        // unchecked exception rather than a SignatureException.
        throw new UnsupportedOperationException("verification of signatures using smartcards not supported");
    }

    /**
     * Calling this method will result in an {@link UnsupportedOperationException}.
     *
     * @param initPublicKey
     *            public key to use for verification.
     */
    @Override
    protected final void engineInitVerify(PublicKey initPublicKey) throws InvalidKeyException
    {
        // Final, so no subclass can turn verification on. Callers get an
        // UnsupportedOperationException instead of the declared InvalidKeyException.
        throw new UnsupportedOperationException("verification of signatures using smartcards not supported");
    }

    /**
     * Signs data using OCF without converting OCF specific exceptions to {@link SignatureException}s.
     *
     * @return signature bytes.
     * @throws SignatureException
     *             if the hash value have wrong length for signature method adjustment is not possible.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException
     *             if the user entered a PIN which was too short.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException
     *             if the user entered a PIN which was too long.
     * @throws de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException
     *             if the operation was cancelled by the user.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException
     *             if entering PIN timeouts.
     * @throws de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException
     *             if offered signature algorithm is not supported.
     * @throws de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException
     *             if retry counter for PIN is expired.
     * @throws de.dalrefen.gov2.jca_provider.ocf.WrongPinException
     *             if PIN is wrong.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException
     *             if entering PIN is cancelled by user.
     * @throws InvalidCardChannelException
     *             if OCF service was not initialized.
     * @throws de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException
     *             if unsupported card response code received when executing GET HASH status message.
     * @throws opencard.core.terminal.CardTerminalException
     *             if a problem reading response form terminal occurred.
     * @throws IllegalArgumentException
     *             if OCF service was not initialized.
     */
    protected abstract GovCS.ResultObject engineSignOCF() throws SignatureException,
            InvalidCardChannelException, PinInputTooShortException, PinInputTooLongException,
            PinInputTimeoutException, NotYetInitializedException, RetryCounterExpiredException,
            WrongPinException, PinInputCancelledException, OperationCancelledException,
            ResponseCodeException, CardTerminalException, IllegalArgumentException;

    /**
     * Signs data using OCF and converts OCF specific exceptions to {@link SignatureException}s.
     *
     * @return signature bytes.
     * @throws SignatureException
     *             if the hash value have wrong length for signature method adjustment is not possible.
     * @throws SignaturePINInputTooShortException
     *             if the user entered a PIN which was too short.
     * @throws SignaturePINInputTooLongException
     *             if the user entered a PIN which was too long.
     * @throws SignatureOperationCancelledException
     *             if the operation was cancelled by the user.
     * @throws SignaturePINInputTimeoutException
     *             if entering PIN timeouts.
     * @throws SignatureNotYetInitializedException
     *             if offered signature algorithm is not supported.
     * @throws SignatureRetryCounterExpiredException
     *             if retry counter for PIN is expired.
     * @throws SignatureWrongPINException
     *             if PIN is wrong.
     * @throws SignaturePINInputCancelledException
     *             if entering PIN is cancelled by user.
     */
    @Override
    protected final synchronized byte[] engineSign() throws SignaturePINInputTimeoutException,
            SignaturePINInputTooShortException, SignaturePINInputTooLongException,
            SignaturePINInputCancelledException, SignatureOperationCancelledException,
            SignatureNotYetInitializedException, SignatureWrongPINException,
            SignatureRetryCounterExpiredException, SignatureException
    {
        // engineSign is synchronized on this instance, so concurrent sign calls on one object
        // cannot interleave their card exchanges. The subclasses clear their key and data state
        // inside engineSignOCF. ro stays null only if engineSignOCF returns null, which the
        // subclasses do when the certificate has neither key usage bit set at sign time. That case
        // is handled after the catch blocks.
        GovCS.ResultObject ro = null;
        try
        {
            ro = engineSignOCF();
        }
        catch (InvalidCardChannelException ex)
        {
            // A channel failure becomes a plain SignatureException, not one of the specific
            // subclasses that callers can tell apart.
            throw new SignatureException(
                    "can't execute sign operation: card communication failed");
        }
        catch (PinInputTooShortException ex)
        {
            // Each OCF exception is wrapped in its Signature counterpart so callers can catch PIN
            // problems separately. Copying the stack trace makes the wrapper show the frame where
            // the card layer threw, not this catch block.
            SignaturePINInputTooShortException e = new SignaturePINInputTooShortException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (PinInputTooLongException ex)
        {
            SignaturePINInputTooLongException e = new SignaturePINInputTooLongException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (PinInputTimeoutException ex)
        {
            SignaturePINInputTimeoutException e = new SignaturePINInputTimeoutException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (NotYetInitializedException ex)
        {
            SignatureNotYetInitializedException e = new SignatureNotYetInitializedException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (RetryCounterExpiredException ex)
        {
            SignatureRetryCounterExpiredException e = new SignatureRetryCounterExpiredException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (WrongPinException ex)
        {
            SignatureWrongPINException e = new SignatureWrongPINException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (PinInputCancelledException ex)
        {
            SignaturePINInputCancelledException e = new SignaturePINInputCancelledException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (OperationCancelledException ex)
        {
            // Unlike the other wrappers, this one is built from the password name, error code and
            // message one by one, so those values can be read directly on the wrapper.
            SignatureOperationCancelledException e = new SignatureOperationCancelledException(
                    ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (ResponseCodeException ex)
        {
            // Card response codes the card layer could not handle are passed on as a
            // SignatureResponseCodeException, with the stack trace copied as above.
            SignatureResponseCodeException e = new SignatureResponseCodeException(ex);
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        catch (CardTerminalException e)
        {
            // The terminal failure is attached with initCause because the SignatureException
            // constructor used here takes no cause.
            SignatureException se = new SignatureException("can't execute sign hash operation, "
                    + "terminal failed");
            se.initCause(e);
            throw se;
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException is unchecked. It is turned into a checked
            // SignatureException so it reaches Signature.sign callers like every other failure
            // here, with its message and cause kept.
            throw new SignatureException("internal error parameter spec initialization failed: "
                    + e.getMessage(), e);
        }
        // A missing result is an error; null is never returned as signature bytes.
        if (ro == null)
        {
            throw new SignatureException("can't execute sign operation, no result received");
        }
        else
        {
            // 0x9000 is the ISO/IEC 7816-4 status word for normal completion. Any other word is
            // turned into a message by APDUCommands.
            if (ro.getResultCode() != 0x9000)
            {
                throw new SignatureException(APDUCommands.getPerformSecurityOperationErrorMsg(ro
                        .getResultCode()));
            }
        }
        // The cast requires the result data to be a byte[]; any other type raises
        // ClassCastException.
        return (byte[]) ro.getResultData();
    }
}
