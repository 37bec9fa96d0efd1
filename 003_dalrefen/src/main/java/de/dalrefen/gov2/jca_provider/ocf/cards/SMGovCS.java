/*
 * Runs smart-card operations (signing, decryption, authentication, PIN verification and change,
 * file and record reads, security-environment setup and batched transmission) over one send path
 * that can pass each command through a secure-messaging session. The sm field holds that session
 * and is the shared state. Once a subclass sets it through setSM, sendCommandAPDU wraps each
 * outgoing command with sm.toCard and unwraps each reply with sm.fromCard. A reply without data
 * drops the session for all later calls. Callers either pass an open CardChannel or let a method
 * borrow one from CardChannelManager, released in a finally block. PIN operations first try the
 * reader's pinpad through terminalHandler, and fall back to a dialog when the reader answers
 * CANT_DISPLAY or UNSUPPORTED_CLA.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.pcsc.PaceCapabilities;
import de.dalrefen.basecard.terminal.pcsc.PaceConstants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1Util;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.TransmitParameter;
import de.dalrefen.gov2.jca_provider.ocf.TransmitResult;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessaging;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.CardCommunicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A GovCS which is a SMCard
 */
public abstract class SMGovCS extends GovCS implements SMCard {

    private static final Log LOG = LogFactory.getLog(SMGovCS.class);
    /**
     * Active secure-messaging session, or null for plain transmission. It is set through setSM and
     * cleared inside sendCommandAPDU when a reply carries no data. After that, commands go out
     * unprotected until a new session is installed.
     */
    private SecureMessaging<?, ?, ?> sm = null;

    protected SMGovCS() {
    }

    /**
     * Sends one command, protected when a session exists. The command is placed in a
     * CardCommunicationImpl, sm.toCard turns it into its protected form, and the first entry of
     * getCommands() is transmitted. The reply is put back into the same object, sm.fromCard
     * unwraps it, and cc.getResponse() is returned. The method is synchronized, so one wrap, send
     * and unwrap sequence cannot interleave with another call or with setSM on this object.
     */
    @Override
    public final synchronized ResponseAPDU sendCommandAPDU(CardChannel channel, CommandAPDU command)
            throws CardTerminalException, IllegalArgumentException {
        AssertUtil.notNull(channel, "channel");
        AssertUtil.notNull(command, "command");
        CommandAPDU smCommand = command;
        CardCommunication cc = null;
        if( sm != null ) {
            // cc is created only when a session exists, and the later sm checks depend on the same
            // condition, so cc is never read while it is still null.
            cc = new CardCommunicationImpl(command);
            sm.toCard(cc);
            // Only index 0 is transmitted, so any further commands that toCard places in cc are
            // not sent by this method.
            smCommand = cc.getCommands()[0];
        }
        ResponseAPDU response = channel.sendCommandAPDU(smCommand);
        if( sm != null && response.data() == null ) {
            // SM needs "data" to wrap/unwrap ResponseAPDU
            sm = null;
        }
        // If the session was dropped just above, the raw reply is returned unchanged, even though
        // the command itself went out wrapped.
        if( sm != null ) {
            cc.setResponse(response);
            cc.setFinished(false);
            sm.fromCard(cc);
            return cc.getResponse();
        } else {
            return response;
        }
    }

    /**
     * Form for callers without a channel. It borrows a channel from CardChannelManager for this
     * single command and releases it in finally, so nothing stays allocated if the send throws.
     * The synchronized overload it calls does the actual wrapping.
     */
    @Override
    public final ResponseAPDU sendCommandAPDU(CommandAPDU command) throws
            CardTerminalException,
            IllegalArgumentException {
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            return sendCommandAPDU(channel, command);
        } finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Installs the session used by sendCommandAPDU, or removes it when given null. It is
     * synchronized so the swap cannot happen in the middle of a wrapped exchange.
     */
    protected synchronized void setSM(SecureMessaging<?, ?, ?> sm) {
        this.sm = sm;
    }

    /**
     * Stays true until a subclass passes null to setSM, or until a reply without data makes
     * sendCommandAPDU drop the session.
     */
    protected final boolean isSMEstablished() {
        return this.sm != null;
    }

    /**
     * implementation for reset card
     *
     * @param channel CardChannel to send command
     */
    @Override
    protected void resetCard(CardChannel channel) {
        // Best effort: every Throwable raised while selecting the master file or sending the reset
        // command is caught below and only logged at debug level, so resetCard never throws.
        try {
            LOG.debug("reset of card");
            this.selectMasterFile(channel);

            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f301")); // reset security environment
            LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            // The status word of the reset reply is logged but not checked. The sign counter below
            // is reset whenever this call returns normally, whatever the card answered.
            ResponseAPDU r = this.sendCommandAPDU(channel, c);
            LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));

