/*
 * Describes the multicard variant of the TCOS 3.0 SC 3.0 card: its display name, an issuer string
 * with a "-multicard" suffix, and its card type. The card is recognized by reading file 2f00 and
 * looking for a marker byte. Multi-sign is always on, and the staple-sign decision is left to
 * GovCS. Server-side signing is overridden so that a lost verify state leads to one reset,
 * reselect and PIN-verify round before signing again. The CardChannelManager is destroyed on every
 * exit path, and the progress session is completed when a listener is registered.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.security.AlgorithmParameters;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCOS30SC30M extends TCOS30SC30 {

    private static final Log LOG = LogFactory.getLog(TCOS30SC30M.class);

    /**
     * Both getIssuerConstant and readIssuerFromATR append this suffix to the parent issuer, so a
     * card found by the file probe reports the same issuer string as this class.
     */
    private static final String MULTICARD = "-multicard";
    protected static final String TELESEC_TCOS_30_SC_30_M = "TCOS 3.0 SC 3.0 M";

    @Override
    public String getDisplayName() {
        return TELESEC_TCOS_30_SC_30_M;
    }

    @Override
    protected String getIssuerConstant() {
        return super.getIssuerConstant() + MULTICARD;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TCOS30_SC30M;
    }

    /**
     * Selects child file 2f00 and reads binary from offset 0, and does not look at the ATR. It
     * returns the multicard issuer only if both commands give 9000 and the data has the marker.
     */
    @Override
    protected String readIssuerFromATR(CardChannel channel, int bytes) {
        try {
            CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("2f00"), GENERAL_LC_UNUSED);
            ResponseAPDU res = channel.sendCommandAPDU(cmd);
            if (res.sw() == NO_ERROR) {
                cmd = APDUCommands.createReadBinaryCommand(0x00, 0x00);
                res = channel.sendCommandAPDU(cmd);
                if (res.sw() == NO_ERROR) {
                    // The data must be exactly 256 bytes, which also makes index 21 valid; shorter
                    // or longer data is not treated as a multicard.
                    byte[] data = res.data();
                    // check for additional identifier on multicard
                    if (data != null && data.length == 256 && data[21] == '-') {
                        return super.getIssuerConstant() + MULTICARD;
                    }
                }
            }
        } catch (CardTerminalException ex) {
            // not identifiable as multicard
        }
        // Null means the card is not identified as a multicard; this is reached on a non-9000
        // status, other file content, or a CardTerminalException.
        return null;
    }

    @Override
    public boolean isMultiSign() {
        return true;
    }

    @Override
    public boolean isStapleSign() {
        return GovCS.isStapleSign(this);
    }

    /**
     * Returns the fixed maximum only when staple signing applies and null otherwise, so callers
     * must handle null.
     */
    @Override
    public Integer getStapleSignCounter() {
        if (isStapleSign()) {
            return MAXIMUM_COUNT_OF_STAPLE_SIGNATURES;
        } else {
            return null;
        }
    }

    /**
     * The channel comes from a fresh CardChannelManager, and the application is selected only if
     * checkChannelState reports the channel is not ready. The hash is signed at most twice, with
     * the recovery round in between.
     */
    @Override
    protected final GovCS.ResultObject signHashServer(OCFCertificateInfo info, byte[] hashValue, char[] pin,
            String hashAlgorithm, ProgressSession session, GovCS.ResultObject ro,
            AlgorithmParameters algorithmParameters)
            throws WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException, ResponseCodeException,
            OperationCancelledException {

        CardChannelManager cardChannelManager = new CardChannelManager();
        CardChannel channel = null;

        // retry drives the loop and is cleared at the top of each pass, while retried limits the
        // recovery round to one. For example, 0x6982, then verify 9000, then 0x6982 again ends the
        // loop with 0x6982 as the result.
        boolean retry = true;
        boolean retried = false;

        try {

            fireProgressEvent(session, "get connection to the device");
            channel = cardChannelManager.init(this);

            fireProgressEvent(session, "select application on card");
            if (!checkChannelState(channel, info)) {
                selectFile(channel, info, false);
            }

            while (retry) {
                retry = false;
                fireProgressEvent(session, "sign the given hash value");
                // This overwrites ro, so the caller's object only matters if an exception occurs
                // before this call returns.
                ro = signHash(channel, info, hashValue, hashAlgorithm, algorithmParameters);

                // 0x6982 and 0x6A88 are treated as a lost verify state. The channel is reset, the
                // sign counter checked, the application reselected and the PIN verified, and then
                // signing runs again. Another pass happens only once, and only after the verify
                // returned 0x9000.
                switch (ro.getResultCode()) {
                    case 0x6982:
                    case PASSWORD_NOT_FOUND:
                        // A second lost-verify status after the recovery round leaves the loop and
                        // returns that status to the caller.
                        if (retried) {
                            break;
                        }
                        retried = true;
                        // The reset has to come before the reselect and verify, so the card starts
                        // from a known state before the PIN is presented again.
                        resetChannelState(channel);
                        checkLogSignCounter(channel);
                        selectFile(channel, info, false);

                        fireProgressEvent(session, "verify the corresponding password");
                        // the card has lost the verify state, so we will retry
                        ro.setResultCode(verifyPassword(channel, info, pin));
                        // A failed verify returns its status right away without signing again; the
                        // finally block still releases the channel and closes the session.
                        if (ro.getResultCode() != NO_ERROR) {
                            LOG.debug(APDUCommands.getVerifyErrorMsg(ro.getResultCode()));
                            return ro;
                        }
                        retry = true;
                        break;
                    default:
                        fireProgressEvent(session, "operation finished!");
                }
            }
        } catch (WrongPinException | RetryCounterExpiredException | NotYetInitializedException | OperationCancelledException | ResponseCodeException ex) {
            // These exceptions are rethrown unchanged, so the general handler below does not turn
            // them into result code 0.
            throw ex;
        } catch (Exception ex) {
            LOG.debug("", ex);
            // Any other failure is logged and reported as result code 0 instead of being thrown.
            ro.setResultCode(0);
        } finally {
            // Runs on success, early return and exception alike, so the channel is always handed
            // back.
            cardChannelManager.destroy();
            // the session has been created
            if (progressSessionListener != null) {
                // set progress to max
                while (session.getCurrentStep() != session.getStepCount()) {
                    // Steps the session forward one at a time until it reaches the step count, so
                    // the progress display ends at full.
                    session.increaseCurrentStep();
                }
                session.setProgressMessage("done!");
                // stop the session
                progressSessionListener.progressSessionWillStop(session);
                progressSessionListener.progressSessionStopped(session);
            }
        }
        return ro;
    }

    /**
     * Calls checkSignCounter with false and only logs when the maximum count is reached, so the
     * recovery round in signHashServer carries on at the limit.
     */
    private void checkLogSignCounter(CardChannel channel) {
        try {
            checkSignCounter(channel, false);
        } catch (MaxSignatureCountReachedException ex) {
            LOG.debug("maximum count of signatures reached");
        }
    }

}