            LOG.debug("reset of card finished");
            // getChannelState can return null for a channel without recorded state; then no
            // counter is reset.
            ChannelState channelState = getChannelState(channel);
            if(channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch( Throwable t ) {
            LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    @Override
    protected GovCS.ResultObject authentify(CardChannel _channel,
            OCFCertificateInfo _info,
            byte[] _hashValue,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
            ResponseCodeException,
            CardTerminalException,
            ResponseCodeException,
            OperationCancelledException {

        // When the subclass asks for it, the bare hash is replaced by its DigestInfo encoding
        // (algorithm identifier plus hash), the PKCS#1 form. If the algorithm name is unknown or
        // encoding fails, the exception is only logged and the bare hash is sent, because the
        // assignment never took place.
        if( _hashValue != null && this.usesASN1HeaderWithAuthentify() ) {
            LOG.debug("usesASN1HeaderWithAuthentify=" + this.usesASN1HeaderWithAuthentify());
            try {
                _hashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(_hashAlgorithm), _hashValue).getEncoded();
                LOG.debug("pkcs#1=" + HexString.hexify(_hashValue));
            } catch( Exception ex ) {
                LOG.error("", ex);
            }
        }

        // Any status other than NO_ERROR becomes a ResponseCodeException. On success the reply's
        // status and data go into a ResultObject, which authentifyAdjust may still change using
        // the algorithm parameters.
        CommandAPDU cmd = createAuthentifyCommand(_hashValue, algorithmParameters);
        LOG.debug("AUTH COMMAND : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        // The buffer length minus two is the size of the returned data, since the last two bytes
        // are the status word.
        LOG.debug("AUTH RESULT  : " + (res.getBuffer().length - 2) + " bytes, " + HexString.hexify(res.getBuffer(), false));

        if( res.sw() != NO_ERROR ) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }

        GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        // Subclass hook for post-processing the authentication result. It runs only after a
        // NO_ERROR status.
        this.authentifyAdjust(ro, algorithmParameters);
        return ro;
    }

    //-------------------------------------------------------------------------

    @Override
    protected int changePassword(CardChannel _channel,
            OCFCertificateInfo _info,
            char[] _pin,
            char[] _newPin) throws WrongPinException,
            RetryCounterExpiredException,
            ResponseCodeException,
            CardTerminalException,
            WrongConfirmedNewPinException,
            NotYetInitializedException,
            PinInputCancelledException,
            PinInputTooShortException,
            PinInputTooLongException,
            PinInputTimeoutException,
            OperationCancelledException, PinDeactivatedException {

        // Changes a PIN, or initializes it when the card reports it as not yet initialized. If
        // getRetryCount throws NotYetInitializedException, the init case is chosen and retryCount
        // stays -1, which later feeds CardErrorUtil.getErrorCodeForRetries on failures. The flow
        // tries the reader pinpad when allowed. Otherwise, or after a pinpad fallback, it takes
        // both PINs from the arguments or a dialog, builds the change command, and maps its status
        // with evaluateChangePasswordResultCode.
        String pinName = this.getPinNameForInfo(_info);
        int retryCount = -1;
        boolean initCard = false;
        try {
            retryCount = getRetryCount(_channel, _info);
        } catch( NotYetInitializedException e ) {
            initCard = true;
        }

        ResponseAPDU res = null;
        GovCHVDialog chvDialog = null;
        try {
            // The dialog class is instantiated reflectively on each call. An instantiation or
            // access failure ends the operation with OperationCancelledException before anything
            // is sent to the card.
            chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
            chvDialog.setParentWindow(this.parentWindow);
        } catch( InstantiationException ex ) {
            throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
        } catch( IllegalAccessException ex ) {
            throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
        }
        if( _pin == null ) {
            // The dialog is configured only when no PIN was passed. The init case uses CARD_INIT_2
            // when an init PIN exists or the null PIN is used, and CARD_INIT_3 otherwise; an
            // initialized PIN uses CARD_CHANGE. With usesNullPIN the dialog receives six '\0'
            // characters as the init PIN instead of getInitPIN().
            GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
                    initCard ? (getInitPIN() != null || usesNullPIN() ? BDialogMode.CARD_INIT_2 : BDialogMode.CARD_INIT_3) : BDialogMode.CARD_CHANGE,
                    getMinPINLength(_info),
                    getMaxPINLength(_info),
                    _info, this.createTerminalString(_channel),
                    !usesNullPIN() ? getInitPIN() : new char[6],
                    getMinPINLengthInit(_info),
                    getMaxPINLengthInit(_info),
                    this.getClass());
            // The pseudo display is first enabled whenever the reader's ModifyPINStart value is
            // non-zero, then overwritten below. It ends up shown only when that value is non-zero
            // and usePCSCVerifyModifyDirect returns false; a zero value keeps it hidden.
            config.setShowPseudoDisplay(pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0);
            if( pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0 ) {
                config.setShowPseudoDisplay(!TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
            }
            chvDialog.setConfiguration(config);
        }
        // The pinpad can take the PIN directly when its length is fixed, it uses T50 encoding and
        // it has no block length. Example: min 6, max 6, T50, block length 0 qualifies. Any other
        // combination, such as min 6 and max 8, is left to the subclass hooks for variable-length
        // T50 PINs, chosen by the init or change case.
        boolean pinpadUsable = getMaxPINLength(_info) == getMinPINLength(_info)
                && getPinEncoder(_info) == PinEncoder.ENCODER_T50
                && getPasswordBlockLength(_info) <= 0;
        if( !pinpadUsable ) {
            pinpadUsable = initCard ? isPinpadUsableInitCaseForT50PinOfVariableLength() : isPinpadUsableChangeCaseForT50PinOfVariableLength();
        }
        if( !this.useKeyboard() && _newPin == null && pinpadUsable ) {
            // firstPin starts as the caller's old PIN, or null when none was passed. In the init
            // case it is replaced below by the init PIN or, with usesNullPIN, by six zero bytes.
            // The two init conditions exclude each other, so at most one replacement applies.
            byte[] firstPin = _pin != null ? ByteUtil.convert(_pin) : null;
            if( initCard && !usesNullPIN() ) {
                firstPin = ByteUtil.convert(getInitPIN());
            }

            if( initCard && usesNullPIN() ) {
                firstPin = new byte[6];
                Arrays.fill(firstPin, (byte) 0);
            }
            // If the handler returns null, the code goes on to the argument or dialog path below.
            res = terminalHandler.modifyPassword(_info, chvDialog, this, firstPin, initCard);
            if( res != null ) {
                LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
                LOG.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));
                if( res.sw() != CANT_DISPLAY && res.sw() != UNSUPPORTED_CLA ) { // 0x6410 and 0x6E00 fall back to PIN input via dialog
                    // Any status other than the two fallback codes is final. It is mapped to a
                    // return value or exception without a second attempt.
                    return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
                } else {
                    res = null;
                }
            }
        }

        char[] oldPIN = null;
        char[] newPIN = null;
        // The arguments are used directly only when both PINs are passed, and they are copied into
        // fresh arrays before the command is built. When only one PIN argument is present, the
        // dialog path runs instead.
        if( _pin != null && _newPin != null ) {
            oldPIN = new char[_pin.length];
            System.arraycopy(_pin, 0, oldPIN, 0, _pin.length);
            newPIN = new char[_newPin.length];
            System.arraycopy(_newPin, 0, newPIN, 0, _newPin.length);
        } else { // show dialog
            chvDialog.show();
            int result = chvDialog.getResult();
            // A result of 2 aborts with PinInputCancelledException, whose code is derived from the
            // retry count read earlier (-1 in the init case).
            if( result == 2 ) { // dialog cancelled
                throw new PinInputCancelledException(pinName,
                        CardErrorUtil.getErrorCodeForRetries(retryCount),
                        APDUCommands.getVerifyErrorMsg(0));
            }
            // The old PIN is chosen in this order: a non-empty init PIN in the init case, then six
            // '\0' characters for the null-PIN init case, otherwise what the dialog collected. The
            // pinpad path above uses a different order, where the null PIN takes precedence over
            // the init PIN.
            if( initCard && !ArrayUtil.isNullOrEmpty(getInitPIN()) ) {
                oldPIN = getInitPIN();
            } else if( initCard && usesNullPIN() ) {
                oldPIN = new char[6];
            } else {
                oldPIN = chvDialog.getPIN();
            }
            newPIN = chvDialog.getNewPIN();
        }
        CommandAPDU cmd = createChangePasswordCommand(_info, oldPIN, newPIN);

        // Only the first five bytes, the command header, are logged, which keeps the command body
        // built from the PINs out of the log. The label reads INIT or CHANGE depending on
        // initCard.
        LOG.debug((!initCard ? "CHANGE" : "INIT") +" 1 CMD : " + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));
        res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug((!initCard ? "CHANGE" : "INIT") +" 1 RES : " + HexString.hexify(res.getBuffer(), false));
        // evaluateChangePasswordResultCode turns the status word, together with the PIN name and
        // retry count, into the result or an exception.
        return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
    }

    @Override
    protected int changePassword(CardChannel _channel,
            CardPin _cardPin,
            char[] _pin,
            char[] _newPin) throws WrongPinException,
            RetryCounterExpiredException,
            ResponseCodeException,
            CardTerminalException,
            WrongConfirmedNewPinException,
            NotYetInitializedException,
            PinInputCancelledException,
            PinInputTooShortException,
            PinInputTooLongException,
            PinInputTimeoutException,
            OperationCancelledException,
            PinDeactivatedException {

        // Same change-or-initialize flow as the certificate-info variant, but the PIN comes as a
        // CardPin and its retries are read from the CardPin itself. Errors raised before the card
        // answers (dialog creation, cancel) carry -1 instead of a code derived from the retry
        // count.
        String pinName = this.getPinName(_cardPin);
        int retryCount = -1;
        boolean initCard = false;
        try {
            retryCount = _cardPin.getRetries(_channel);
        } catch( NotYetInitializedException e ) {
            initCard = true;
        }

        ResponseAPDU res = null;
        GovCHVDialog chvDialog = null;
        try {
            chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
            chvDialog.setParentWindow(this.parentWindow);
        } catch( InstantiationException ex ) {
            throw new OperationCancelledException("", -1, ex.getMessage(), ex);
        } catch( IllegalAccessException ex ) {
            throw new OperationCancelledException("", -1, ex.getMessage(), ex);
        }

        // Wraps the CardPin so that the info-based helpers (length limits, encoder, block length)
        // and terminalHandler.modifyPassword can be used for it unchanged.
        GovCS.CardPinOCFCertificateInfo cpInfo = new GovCS.CardPinOCFCertificateInfo(_cardPin);

        if( _pin == null ) {

            GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
                    initCard ? (getInitPIN() != null || usesNullPIN() ? BDialogMode.CARD_INIT_2 : BDialogMode.CARD_INIT_3) : BDialogMode.CARD_CHANGE,
                    getMinPINLength(cpInfo),
                    getMaxPINLength(cpInfo),
                    cpInfo, this.createTerminalString(_channel),
                    !usesNullPIN() ? getInitPIN() : new char[6],
                    getMinPINLengthInit(cpInfo),
                    getMaxPINLengthInit(cpInfo),
                    this.getClass());
            // Same pseudo-display rule as the other variant: shown only when ModifyPINStart is
            // non-zero and the direct PC/SC verify/modify path is not used.
            config.setShowPseudoDisplay(pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0);
            if( pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0 ) {
                config.setShowPseudoDisplay(!TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
            }
            chvDialog.setConfiguration(config);
        }
        // Same pinpad test as above, for example min 6, max 6, T50, block length 0. Other formats
        // fall to the variable-length T50 hooks.
        boolean pinpadUsable = getMaxPINLength(cpInfo) == getMinPINLength(cpInfo)
                && getPinEncoder(cpInfo) == PinEncoder.ENCODER_T50
                && getPasswordBlockLength(cpInfo) <= 0;
        if( !pinpadUsable ) {
            pinpadUsable = initCard ? isPinpadUsableInitCaseForT50PinOfVariableLength() : isPinpadUsableChangeCaseForT50PinOfVariableLength();
        }
        if( !this.useKeyboard() && _newPin == null && pinpadUsable ) { // changePW and initKey

            // In the init case the old PIN for the pinpad is supplied by software: getInitPIN(),
            // or six zero bytes with usesNullPIN. Otherwise it is the caller's PIN, which may be
            // null.
            byte[] firstPin = _pin != null ? ByteUtil.convert(_pin) : null;
            if( initCard && !usesNullPIN() ) {
                firstPin = ByteUtil.convert(getInitPIN());
            }
            if( initCard && usesNullPIN() ) {
                firstPin = new byte[6];
                Arrays.fill(firstPin, (byte) 0);
            }
            res = terminalHandler.modifyPassword(cpInfo, chvDialog, this, firstPin, initCard);
            // A null reply, CANT_DISPLAY or UNSUPPORTED_CLA all continue below, where the PINs are
            // taken from the arguments or the dialog.
            if( res != null ) {
                LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
                LOG.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));
                if( res.sw() != CANT_DISPLAY && res.sw() != UNSUPPORTED_CLA ) {
                    // 0x6410 and 0x6E00 fall back to PIN input via dialog
                    return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
                } else {
                    res = null;
                }
            }
        }

        char[] oldPIN = null;
        char[] newPIN = null;
        // The arguments are copied into new arrays only when both are present. A single PIN
        // argument still leads to the dialog.
        if( _pin != null && _newPin != null ) {
            oldPIN = new char[_pin.length];
            System.arraycopy(_pin, 0, oldPIN, 0, _pin.length);
            newPIN = new char[_newPin.length];
            System.arraycopy(_newPin, 0, newPIN, 0, _newPin.length);
        } else { // show dialog
            chvDialog.show();
            int result = chvDialog.getResult();
            // Cancellation here reports -1 as its code, whatever retry count was read.
            if( result == 2 ) { // dialog cancelled
                throw new PinInputCancelledException(this.getPinName(_cardPin),
                        -1,
                        APDUCommands.getVerifyErrorMsg(0));
            }
            // Same old-PIN order as the other variant: a non-empty init PIN first, then six '\0'
            // characters for the null PIN, otherwise the dialog entry.
            if( initCard && !ArrayUtil.isNullOrEmpty(getInitPIN()) ) {
                oldPIN = getInitPIN();
            } else if( initCard && usesNullPIN() ) {
                oldPIN = new char[6];
            } else {
                oldPIN = chvDialog.getPIN();
            }
            newPIN = chvDialog.getNewPIN();
        }
        CommandAPDU cmd = createChangePasswordCommand(cpInfo, oldPIN, newPIN);

        // Logs only the five header bytes of the change command, so the PIN-bearing body stays out
        // of the log.
        LOG.debug((!initCard ? "CHANGE" : "INIT") +" 1 CMD : " + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));
        res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug((!initCard ? "CHANGE" : "INIT") +" 1 RES : " + HexString.hexify(res.getBuffer(), false));
        return evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
    }

    //-------------------------------------------------------------------------
    @Override
    protected GovCS.ResultObject decrypt(CardChannel _channel,
            OCFCertificateInfo _info,
            byte[] _encryptedBytes,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            ResponseCodeException,
            CardTerminalException,
            ResponseCodeException,
            OperationCancelledException {

        // The command is built from the cryptogram, getPaddingIndicator() and the algorithm
        // parameters. Unlike signHash, a status other than NO_ERROR raises ResponseCodeException,
        // so a returned result always holds NO_ERROR and the reply data.
        CommandAPDU cmd = createDecryptCommand(_encryptedBytes, this.getPaddingIndicator(), algorithmParameters);
        LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));

        if( res.sw() != NO_ERROR ) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }

        GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        return ro;
    }

    @Override
    protected synchronized boolean isInitialized(CardChannel _channel, CardPin _pin) throws RetryCounterExpiredException,
            ResponseCodeException,
            CardTerminalException,
            InvalidCardChannelException {

        // Asks the card for the retry counter of the PIN and looks only at the status word.
        // PASSWORD_COUNTER_EXPIRED raises RetryCounterExpiredException, and only 0x6985 yields
        // false. Every other status, including other errors such as 0x6A82, counts as initialized.
        String pinName = getPinName(_pin);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_pin.getPinID());
        LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if( err == PASSWORD_COUNTER_EXPIRED /*PasswordBlocked*/ ) {
            throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
        }
        return err != 0x6985;
    }

    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
            ResponseCodeException,
            CardTerminalException,
            InvalidCardChannelException {

        // Same status evaluation as isInitialized, with the PIN ID taken from the certificate
        // info. verifyPassword turns a false result into NotYetInitializedException with 0x6985.
        String pinName = this.getPinNameForInfo(_info);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if( err == PASSWORD_COUNTER_EXPIRED /*PasswordBlocked*/ ) {
            throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
        }
        return err != 0x6985;
    }

    /**
     * The result comes from card commands. After the master-file select, EF 2F02 is selected. If
     * either step reports an error, a GET DATA reply is returned as hex instead; otherwise `bytes`
     * bytes are read from offset 0 of EF 2F02. Every Throwable is logged and gives null.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel, int bytes) {
        // keine Freigabe der Transaktion hier

        try {
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
            int err = NO_ERROR;
            boolean tryGetData = false;

            // When createSelectMasterFile returns null the master-file step is skipped, and only
            // the EF select below can trigger the GET DATA fallback.
            if( (cmd = createSelectMasterFile()) != null ) {
                res = sendCommandAPDU(_channel, cmd);
                if( res == null ) {
                    tryGetData = true;
                }
                err = res.sw();
                if( err != NO_ERROR ) {
                    tryGetData = true;
                }
            }

            // SELECT with P1 02 (EF under the current DF), P2 0C (no response data), Lc 02 and
            // file ID 2F02, the same file getICCSN reads.
            res = sendCommandAPDU(_channel, new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 2f 02")));
            if( res == null ) {
                tryGetData = true;
            }
            err = res.sw();
            if( err != NO_ERROR ) {
                tryGetData = true;
            }

            if( tryGetData ) {
                // Fallback after a failed select: GET DATA with P1-P2 0180 and Le 00. Its errors
                // are thrown and end in the catch below, so the method returns null.
                cmd = new CommandAPDU(HexString.parseHexString("00 ca 01 80 00")); // "Get Data Command"
                res = sendCommandAPDU(_channel, cmd);
                if( res == null ) {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }
                err = res.sw();
                if( err != NO_ERROR ) {
                    throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
                }
                return HexString.hexify(res.data());
            }

            cmd = createReadBinaryCommand(0, bytes);
            res = sendCommandAPDU(_channel, cmd);
            if( res == null ) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            err = res.sw();
            if( err != NO_ERROR ) {
                throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
            }

            // Null data gives null; otherwise the bytes are returned as an unseparated hex string.
            return res.data() == null ? null : HexString.hexify(res.data(), false);

        } catch( Throwable ex ) {
            LOG.error("", ex);
        }
        return null;
    }

    /**
     * Reads the start of an EF inside the PKCS#15 application: master-file select if the card
     * defines one, application select by AID, EF select by fid, then one READ BINARY of 240 bytes
     * from offset 0. A null reply or error status on any select returns the empty string. A
     * Throwable anywhere returns null.
     */
    protected String readPKCS15FileFromCard(CardChannel _channel, String fid) {
        // keine Freigabe der Transaktion hier

        try {
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
            int err = NO_ERROR;

            if( (cmd = createSelectMasterFile()) != null ) {
                res = sendCommandAPDU(_channel, cmd);
                if( res == null ) {
                    return ""; // kein Tokeninhalt für diese Datei
                }
                err = res.sw();
                if( err != NO_ERROR ) {
                    return ""; // Datei existiert nicht auf dem Token
                }
            }
            // select the PKCS#15 application
            res = sendCommandAPDU(_channel, new CommandAPDU(HexString.parseHexString("00 a4 04 0c 0c a0 00 00 00 63 50 4b 43 53 2d 31 35")));
            if( res == null ) {
                return "";
            }
            err = res.sw();
            if( err != NO_ERROR ) {
                return ""; // Datei existiert nicht auf dem Token
            }

            // fid is appended after Lc 02, so it must supply exactly two bytes in hex for the APDU
            // to match its length.
            res = sendCommandAPDU(_channel, new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 " + fid)));
            if( res == null ) {
                return "";
            }
            err = res.sw();
            if( err != NO_ERROR ) {
                return ""; // Datei existiert nicht auf dem Token
            }

            // Only one read of up to 240 bytes is made, so a longer file comes back truncated to
            // what this read returns.
            cmd = createReadBinaryCommand(0, 240);
            res = sendCommandAPDU(_channel, cmd);
            if( res == null ) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            err = res.sw();
            // The test is a bit mask: any status containing the bits 0x6200 passes, for example
            // 0x6282 when the file ends before 240 bytes.
            if( err != NO_ERROR && (err & 0x6200) != 0x6200 ) {
                throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
            }

            // new String(byte[]) decodes with the platform default charset, so the text depends on
            // the JVM's settings.
            return res.data() == null ? null : new String(res.data());
        } catch( Throwable ex ) {
            LOG.error("", ex);
        }
        return null;
    }

    @Override
    protected GovCS.ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException,
            InvalidCardChannelException,
            CardTerminalException {

        // Reads the first 10 bytes of the currently selected file to learn its size from the TLV
        // header, then reads the file in chunks. _offset and _length play no part in this probe.
        CommandAPDU cmd = createReadBinaryCommand(0, 10);
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));

        }
        int err = res.sw();
        if( err != NO_ERROR ) {
            throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
        }
        byte[] responseData = res.data();
        // At least five bytes are needed before the header is examined. With fewer, or with no
        // data, IllegalArgumentException is raised carrying the hex that was received.
        if( responseData == null || responseData.length < 5 ) {
            throw new IllegalArgumentException(resources.getString("insufficient_data") + HexString.hexify(responseData, false));
        }
        int fileSize = 0;
        // Only long-form lengths are decoded: the first byte must not be 0xFF and the second must
        // have bit 0x80 set. A short-form header such as 30 7F leaves fileSize at 0, and the
        // method returns null.
        if( (responseData[0] & 0xff) != 0xff
                && (responseData[1] & 0x80) == 0x80 ) { // looks like TLV
            int length = responseData[1] & 0x7F; // ignore 0x80 or 0xC0 (because of encrypted files) marker-bits
            // Masking with 0x7F clears only 0x80. For a 0xC0 marker the 0x40 bit remains, so 0xC2
            // gives 66, which the cap reduces to 2.
            length = Math.min(length, 2); // at most two length bytes are evaluated
            LOG.debug("fst 10 bytes: " + HexString.hexify(responseData));
            for( int j = 0; j < length; j++ ) {
                fileSize <<= 8;
                fileSize += responseData[2 + j] & 0xFF;
            }
            // Example: 30 82 05 1A has two length bytes, 0x051A = 1306, giving 1306 + 2 + 2 = 1310
            // bytes in all. 30 81 C8 gives 200 + 2 + 1 = 203.
            fileSize += 2 + length;  // plus 2 for tag and length...
            // Eventueller Padding wird hier nicht mitgelesen
        }
        if( fileSize == 0 ) {
            return null;
        }
        LOG.debug("cert size: " + fileSize);

        // A _length of exactly 2048 means the whole file, and the buffer is sized from the header.
        // Any other value sizes the buffer to _length regardless of the file size.
        boolean readFully = _length == 2048;
        byte[] readBytes = new byte[readFully ? fileSize : _length];

        // No chunk exceeds getMaximumChunkSize(). For example, 1310 bytes with a maximum of 256
        // are read as five chunks of 256 and one of 30.
        int chunkSize = Math.min(readBytes.length, getMaximumChunkSize());
        // offset serves as both the card read position and the write index into readBytes. The
        // loop ends when it reaches readBytes.length.
        int offset = _offset;
        boolean ignoreErrorCode = false; // for 0x6A86 etc...

        while( true ) {
            {
                cmd = createReadBinaryCommand(offset, chunkSize);
                res = sendCommandAPDU(_channel, cmd);
                if( res == null ) {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }
                err = res.sw();
                if( err != NO_ERROR ) {
                    if( err == INVALID_PARAMETER ) { // 0x6A86 = incorrect coding of parameter P1-P2; offset ignoriert
                        // 0x6A86 stops the loop at once without storing that reply's data, and the
                        // result then reports NO_ERROR.
                        ignoreErrorCode = true;
                        break;
                    } else if( err == ILLEGAL_OFFSET || err == END_OF_FILE ) { // 0x6B00 = offset outside the EF // 0x6282 = end of file reached
                        // keep the data read so far; handled below
                    } else {
                        // Any other error stops the loop and becomes the result code. Bytes not
                        // read yet stay zero in readBytes, which keeps its full length.
                        break;
                    }
                }
                // For 0x6B00 and 0x6282 the returned data is still copied; the loop then stops
                // below unless the buffer is already full. A reply without data also ends the
                // loop.
                byte[] buffer = res.data();
                if( buffer == null ) {
                    break;
                }
                System.arraycopy(buffer, 0, readBytes, offset, buffer.length);
                offset += buffer.length;
                if( offset == readBytes.length ) {
                    break;
                }
                chunkSize = Math.min(readBytes.length - offset, getMaximumChunkSize());
                if( err == END_OF_FILE /*warning*/ || err == ILLEGAL_OFFSET /*outside*/ ) {
                    LOG.debug("pricicely when it means to ...");
                    ignoreErrorCode = true;
                    break;
                }
            }

        }

        GovCS.ResultObject ro = new GovCS.ResultObject();
        // After a tolerated 0x6A86, 0x6B00 or 0x6282 the result reports NO_ERROR; otherwise it
        // carries the last status word.
        ro.setResultCode(ignoreErrorCode ? NO_ERROR : res.sw());
        ro.setResultData(readBytes);

        String hashString = "- no hash generated -";
        try {
            // The SHA-1 digest from the BC provider only feeds the debug log. Any failure, such as
            // the provider not being registered, leaves the placeholder text and does not affect
            // the result.
            MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
            hashString = HexUtil.hexify(md.digest(readBytes));
        } catch( Throwable e ) {
        }
        LOG.debug("cert size: " + fileSize);
        LOG.debug("read bytes length: " + readBytes.length);
        LOG.debug("sha1 of read bytes: " + hashString);

        return ro;
    }

    @Override
    protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException,
            InvalidCardChannelException,
            CardTerminalException {
        if( _directory == null ) {
            return;
        }
        // A null directory is a no-op. Otherwise the SELECT is built from the reference type and
        // reference, with no reply data requested (SELECT_P2_NONE_REPLY), and any status other
        // than NO_ERROR raises ResponseCodeException.
        CommandAPDU cmd = APDUCommands.createSelectCommand(_directory.referenceType, SELECT_P2_NONE_REPLY, _directory.reference, GENERAL_LC_UNUSED);
        LOG.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if( err != NO_ERROR ) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    @Override
    protected GovCS.ResultObject signHash(CardChannel _channel,
            OCFCertificateInfo _info,
            byte[] _hashValue,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            CardTerminalException,
            ResponseCodeException,
            OperationCancelledException {

        LOG.debug("usesASN1HeaderWithSignHash=" + usesASN1HeaderWithSignHash());
        // The DigestInfo wrapping here is controlled by usesASN1HeaderWithSignHash, separately
        // from authentify. On an unknown algorithm name the bare hash is sent.
        if( _hashValue != null && usesASN1HeaderWithSignHash() ) {
            try {
                _hashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(_hashAlgorithm), _hashValue).getEncoded();
                LOG.debug("pkcs#1=" + HexString.hexify(_hashValue));
            } catch( Exception ex ) {
                LOG.error("", ex);
            }
        }

        CommandAPDU cmd = createSignHashCommand(_hashValue, algorithmParameters);
        LOG.debug("SIGN CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("SIGN RES  : " + HexString.hexify(res.getBuffer(), false));
        // Unlike authentify and decrypt, the status word is not checked here. Any reply, including
        // an error, is returned in the ResultObject, and the caller must inspect its result code.
        GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        return ro;
    }

    @Override
    protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException,
            InvalidCardChannelException,
            CardTerminalException {
        if( _file == null ) {
            return;
        }
        // Same command and error handling as selectSubDirectory; only the log label differs.
        CommandAPDU cmd = APDUCommands.createSelectCommand(_file.referenceType, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
        LOG.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("SELECT FILE RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if( err != NO_ERROR ) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    @Override
    protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException,
            InvalidCardChannelException,
            CardTerminalException {

        /*
         * seek for card
         */
        if( this.ctReference != null && !this.ctReference.isCardPresent(this.slotID) ) {
            // Without a card in the slot the method returns silently and sends nothing. With no
            // terminal reference the card check is skipped.
            return;
        }

        /*
         * seek for possible MF interface description
         */
        CommandAPDU cmd = createSelectMasterFile();
        // When no master-file command is defined, nothing is sent and no error is raised.
        if( cmd == null ) {
            return;
        }

        LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmd);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        // Up to three master-file variants are tried in order, each accepted on NO_ERROR or
        // FCI_NO_ISO7816_4. A null from the next factory method ends the method quietly after a
        // failed select. Only a failure of the third variant throws.
        if( err != NO_ERROR && err != FCI_NO_ISO7816_4 ) {
            /*
             * second interface
             */
            if( (cmd = createSelectMasterFile1()) == null ) {
                return;
            }
            LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));
            res = sendCommandAPDU(_channel, cmd);
            if( res == null ) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));
            err = res.sw();
            if( err != NO_ERROR && err != FCI_NO_ISO7816_4 ) {
                /*
                 * third interface
                 */
                if( (cmd = createSelectMasterFile2()) == null ) {
                    return;
                }
                LOG.debug("SELECT MF CMD : " + HexString.hexify(cmd.getBuffer(), false));
                res = sendCommandAPDU(_channel, cmd);
                if( res == null ) {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }
                LOG.debug("SELECT MF RES : " + HexString.hexify(res.getBuffer(), false));
                err = res.sw();
                if( err != NO_ERROR && err != FCI_NO_ISO7816_4 ) {
                    throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
                }
            }
        }
    }

    // intentionally protected final
    @Override
    protected final GovCS.ResultObject setSecurityEnvironment(CardChannel _channel,
            OCFCertificateInfo _info,
            int _type,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException,
            ResponseCodeException,
            CardTerminalException,
            ResponseCodeException {
        LOG.debug("entered");
        GovCS.ResultObject ro = new GovCS.ResultObject();

        // When createMSECommand returns null, nothing is sent and the result reports NO_ERROR.
        // Otherwise a status other than NO_ERROR raises ResponseCodeException.
        CommandAPDU cmdMSO = createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
        if( cmdMSO == null ) {
            ro.setResultCode(NO_ERROR);
            return ro;
        }
        LOG.debug("MSE " + _type + " CMD : " + HexString.hexify(cmdMSO.getBuffer(), false));
        ResponseAPDU res = sendCommandAPDU(_channel, cmdMSO);
        if( res == null ) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        LOG.debug("MSE " + _type + " RES : " + HexString.hexify(res.getBuffer(), false));
        if( res.sw() != NO_ERROR ) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getManageSecurityEnvironmentErrorMsg(res.sw()));
        }
        return ro;
    }

    @Override
    protected int verifyPassword(CardChannel _channel,
            OCFCertificateInfo _info,
            char[] _pin,
            Integer retryCount)
            throws ResponseCodeException,
            WrongPinException,
            RetryCounterExpiredException,
            NotYetInitializedException,
            ResponseCodeException,
            CardTerminalException,
            PinInputCancelledException,
            PinInputTooShortException,
            PinInputTooLongException,
            PinInputTimeoutException,
            OperationCancelledException,
            PinDeactivatedException {

        /*
         * Initialized Key?
         */
        String pinName = this.getPinNameForInfo(_info);

        // A caller-supplied retryCount skips both card checks. With null, the key must be
        // initialized (otherwise NotYetInitializedException with 0x6985) and the counter read from
        // the card must be non-zero (otherwise RetryCounterExpiredException with 0x6983).
        if( retryCount == null ) {
            if( !isKeyInitialized(_channel, _info) ) {
                throw new NotYetInitializedException(pinName, 0x6985, APDUCommands.getVerifyErrorMsg(0x6985));
            }
            /*
             * read retry counter
             */
            retryCount = this.getRetryCount(_channel, _info);
            if( retryCount.intValue() == 0 ) {
                throw new RetryCounterExpiredException(pinName, 0x6983, APDUCommands.getVerifyErrorMsg(0x6983));
            }
        }
        GovCHVDialog chvDialog = null;
        try {
            chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
            chvDialog.setParentWindow(this.parentWindow);
        } catch( InstantiationException ex ) {
            throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount.intValue()), ex.getMessage(), ex);
        } catch( IllegalAccessException ex ) {
            throw new OperationCancelledException("", CardErrorUtil.getErrorCodeForRetries(retryCount.intValue()), ex.getMessage(), ex);
        }

        if( _pin == null ) {
            GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
                    BDialogMode.CARD_VERIFY,
                    getMinPINLength(_info),
                    getMaxPINLength(_info),
                    _info, this.createTerminalString(_channel),
                    getInitPIN(),
                    null,
                    null,
                    this.getClass());
            // The pseudo display is shown only when the reader's VerifyPINStart value is non-zero
            // and usePCSCVerifyModifyDirect returns false.
            config.setShowPseudoDisplay(pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0);
            if( pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0 ) {
                config.setShowPseudoDisplay(!TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
            }
            chvDialog.setConfiguration(config);
        }

        ResponseAPDU res = null;

        // The pinpad is tried whenever no PIN was passed and keyboard input is not forced. Unlike
        // changePassword, no length or encoder test decides this.
        if( _pin == null && !this.useKeyboard() ) {
            res = terminalHandler.verifyPassword(_info,
                    chvDialog,
                    this);
            if( res != null ) {
                LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
                LOG.debug("VP RES : " + APDUCommands.getVerifyErrorMsg(res.sw()));
                if( res.sw() != CANT_DISPLAY && res.sw() != UNSUPPORTED_CLA ) { // 0x6410 and 0x6E00 fall back to PIN input via dialog
                    // Any other pinpad status is final and is mapped by
                    // evaluateVerifyPasswordResultCode.
                    return evaluateVerifyPasswordResultCode(pinName, retryCount, res.sw());
                } else {
                    res = null;
                }
            }

        }

        // Reached with a passed PIN, a forced keyboard, or a pinpad reply that was null,
        // CANT_DISPLAY or UNSUPPORTED_CLA. The dialog is handed over together with the PIN and the
        // retry count.
        return verifyPasswordReaderClass1(_channel, _info, _pin, retryCount, pinName, chvDialog);
    }

    // -------------------------------------------------------------------------
    @Override
    public ResponseAPDU readRecord(CardChannel _channel, int recordNo) throws
            InvalidCardChannelException,
            CardTerminalException {
        // READ RECORD with the record number in P1, P2 04 (record addressed by P1 in the current
        // EF) and Le 00. The status is not checked, and the reply is returned as is.
        CommandAPDU cmdAPDU = new CommandAPDU(HexString.parseHexString("00b2" + HexString.hexify(recordNo) + "0400"));
        return this.sendCommandAPDU(_channel, cmdAPDU);
    }

    // -------------------------------------------------------------------------
    @Override
    public final TransmitResult transmit(TransmitParameter parameter) {
        // Runs a batch of commands on one channel and does not throw for a failing command. The
        // first exception, or an InternalError for a reply whose status is not accepted, is stored
        // in the TransmitResult with the responses gathered so far. Exceptions from beginning the
        // transaction or opening the channel are not caught and propagate after the finally block.
        List<ResponseAPDU> responseList = null;
        Throwable throwable = null;
        boolean transactionStarted = false;
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            // A transaction is started only when requested, and transactionStarted records whether
            // this call began it.
            transactionStarted = parameter.isBeginTransaction() ? CardTerminalManager.beginTransaction(ctReference) : false;
            CardChannel channel = cardChannelManager.init(this);
            resetChannelState(channel);
            responseList = new ArrayList<ResponseAPDU>();
            throwable = null;
            for( TransmitCommand c : parameter.getCommandList() ) {
                try {
                    ResponseAPDU response = this.sendCommandAPDU(channel, c.getCommand());
                    List<ResponseAPDU> acceptedResponseList = c.getAcceptedResponseList();
                    // A null or empty accepted list accepts any status. Otherwise the reply's
                    // status word must equal that of one listed response; only status words are
                    // compared. A rejected reply is still added to the list before the batch
                    // stops.
                    if( !CollectionUtil.isNullOrEmpty(acceptedResponseList) ) {
                        boolean accepted = false;
                        for( ResponseAPDU r : acceptedResponseList ) {
                            if( response.sw() == r.sw() ) {
                                accepted = true;
                                break;
                            }
                        }
                        if( !accepted ) {
                            LOG.debug("not accepted response: " + response);
                            responseList.add(response);
                            throwable = new InternalError("transmission aborted, not accepted response: " + HexUtil.hexify(response.sw()));
                            break;
                        }
                    }
                    responseList.add(response);
                } catch( Throwable t ) {
                    throwable = t;
                    break;
                }
            }
        } finally {
            cardChannelManager.destroy();
            // The transaction is ended if this call started it or one is already running, provided
            // the parameter asks for it. For example, a batch with begin=true and end=false leaves
            // it open, and a later batch with begin=false and end=true closes it.
            if( (transactionStarted || CardTerminalManager.isTransactionStarted(this.ctReference)) && parameter.isEndTransaction() ) {
                CardTerminalManager.endTransaction(this.ctReference, true);
            }
        }
        return new TransmitResult(responseList, throwable);
    }

    @Override
    public final byte[] getICCSN()
            throws CardTerminalException,
            ResponseCodeException {
        // Card.NO_ICCSN is returned when the reply fails the status or data test below.
        byte[] result = Card.NO_ICCSN;
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);

            channel.setState(null);
            selectMasterFile(channel);
            selectFile(channel, new FileReference(SELECT_P1_CHILD_FILE, "2f02"));
            CommandAPDU command = createReadBinaryCommand(0, 20);
            ResponseAPDU response = sendCommandAPDU(channel, command);
            // END_OF_FILE is accepted so that a file shorter than the 20 requested bytes still
            // yields its data.
            if( (response.sw() == NO_ERROR || response.sw() == END_OF_FILE) && response.data() != null && response.data().length > 0 ) {
                // skip the two leading tag and length bytes
                result = response.data();
                // For example, 12 returned bytes become a 10-byte serial number.
                byte[] tmp = new byte[result.length - 2];
                System.arraycopy(result, 2, tmp, 0, tmp.length);
                result = tmp;
            }
        } catch( InvalidCardChannelException e ) {
            throw e;
        } finally {
            cardChannelManager.destroy();
        }
        return result;
    }

    @Override
    public synchronized byte[] getRandom() {

        // Any failure is logged at debug level and leaves the result null. The status word is not
        // checked, so an error reply still yields whatever data it carries.
        byte[] random = null;
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {

            CardChannel cardChannel = cardChannelManager.init(this);

            CommandAPDU getRND = createGetRandomCommand();
            ResponseAPDU res = this.sendCommandAPDU(cardChannel, getRND);
            random = res.data();

        } catch( Throwable ex ) {
            LOG.debug("", ex);
        } finally {
            cardChannelManager.destroy();
        }
        return random;
    }

    /**
     * Every command goes through the channel-less sendCommandAPDU, so each select and read borrows
     * and releases its own channel, while the session in sm carries over between them. Status
     * words are not checked, and each reply's data is appended as returned. filenameText only
     * appears in log messages.
     */
    protected byte[] readFileRaw(String fid, String filenameText) throws IOException {

        int blockSize = 0xD0;
        LOG.debug("Read " + filenameText);

        // SELECT with P1 02 and P2 0C; the fid forms the command data.
        CommandAPDU selectEF = EPAUtil.commandFromString("00a4020c", fid, null);

        // The first 8 bytes of the file are read here and passed to ASN1Util.getEncodedLength,
        // whose result sets how far the block loop reads.
        CommandAPDU readCommand = EPAUtil.commandFromString("00b00000", null, "08");

        ResponseAPDU response = sendCommandAPDU(selectEF);
        EPAUtil.logCommand(LOG, "Select " + filenameText, selectEF, response);

        response = sendCommandAPDU(readCommand);
        EPAUtil.logCommand(LOG, "Read length of " + filenameText, readCommand, response);

        // A fileLength of 0 skips the loop and returns an empty array.
        long fileLength = ASN1Util.getEncodedLength(response.data()).longValue();
        LOG.info("Length determined as " + fileLength + " bytes.");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in blocks of 0xD0 = 208 bytes. The offset is split into P1 (high byte) and P2 (low
        // byte), with the block size as Le. For fileLength = 500, reads start at 0, 208 and 416
        // (P1 01, P2 A0), fetching 208, 208 and 84 bytes.
        for( int i = 0; i < fileLength; i += blockSize ) {
            int chunkSize = blockSize;
            if( fileLength - i < blockSize ) {
                chunkSize = (int) (fileLength - i);
            }

            readCommand = EPAUtil.commandFromString("00b0" + HexUtil.hexify((byte) (i / 256)) + HexUtil.hexify((byte) (i % 256)) + HexUtil.hexify((byte) chunkSize));
            response = sendCommandAPDU(readCommand);
            EPAUtil.logCommand(LOG, "Read " + filenameText, readCommand, response);

            baos.write(response.data());
        }

        baos.flush();
        baos.close();

        return baos.toByteArray();
    }

    /**
     * Returns the reader only when it is a PCSCCardTerminal whose features support
     * FEATURE_EXECUTE_PACE and whose PACE capability list contains the requested capability. Every
     * other case gives null, including missing capabilities or an empty list.
     */
    protected PCSCCardTerminal getReader(PaceConstants.PaceCapabilityEnum capability) {
        PCSCCardTerminal pcscCT = null;
        Pcsc20Features features = null;

        if (!PCSCCardTerminal.class.isInstance(ctReference))
            return null;

        pcscCT = (PCSCCardTerminal) ctReference;
        features = pcscCT.getPcsc20Features();

        if (!features.isFeatureSupported(FEATURE_EXECUTE_PACE)) {
            return null;
        }

        PaceCapabilities pc = features.getPaceCapabilities();
        if (pc == null) {
            return null;
        }

        List<PaceConstants.PaceCapabilityEnum> pcList = pc.getCapabilitiesList();
        if (pcList == null || pcList.size() == 0){
            return null;
        }

        if (pcList.contains(capability)) {
            return pcscCT;
        } else {
            return null;
        }
    }

}
