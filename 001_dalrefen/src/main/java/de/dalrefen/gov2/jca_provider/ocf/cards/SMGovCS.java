/*
 * Abstract card service that runs every card command through an optional secure messaging layer
 * and builds the government card operations on top of that single send path. The two-argument
 * sendCommandAPDU wraps each outgoing command with the secure messaging object held in the sm
 * field, and unwraps each response with it. PIN verify and change, signing, authentication,
 * decryption, file selection, file reading and raw transmission all build an APDU, send it that
 * way and turn the status word into a result object or an exception. Callers that hold no channel
 * go through CardChannelManager, which opens a channel for the call and destroys it in a finally
 * block. Subclasses install secure messaging with setSM and supply the command builders and
 * card-specific flags.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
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

import jakarta.xml.bind.annotation.adapters.HexBinaryAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SMGovCS extends GovCS implements SMCard {

    /**
     * Log prefixes shared by all three master file select attempts in selectMasterFile.
     */
    private static final String MSG_LOG_SELECT_MF_RES = "SELECT MF RES : ";
    private static final String MSG_LOG_SELECT_MF_CMD = "SELECT MF CMD : ";

    private static final Log LOG = LogFactory.getLog(SMGovCS.class);

    /**
     * Active secure messaging session, or null while commands go to the card unprotected. Set by
     * setSM and cleared in sendCommandAPDU when a protected exchange returns a response without
     * data.
     */
    private SecureMessaging<?, ?, ?> sm = null;

    protected SMGovCS() {
        super();
    }

    /**
     * Sends one command on the given channel, protected by secure messaging when a session is
     * active. The command is wrapped in a CardCommunicationImpl, sm.toCard rewrites it and the
     * first resulting command is sent. The response goes back through sm.fromCard, which returns
     * the unprotected response. Synchronized together with setSM, so sm cannot change between the
     * two null checks below; cc is therefore non-null whenever the second block runs.
     */
    @Override
    public final synchronized ResponseAPDU sendCommandAPDU(final CardChannel channel, final CommandAPDU command)
            throws CardTerminalException, IllegalArgumentException {
        AssertUtil.notNull(channel, "channel");
        AssertUtil.notNull(command, "command");

        CommandAPDU smCommand = command;
        CardCommunication cc = null;
        if (this.sm != null) {
            cc = new CardCommunicationImpl(command);
            this.sm.toCard(cc);
            smCommand = cc.getCommands()[0];
            SMGovCS.LOG.debug("CMD SM: " + new HexBinaryAdapter().marshal(smCommand.getBytes()));
        }
        ResponseAPDU response = channel.sendCommandAPDU(smCommand);
        // A response without data cannot carry secure messaging, so the session is dropped and the
        // raw response is returned as is. All later commands then go out unprotected until setSM
        // is called again.
        if (this.sm != null && response.data() == null) {
            this.sm = null;
        }
        if (this.sm != null) {
            SMGovCS.LOG.debug("RSP SM: " + new HexBinaryAdapter().marshal(response.getBytes()));
            cc.setResponse(response);
            // The communication object is marked unfinished before fromCard, so the unwrap step
            // treats the response it now holds as still to be processed.
            cc.setFinished(false);
            this.sm.fromCard(cc);
            return cc.getResponse();
        }
        return response;
    }

    /**
     * Convenience overload for callers without a channel: opens a channel for this card, sends the
     * single command through the secure messaging path above and destroys the channel in every
     * case, including failures.
     */
    @Override
    public final ResponseAPDU sendCommandAPDU(final CommandAPDU command)
            throws CardTerminalException, IllegalArgumentException {
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            return this.sendCommandAPDU(channel, command);
        } finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Installs or, with null, removes the secure messaging session used by every later
     * sendCommandAPDU call.
     */
    protected synchronized void setSM(final SecureMessaging<?, ?, ?> sm) {
        this.sm = sm;
    }

    protected final boolean isSMEstablished() {
        return this.sm != null;
    }

    /**
     * Returns the card to its master file, sends a fixed command and sets the sign counter of the
     * channel state back to zero. Any failure, including a failed master file select, is logged at
     * debug level and swallowed, so callers cannot tell whether the reset happened.
     */
    @Override
    protected void resetCard(final CardChannel channel) {
        try {
            SMGovCS.LOG.debug("reset of card");
            this.selectMasterFile(channel);
            CommandAPDU c = new CommandAPDU(HexUtil.parse("0022f301"));
            SMGovCS.LOG.debug("RESET CMD: " + HexUtil.hexify(c.getBytes()));
            ResponseAPDU r = this.sendCommandAPDU(channel, c);
            SMGovCS.LOG.debug("RESET RSP: " + HexUtil.hexify(r.getBytes()));
            SMGovCS.LOG.debug("reset of card finished");
            // reset the sign counter of the channel state
            ChannelState channelState = this.getChannelState(channel);
            // The channel may carry no state yet; in that case there is no sign counter to reset.
            if (channelState != null) {
                channelState.resetCurrentSignCount();
            }
        } catch (Throwable t) {
            SMGovCS.LOG.debug("reset of card failed: " + t.getMessage(), t);
        }
    }

    /**
     * Sends the hash to the card for an authentication operation and returns its status word and
     * data. Any status other than NO_ERROR becomes a ResponseCodeException. Subclasses adjust the
     * returned fields in authentifyAdjust, which receives the same algorithm parameters as the
     * command builder.
     */
    @Override
    protected GovCS.ResultObject authentify(opencard.core.service.CardChannel channel, OCFCertificateInfo info,
            byte[] hashValue, String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException,
            OperationCancelledException {
        byte[] tmpHashValue = hashValue;
        // When the card expects a DigestInfo, the raw hash is wrapped with the ASN.1 algorithm
        // header for hashAlgorithm. If the algorithm name is unknown or encoding fails, the error
        // is logged and the unwrapped hash is sent instead.
        if (tmpHashValue != null && this.usesASN1HeaderWithAuthentify()) {
            LOG.debug("usesASN1HeaderWithAuthentify=" + this.usesASN1HeaderWithAuthentify());
            try {
                tmpHashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm), tmpHashValue)
                        .getEncoded();
                LOG.debug("pkcs#1=" + HexString.hexify(tmpHashValue));
            } catch (Exception ex) {
                LOG.error("", ex);
            }
        }

        CommandAPDU cmd = this.createAuthentifyCommand(tmpHashValue, algorithmParameters);

        SMGovCS.LOG.debug("AUTH COMMAND : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }
        SMGovCS.LOG.debug(
                "AUTH RESULT  : " + (res.getBuffer().length - 2) + " bytes, "
                + HexString.hexify(res.getBuffer(), false));
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }

        ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());

        // adjustment of result fields
        this.authentifyAdjust(ro, algorithmParameters);

        return ro;
    }

    /**
     * Changes or, for a card whose PIN is not yet set, initialises the PIN described by info. The
     * PIN pad of the reader is tried first when it can handle the PIN format; otherwise, or when
     * the reader reports CANT_DISPLAY or UNSUPPORTED_CLA, both PINs come from the caller or from
     * the dialog and a change command is sent on the channel. The status word is turned into a
     * result code or an exception by evaluateChangePasswordResultCode.
     */
    @Override
    protected int changePassword(CardChannel channel, OCFCertificateInfo info, char[] pin, char[] newPin)
            throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, CardTerminalException,
            WrongConfirmedNewPinException, NotYetInitializedException, OperationCancelledException,
            PinDeactivatedException {
        String pinName = this.getPinNameForInfo(info);
        // retryCount stays -1 when the card reports the PIN as not yet initialised; that case is
        // flagged by initCard instead of a count.
        int retryCount = -1;
        boolean initCard = false;

        try {
            retryCount = this.getRetryCount(channel, info);
        } catch (NotYetInitializedException e) {
            initCard = true;
        }

        ResponseAPDU res = null;

        GovCHVDialog chvDialog = null;
        try {
            // The dialog class is instantiated reflectively; an instantiation or access failure is
            // reported as a cancelled operation carrying the error code that matches the current
            // retry count.
            chvDialog = (GovCHVDialog) this.chvDialogClass.newInstance();
            chvDialog.setParentWindow(this.parentWindow);
        } catch (InstantiationException ex) {
            OperationCancelledException oce = new OperationCancelledException("",
                    CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
            throw oce;
        } catch (IllegalAccessException ex) {
            OperationCancelledException oce = new OperationCancelledException("",
                    CardErrorUtil.getErrorCodeForRetries(retryCount), ex.getMessage(), ex);
            throw oce;
        }

        // The dialog is configured only when the caller supplied no PIN. The mode is CARD_INIT_2
        // when an uninitialised card has an init PIN or uses a null PIN, CARD_INIT_3 for any other
        // uninitialised card, and CARD_CHANGE otherwise. With a null PIN the dialog receives six
        // zero chars as the init PIN.
        if (pin == null) {
            GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
                    initCard && (this.getInitPIN() != null || this.usesNullPIN()) ? BDialogMode.CARD_INIT_2
                            : initCard ? BDialogMode.CARD_INIT_3 : BDialogMode.CARD_CHANGE,
                    this.getMinPINLength(info), this.getMaxPINLength(info), info,
                    this.createTerminalString(channel), !this.usesNullPIN() ? this.getInitPIN() : new char[6],
                    this.getMinPINLengthInit(info), this.getMaxPINLengthInit(info), this.getClass());

            // The pseudo display is shown when the reader announces a modify-PIN start feature,
            // unless direct PC/SC verify and modify is used for this terminal, in which case the
            // reader shows its own prompt.
            config.setShowPseudoDisplay(this.pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0);
            if (this.pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0) {
                // give config a chance to override, depending on reader support
                config.setShowPseudoDisplay(
                        !TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
            }
            chvDialog.setConfiguration(config);
        }

        // The PIN pad can build the command itself when the PIN has a fixed length, T50 encoding
        // and no password block. For example min = max = 6 with ENCODER_T50 and block length 0
        // qualifies; other formats ask the subclass hooks for the init or change case.
        boolean pinpadUsable = this.getMaxPINLength(info) == this.getMinPINLength(info)
                && this.getPinEncoder(info) == PinEncoder.ENCODER_T50
                && this.getPasswordBlockLength(info) <= 0;

        if (!pinpadUsable) {
            pinpadUsable = initCard ? this.isPinpadUsableInitCaseForT50PinOfVariableLength()
                    : this.isPinpadUsableChangeCaseForT50PinOfVariableLength();
        }

        // The PIN pad path is skipped when the keyboard is forced or the caller already supplied
        // the new PIN, because the pad would ask for it again.
        if (!this.useKeyboard() && newPin == null && pinpadUsable) {
            byte[] firstPin = null;
            firstPin = pin != null ? ByteUtil.convert(pin) : null;
            // On an uninitialised card the current PIN is the init PIN or, for null PIN cards, six
            // zero bytes, whatever the caller passed.
            if (initCard && !this.usesNullPIN()) {
                firstPin = ByteUtil.convert(this.getInitPIN());
            }
            if (initCard && this.usesNullPIN()) {
                firstPin = new byte[6];
                Arrays.fill(firstPin, (byte) 0);
            }
            res = this.terminalHandler.modifyPassword(info, chvDialog, this, firstPin, initCard);
            if (res != null) {

                SMGovCS.LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
                SMGovCS.LOG.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));

                // These two status words mean the reader could not perform the modify itself;
                // every other status word is final and is evaluated right away.
                if (res.sw() == CANT_DISPLAY || res.sw() == UNSUPPORTED_CLA) {
                    // for 0x6410 and 0x6e00 fall back to the usual way below
                } else {
                    int result = this.evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
                    return result;
                }
                // try the "usual" way for this status word
                res = null;
            }
        }

        char[] oldPIN = null;
        char[] newPIN = null;

        // When both PINs are given no dialog is shown; the PINs are copied into new arrays before
        // the command is built from them.
        if (pin != null && newPin != null) {
            oldPIN = new char[pin.length];
            System.arraycopy(pin, 0, oldPIN, 0, pin.length);
            newPIN = new char[newPin.length];
            System.arraycopy(newPin, 0, newPIN, 0, newPin.length);
        } else {
            chvDialog.show();
            int result = chvDialog.getResult();
            // A dialog result of 2 means the user cancelled; this aborts with the error code for
            // the known retry count.
            if (result == 2) {
                throw new PinInputCancelledException(pinName, CardErrorUtil.getErrorCodeForRetries(retryCount),
                        APDUCommands.getVerifyErrorMsg(0));
            } else if (initCard && !ArrayUtil.isNullOrEmpty(this.getInitPIN())) {
                oldPIN = this.getInitPIN();
            } else if (initCard && this.usesNullPIN()) {
                oldPIN = new char[6];
            } else {
                oldPIN = chvDialog.getPIN();
            }
            newPIN = chvDialog.getNewPIN();
        }

        CommandAPDU cmd = this.createChangePasswordCommand(info, oldPIN, newPIN);
        // Only the first five bytes of the command, at most, are logged, so the PIN data in the
        // body never reaches the log.
        SMGovCS.LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 CMD : "
                + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));

        res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }
        SMGovCS.LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 RES : " + HexString.hexify(res.getBuffer(), false));

        // The retry count read before the attempt is passed along, so the evaluation can report
        // remaining tries alongside the status word.
        int resultCode = this.evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
        return resultCode;
    }

    /*
     * Change the password/PIN, using the PIN metadata of the card PIN to
     * determine the PIN details.
     */

    @Override
    protected int changePassword(CardChannel channel, de.dalrefen.gov2.jca_provider.ocf.model.CardPin cardPin,
            char[] pin, char[] newPin) throws WrongPinException, RetryCounterExpiredException, ResponseCodeException,
            CardTerminalException, WrongConfirmedNewPinException, NotYetInitializedException,
            OperationCancelledException, PinDeactivatedException {
        // Same flow as the info-based variant, except that the retry count is read from the card
        // PIN object and a cancelled dialog or failed dialog instantiation reports the error code
        // -1.
        String pinName = this.getPinName(cardPin);
        int retryCount = -1;
        boolean initCard = false;

        try {
            retryCount = cardPin.getRetries(channel);
        } catch (NotYetInitializedException e) {
            initCard = true;
        }

        ResponseAPDU res = null;

        GovCHVDialog chvDialog = null;
        try {
            // Instantiated through the no-argument constructor; any reflective failure, including
            // a missing constructor or one that throws, becomes an OperationCancelledException
            // with code -1.
            chvDialog = (GovCHVDialog) this.chvDialogClass.getDeclaredConstructor().newInstance();
            chvDialog.setParentWindow(this.parentWindow);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException ex) {
            OperationCancelledException oce = new OperationCancelledException("", -1, ex.getMessage(), ex);
            throw oce;
        }

        // wrap the card PIN, so that the calls below can take an info
        GovCS.CardPinOCFCertificateInfo cpInfo = new GovCS.CardPinOCFCertificateInfo(cardPin);

        if (pin == null) {
            GovCHVConfiguration config = new GovCHVConfiguration(retryCount,
                    initCard && (this.getInitPIN() != null || this.usesNullPIN()) ? BDialogMode.CARD_INIT_2
                            : initCard ? BDialogMode.CARD_INIT_3 : BDialogMode.CARD_CHANGE,
                    this.getMinPINLength(cpInfo), this.getMaxPINLength(cpInfo), cpInfo,
                    this.createTerminalString(channel), !this.usesNullPIN() ? this.getInitPIN() : new char[6],
                    this.getMinPINLengthInit(cpInfo), this.getMaxPINLengthInit(cpInfo), this.getClass());
            config.setShowPseudoDisplay(this.pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0);
            if (this.pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0) {
                // give config a chance to override, depending on reader support
                config.setShowPseudoDisplay(
                        !TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
            }
            chvDialog.setConfiguration(config);
        }

        boolean pinpadUsable = this.getMaxPINLength(cpInfo) == this.getMinPINLength(cpInfo)
                && this.getPinEncoder(cpInfo) == PinEncoder.ENCODER_T50
                && this.getPasswordBlockLength(cpInfo) <= 0;

        if (!pinpadUsable) {
            pinpadUsable = initCard ? this.isPinpadUsableInitCaseForT50PinOfVariableLength()
                    : this.isPinpadUsableChangeCaseForT50PinOfVariableLength();
        }

        if (!this.useKeyboard() && newPin == null && pinpadUsable) {
            byte[] firstPin = null;
            firstPin = pin != null ? ByteUtil.convert(pin) : null;
            if (initCard && !this.usesNullPIN()) {
                firstPin = ByteUtil.convert(this.getInitPIN());
            }
            if (initCard && this.usesNullPIN()) {
                firstPin = new byte[6];
                Arrays.fill(firstPin, (byte) 0);
            }
            res = this.terminalHandler.modifyPassword(cpInfo, chvDialog, this, firstPin, initCard);
            if (res != null) {

                SMGovCS.LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
                SMGovCS.LOG.debug("VP RES : " + APDUCommands.getChangePasswordErrorMsg(res.sw()));

                // CANT_DISPLAY and UNSUPPORTED_CLA fall through to the keyboard path below; any
                // other status word from the reader is evaluated as the final result.
                if (res.sw() == CANT_DISPLAY || res.sw() == UNSUPPORTED_CLA) {
                    // for 0x6410 and 0x6e00 fall back to the usual way below
                } else {
                    return this.evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
                }
            }
        }

        char[] oldPIN = null;
        char[] newPIN = null;

        if (pin != null && newPin != null) {
            oldPIN = new char[pin.length];
            System.arraycopy(pin, 0, oldPIN, 0, pin.length);
            newPIN = new char[newPin.length];
            System.arraycopy(newPin, 0, newPIN, 0, newPin.length);
        } else {
            chvDialog.show();
            int result = chvDialog.getResult();
            if (result == 2) {
                throw new PinInputCancelledException(this.getPinName(cardPin), -1, APDUCommands.getVerifyErrorMsg(0));
            } else if (initCard && !ArrayUtil.isNullOrEmpty(this.getInitPIN())) {
                oldPIN = this.getInitPIN();
            } else if (initCard && this.usesNullPIN()) {
                oldPIN = new char[6];
            } else {
                oldPIN = chvDialog.getPIN();
            }
            newPIN = chvDialog.getNewPIN();
        }

        // The wrapper cpInfo is passed instead of an OCFCertificateInfo, so the command builder
        // sees the PIN id and format of the card PIN.
        CommandAPDU cmd = this.createChangePasswordCommand(cpInfo, oldPIN, newPIN);
        SMGovCS.LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 CMD : "
                + HexString.hexify(cmd.getBuffer(), 0, Math.min(5, cmd.getBuffer().length), false));

        res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }
        SMGovCS.LOG.debug((!initCard ? "CHANGE" : "INIT") + " 1 RES : " + HexString.hexify(res.getBuffer(), false));

        return this.evaluateChangePasswordResultCode(pinName, retryCount, res.sw());
    }

    /**
     * Sends the encrypted bytes with the card's padding indicator for decryption and returns the
     * status word and plaintext data. A missing response or a status other than NO_ERROR becomes a
     * ResponseCodeException.
     */
    @Override
    protected GovCS.ResultObject decrypt(CardChannel channel, OCFCertificateInfo info, byte[] encryptedBytes,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException,
            OperationCancelledException {
        CommandAPDU cmd = this.createDecryptCommand(encryptedBytes, this.getPaddingIndicator(), algorithmParameters);

        SMGovCS.LOG.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        SMGovCS.LOG.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }

        ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());

        return ro;
    }

    /**
     * Asks the card for the retry counter of the given PIN to learn whether it has been set. An
     * expired counter throws RetryCounterExpiredException. The status 0x6985 is the only one that
     * yields false; every other status word, including other errors, counts as initialised.
     */
    @Override
    protected synchronized boolean isInitialized(final CardChannel channel, final CardPin pin)
            throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException,
            InvalidCardChannelException {
        String pinName = this.getPinName(pin);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pin.getPinID());
        SMGovCS.LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        SMGovCS.LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if (err == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
        }

        return err != 0x6985;
    }

    /**
     * Same check as isInitialized, taking the PIN id and name from the certificate info: 0x6985
     * means not initialised, an expired counter throws, anything else returns true.
     */
    @Override
    protected synchronized boolean isKeyInitialized(final CardChannel channel, final OCFCertificateInfo info)
            throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException,
            InvalidCardChannelException {
        String pinName = this.getPinNameForInfo(info);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
        SMGovCS.LOG.debug("INIT CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        SMGovCS.LOG.debug("INIT RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if (err == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, err, APDUCommands.getVerifyErrorMsg(err));
        }

        return err != 0x6985;
    }

    /**
     * Reads the issuer data from file 0x2f02, or via GET DATA if that file
     * cannot be selected, and returns it as HEX string.
     *
     * @param channel The <code>CardChannel</code> to the card.
     * @param bytes   The number of bytes to read.
     * @return The hex encoded data, or <code>null</code> on error.
     */

    @Override
    protected String readIssuerFromATR(final CardChannel channel, final int bytes) {
        // The issuer data is read from the file when both selects succeed, otherwise through GET
        // DATA. Any exception, including the ResponseCodeExceptions thrown inside, is logged and
        // turned into a null return.
        try {
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
            int err;
            boolean tryGetData = false;

            // master file
            cmd = this.createSelectMasterFile();
            // A subclass may return no master file command; then this step is skipped and only the
            // file select decides the path.
            if (cmd != null) {
                res = this.sendCommandAPDU(channel, cmd);
                if (res == null) {
                    // A missing response counts the same as an error status: err is set to
                    // NO_ERROR only to satisfy the check below, while tryGetData is already set.
                    tryGetData = true;
                    err = NO_ERROR;
                } else {
                    err = res.sw();
                }
                if (err != NO_ERROR) {
                    tryGetData = true;
                }
            }

            // file 0x2f02
            res = this.sendCommandAPDU(channel,
                    new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 2f 02")));
            // tryGetData is only ever set to true, so a failed master file select forces GET DATA
            // even when this file select succeeds.
            if (res == null) {
                tryGetData = true;
                err = NO_ERROR;
            } else {
                err = res.sw();
            }
            if (err != NO_ERROR) {
                tryGetData = true;
            }

            if (tryGetData) {

                cmd = new CommandAPDU(HexString.parseHexString("00 ca 01 80 00"));

                res = this.sendCommandAPDU(channel, cmd);
                if (res == null) {
                    throw new ResponseCodeException(RESOURCES.getString("no_response"));
                }

                err = res.sw();
                if (err != NO_ERROR) {
                    throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
                }

                // The GET DATA path hexifies with the default format of HexString.hexify, while
                // the file path below passes false, so the two paths may format their strings
                // differently.
                return HexString.hexify(res.data());
            } else {
                cmd = this.createReadBinaryCommand(0, bytes);

                res = this.sendCommandAPDU(channel, cmd);
                if (res == null) {
                    throw new ResponseCodeException(RESOURCES.getString("no_response"));
                }

                err = res.sw();
                if (err != NO_ERROR) {
                    throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
                }

                // Reads the requested number of bytes from offset 0 of the selected file; a
                // response without data gives null rather than an empty string.
                return res.data() == null ? null : HexString.hexify(res.data(), false);
            }
        } catch (Throwable ex) {
            SMGovCS.LOG.error("", ex);
            return null;
        }
    }

    /**
     * Reads the file with the given file ID below DF PKCS15. The access is done
     * via file id, not AID.
     */

    protected String readPKCS15FileFromCard(final CardChannel _channel, final String fid) {
        // Selects the master file, the PKCS15 directory by AID and then the file fid, and reads up
        // to 240 bytes from its start. A failed or unanswered select returns an empty string,
        // while a failed read or any exception returns null. The data is turned into a string with
        // the platform default charset.
        try {
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
            int err;

            cmd = this.createSelectMasterFile();
            if (cmd != null) {
                res = this.sendCommandAPDU(_channel, cmd);
                if (res == null) {
                    return "";
                }
                err = res.sw();
                if (err != NO_ERROR) {
                    return "";
                }
            }

            // The directory is selected by its application identifier, so this works regardless of
            // the file id the directory has on a given card.
            res = this.sendCommandAPDU(_channel,
                    new CommandAPDU(HexString.parseHexString("00 a4 04 0c 0c a0 00 00 00 63 50 4b 43 53 2d 31 35")));
            if (res == null) {
                return "";
            }
            err = res.sw();
            if (err != NO_ERROR) {
                return "";
            }

            // fid is pasted into the APDU hex text, so it must be exactly two bytes of hex, for
            // example "5032"; anything else yields a malformed command or a parse exception, which
            // ends in null.
            res = this.sendCommandAPDU(_channel, new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 " + fid)));
            if (res == null) {
                return "";
            }

            err = res.sw();
            if (err != NO_ERROR) {
                return "";
            }

            cmd = this.createReadBinaryCommand(0, 240);

            res = this.sendCommandAPDU(_channel, cmd);
            if (res == null) {
                throw new ResponseCodeException(RESOURCES.getString("no_response"));
            }

            err = res.sw();
            // A status word passes when all bits of 0x6200 are set in it. For example 0x6282 &
            // 0x6200 = 0x6200, so the data read up to that point is still returned.
            if (err != NO_ERROR && ((err & 0x6200) != 0x6200)) {
                throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
            }

            return res.data() == null ? null : new String(res.data());
        } catch (Throwable ex) {
            SMGovCS.LOG.error("", ex);
            return null;
        }
    }

    /**
     * Reads the certificate stored in the selected file. The first ten bytes give the ASN.1 length
     * of the certificate, then the content is read in chunks no larger than getMaximumChunkSize.
     * When length is 2048 the buffer is sized to the whole certificate; otherwise it holds exactly
     * length bytes. Returns null when no long-form length can be found.
     */
    @Override
    protected ResultObject readSelectedFile(final CardChannel channel, final int offset, final int length)
            throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        CommandAPDU cmd = this.createReadBinaryCommand(0, 10);

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        int err = res.sw();
        if (err != NO_ERROR) {
            throw new ResponseCodeException(err, APDUCommands.getReadBinaryErrorMsg(err));
        }

        byte[] responseData = res.data();
        // Fewer than five header bytes cannot hold a tag and a multi-byte length, so the file is
        // rejected.
        if (responseData == null || responseData.length < 5) {
            throw new IllegalArgumentException(
                    RESOURCES.getString("insufficient_data") + HexString.hexify(responseData, false));
        }
        // determine actual size of x509 certificate in file
        int fileSize = 0;
        // A first byte of 0xff marks unused content, so fileSize stays 0 and null is returned.
        if (responseData[0] != (byte) 0xff) {
            // The byte is sign-extended to int, so the mask test is true exactly when its top bit
            // is set, which is the long length form. Short-form lengths leave fileSize at 0 and
            // the method returns null.
            if ((responseData[1] & 0xffffff80) == 0xffffff80) {
                int tmpLength = responseData[1] & 0x7f;
                // At most two length bytes are read, which caps the size at 0xffff plus the
                // header.
                tmpLength = Math.min(tmpLength, 2);
                LOG.debug("fst 10 bytes: " + HexString.hexify(responseData));
                for (int j = 0; j < tmpLength; j++) {
                    fileSize <<= 8;
                    fileSize += responseData[2 + j] & 0xff;
                }
                // The tag byte, the length byte and the length bytes themselves are added. For
                // example 30 82 05 1a gives tmpLength 2 and 0x051a = 1306, so fileSize = 1306 + 2
                // + 2 = 1310.
                fileSize += 2 + tmpLength;
            }
        }
        if (fileSize == 0) {
            return null;
        }
        LOG.debug("cert size: " + fileSize);

        boolean readFully = length == 2048;
        byte readBytes[] = new byte[readFully ? fileSize : length];

        // For fileSize 1310 and a maximum chunk size of 255, the loop reads five chunks of 255
        // bytes and then one of 35.
        int chunkSize = Math.min(readBytes.length, this.getMaximumChunkSize());
        int tmpOffset = offset;
        boolean ignoreErrorCode = false;
        while (true) {
            cmd = this.createReadBinaryCommand(tmpOffset, chunkSize);
            res = this.sendCommandAPDU(channel, cmd);
            if (res == null) {
                throw new ResponseCodeException(RESOURCES.getString("no_response"));
            }
            err = res.sw();
            if (err != NO_ERROR) {
                // INVALID_PARAMETER ends the read without copying anything more, and the result is
                // still reported as NO_ERROR with the bytes gathered so far.
                if (err == INVALID_PARAMETER) {
                    ignoreErrorCode = true;
                    break;
                }
                if (err == ILLEGAL_OFFSET || err == END_OF_FILE) {
                    // keep the data returned with 0x6b00 and 0x6282
                } else {
                    // Any other error status stops the loop; its status word becomes the result
                    // code and the buffer keeps whatever was copied before.
                    break;
                }
            }

            byte[] buffer = res.data();
            if (buffer == null) {
                break;
            }
            // The data is copied at tmpOffset, which starts at the offset argument, so offset is
            // both the position in the file and the position in readBytes.
            System.arraycopy(buffer, 0, readBytes, tmpOffset, buffer.length);
            tmpOffset += buffer.length;
            if (tmpOffset == readBytes.length) {
                break;
            }
            chunkSize = Math.min(readBytes.length - tmpOffset, this.getMaximumChunkSize());

            // stop reading after 0x6282 or 0x6b00
            if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
                LOG.debug("pricicely when it means to ...");
                ignoreErrorCode = true;
                break;
            }
        }

        ResultObject ro = new ResultObject();
        ro.setResultCode(ignoreErrorCode ? NO_ERROR : res.sw());
        ro.setResultData(readBytes);

        String hashString = "- no hash generated -";
        try {
            // SHA-1 from the provider named BC fingerprints the read bytes for the debug log; if
            // that provider is not registered the placeholder text is logged instead.
            MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
            hashString = HexUtil.hexify(md.digest(readBytes));
        } catch (Throwable t) {
            // the hash is only used for logging
        }

        LOG.debug("cert size: " + fileSize);
        LOG.debug("read bytes length: " + readBytes.length);
        LOG.debug("sha1 of read bytes: " + hashString);

        return ro;
    }

    /**
     * Selects the given directory by its reference type and reference, asking the card for no
     * reply data. A null reference does nothing; an error status throws with the select error
     * message.
     */
    @Override
    protected void selectSubDirectory(final CardChannel channel, final FileReference directory)
            throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        if (directory == null) {
            return;
        }

        CommandAPDU cmd = APDUCommands.createSelectCommand(directory.referenceType, SELECT_P2_NONE_REPLY,
                directory.reference, GENERAL_LC_UNUSED);
        SMGovCS.LOG.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }
        SMGovCS.LOG.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if (err != NO_ERROR) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    @Override
    protected GovCS.ResultObject signHash(CardChannel channel, OCFCertificateInfo info, byte[] hashValue,
            String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException,
            OperationCancelledException {
        byte[] tmpHashValue = hashValue;

        // The DigestInfo header is added when either the algorithm parameters ask for it or the
        // card class demands it for a non-null hash.
        boolean usesASN1HeaderWithSignHash = evaluateUseDigestInfo(tmpHashValue, algorithmParameters);

        LOG.debug("usesASN1HeaderWithSignHash=" + usesASN1HeaderWithSignHash);
        if (usesASN1HeaderWithSignHash) {
            try {
                tmpHashValue = new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm), tmpHashValue)
                        .getEncoded();
                LOG.debug("pkcs#1=" + HexString.hexify(tmpHashValue));
            } catch (Exception ex) {
                LOG.error("", ex);
            }
        }

        // Unlike authentify and decrypt, no status check happens here; the status word is returned
        // in the result object for the caller to evaluate.
        CommandAPDU cmd = this.createSignHashCommand(tmpHashValue, algorithmParameters);

        SMGovCS.LOG.debug("SIGN CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        SMGovCS.LOG.debug("SIGN RES  : " + HexString.hexify(res.getBuffer(), false));

        ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());

        return ro;
    }

    /**
     * Returns true when the algorithm parameters carry a
     * CardExecutionSignAuthenticateParameterSpec whose isDigestInfoUsed is true, or when hashValue
     * is non-null and usesASN1HeaderWithSignHash returns true. Null parameters or parameters
     * without that spec raise an exception that is caught, so only the second test can decide in
     * that case.
     */
    private boolean evaluateUseDigestInfo(byte[] hashValue, AlgorithmParameters algorithmParameters) {
        boolean usesASN1HeaderWithSignHash = false;
        try {
            CardExecutionSignAuthenticateParameterSpec sps = algorithmParameters
                    .getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);
            if (Objects.nonNull(sps) && Objects.nonNull(sps.isDigestInfoUsed()) && sps.isDigestInfoUsed()) {
                usesASN1HeaderWithSignHash = true;
            }
        } catch (Exception e) {
            // nothing to handle
        }
        if (hashValue != null && this.usesASN1HeaderWithSignHash()) {
            usesASN1HeaderWithSignHash = true;
        }
        return usesASN1HeaderWithSignHash;
    }

    /**
     * Selects the file by its reference with no reply data requested; null does nothing and any
     * status other than NO_ERROR throws with the select error message.
     */
    @Override
    protected void selectFile(final CardChannel channel, final FileReference file)
            throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        if (file == null) {
            return;
        }

        CommandAPDU cmd = APDUCommands.createSelectCommand(file.referenceType, SELECT_P2_NONE_REPLY,
                file.reference, GENERAL_LC_UNUSED);
        SMGovCS.LOG.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }
        SMGovCS.LOG.debug("SELECT FILE RES : " + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();
        if (err != NO_ERROR) {
            throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
        }
    }

    /**
     * Selects the master file with up to three alternative commands, each tried only when the
     * previous one failed. NO_ERROR and FCI_NO_ISO7816_4 both count as success. The method returns
     * quietly when the card is absent or when a builder returns null, and throws after the third
     * command fails or when a response is missing.
     */
    @Override
    protected void selectMasterFile(final CardChannel channel)
            throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        // Without a card in the slot there is nothing to select; with no terminal reference the
        // select is attempted anyway.
        if (this.ctReference != null && !this.ctReference.isCardPresent(this.slotID)) {
            return;
        }

        CommandAPDU cmd = this.createSelectMasterFile();
        if (cmd == null) {
            return;
        }
        SMGovCS.LOG.debug(SMGovCS.MSG_LOG_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));

        ResponseAPDU res = this.sendCommandAPDU(channel, cmd);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        SMGovCS.LOG.debug(SMGovCS.MSG_LOG_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
        int err = res.sw();

        if (err != NO_ERROR && (err != FCI_NO_ISO7816_4)) {

            cmd = this.createSelectMasterFile1();
            if (cmd == null) {
                return;
            }
            SMGovCS.LOG.debug(SMGovCS.MSG_LOG_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));

            res = this.sendCommandAPDU(channel, cmd);
            if (res == null) {
                throw new ResponseCodeException(RESOURCES.getString("no_response"));
            }

            SMGovCS.LOG.debug(SMGovCS.MSG_LOG_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
            err = res.sw();

            if (err != NO_ERROR && (err != FCI_NO_ISO7816_4)) {

                cmd = this.createSelectMasterFile2();
                if (cmd == null) {
                    return;
                }
                SMGovCS.LOG.debug(SMGovCS.MSG_LOG_SELECT_MF_CMD + HexString.hexify(cmd.getBuffer(), false));

                res = this.sendCommandAPDU(channel, cmd);
                if (res == null) {
                    throw new ResponseCodeException(RESOURCES.getString("no_response"));
                }

                SMGovCS.LOG.debug(SMGovCS.MSG_LOG_SELECT_MF_RES + HexString.hexify(res.getBuffer(), false));
                err = res.sw();

                if (err != NO_ERROR && (err != FCI_NO_ISO7816_4)) {
                    throw new ResponseCodeException(err, APDUCommands.getSelectErrorMsg(err));
                }
            }
        }
    }

    /**
     * Sends the manage security environment command built for the key, the operation type and the
     * hash algorithm. A null command means the card needs none, and NO_ERROR is returned at once.
     * An error status throws with the MSE error message.
     */
    @Override
    protected final GovCS.ResultObject setSecurityEnvironment(final opencard.core.service.CardChannel channel,
            final OCFCertificateInfo info, final int type, final String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {

        SMGovCS.LOG.debug("entered");
        ResultObject ro = new ResultObject();

        // erzeuge das MSE (manage security environment) Kommando
        CommandAPDU cmdMSO = this.createMSECommand(channel, info, type, _hashAlgorithm, algorithmParameters);
        if (cmdMSO == null) {
            // no mse command needed
            ro.setResultCode(NO_ERROR);
            return ro;
        }

        SMGovCS.LOG.debug("MSE " + type + " CMD : " + HexString.hexify(cmdMSO.getBuffer(), false));
        ResponseAPDU res = this.sendCommandAPDU(channel, cmdMSO);
        if (res == null) {
            throw new ResponseCodeException(RESOURCES.getString("no_response"));
        }

        SMGovCS.LOG.debug("MSE " + type + " RES : " + HexString.hexify(res.getBuffer(), false));
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(), APDUCommands.getManageSecurityEnvironmentErrorMsg(res.sw()));
        }

        return ro;
    }

    @Override
    protected int verifyPassword(CardChannel channel, OCFCertificateInfo info, char[] pin, Integer retryCount)
            throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
            CardTerminalException, OperationCancelledException, PinDeactivatedException {
        String pinName = this.getPinNameForInfo(info);
        // Without a known retry count the card is asked first, so an uninitialised PIN (0x6985) or
        // a counter of zero (0x6983) fails before any dialog is shown.
        if (retryCount == null) {
            if (!this.isKeyInitialized(channel, info)) {
                throw new NotYetInitializedException(pinName, 0x6985,
                        APDUCommands.getVerifyErrorMsg(0x6985));
            }
            // we throw the RetryCounterExpiredException as early as possible
            retryCount = this.getRetryCount(channel, info);
            if (retryCount.intValue() == 0) {
                throw new RetryCounterExpiredException(pinName, 0x6983,
                        APDUCommands.getVerifyErrorMsg(0x6983));
            }
        }

        GovCHVDialog chvDialog = null;
        try {
            chvDialog = (GovCHVDialog) this.chvDialogClass.getDeclaredConstructor().newInstance();
            chvDialog.setParentWindow(this.parentWindow);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException ex) {
            OperationCancelledException oce = new OperationCancelledException("",
                    CardErrorUtil.getErrorCodeForRetries(retryCount.intValue()), ex.getMessage(), ex);
            throw oce;
        }

        // The dialog is configured for verification only when the caller gave no PIN; the init
        // length limits are left null because they do not apply to a verify.
        if (pin == null) {
            GovCHVConfiguration config = new GovCHVConfiguration(retryCount, BDialogMode.CARD_VERIFY,
                    this.getMinPINLength(info), this.getMaxPINLength(info), info, this.createTerminalString(channel),
                    this.getInitPIN(), null, null, this.getClass());
            config.setShowPseudoDisplay(this.pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0);
            if (this.pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0) {
                // give config a chance to override, depending on reader support
                config.setShowPseudoDisplay(
                        !TerminalOperationHandler.Util.usePCSCVerifyModifyDirect(this.ctReference, false));
            }
            chvDialog.setConfiguration(config);
        }

        ResponseAPDU res = null;
        // The reader's PIN pad is tried first when no PIN was given and the keyboard is not
        // forced. Any status except CANT_DISPLAY and UNSUPPORTED_CLA is final; otherwise, or
        // without a reader response, verification continues in verifyPasswordReaderClass1 with the
        // same dialog.
        if (pin == null && !this.useKeyboard()) {
            res = this.terminalHandler.verifyPassword(info, chvDialog, this);
            if (res != null) {
                // for 0x6410 and 0x6e00 fall back to the verification below
                SMGovCS.LOG.debug("VP RES : " + HexString.hexify(res.getBuffer(), false));
                SMGovCS.LOG.debug("VP RES : " + APDUCommands.getVerifyErrorMsg(res.sw()));
                if (res.sw() != CANT_DISPLAY
                        && res.sw() != UNSUPPORTED_CLA) {
                    int resultCode = this.evaluateVerifyPasswordResultCode(pinName, retryCount, res.sw());
                    return resultCode;
                }
            }
        }
        return this.verifyPasswordReaderClass1(channel, info, pin, retryCount, pinName, chvDialog);
    }

    /**
     * Reads the record with the given number by inserting it between fixed leading and trailing
     * bytes of the command. The response is returned unchecked, so the caller must test its status
     * word.
     */
    @Override
    public ResponseAPDU readRecord(final CardChannel channel, final int recordNo)
            throws InvalidCardChannelException, CardTerminalException {
        CommandAPDU cmdAPDU = new CommandAPDU(
                HexString.parseHexString("00b2" + HexString.hexify(recordNo) + "0400"));
        return this.sendCommandAPDU(channel, cmdAPDU);
    }

    /**
     * Sends a list of commands on one channel, optionally inside a terminal transaction, and
     * collects the responses instead of throwing. The loop stops at the first exception or at the
     * first response whose status word is not in the accepted list of its command. Either way the
     * cause is returned in the TransmitResult, next to the responses received so far.
     */
    @Override
    public final TransmitResult transmit(final TransmitParameter parameter) {
        List<ResponseAPDU> responseList = null;
        Throwable throwable = null;
        boolean transactionStarted = false;

        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            transactionStarted = parameter.isBeginTransaction() ? CardTerminalManager.beginTransaction(this.ctReference)
                    : false;
            CardChannel channel = cardChannelManager.init(this);
            // The channel state is reset before the first command, so no state left from earlier
            // operations affects this sequence.
            this.resetChannelState(channel);
            responseList = new ArrayList<>();
            throwable = null;
            for (TransmitCommand c : parameter.getCommandList()) {
                try {
                    ResponseAPDU response = this.sendCommandAPDU(channel, c.getCommand());
                    List<ResponseAPDU> acceptedResponseList = c.getAcceptedResponseList();
                    // An empty or missing accepted list means any status word is accepted for that
                    // command.
                    if (!CollectionUtil.isNullOrEmpty(acceptedResponseList)) {
                        boolean accepted = false;
                        for (ResponseAPDU r : acceptedResponseList) {
                            if (response.sw() == r.sw()) {
                                accepted = true;
                                break;
                            }
                        }
                        if (!accepted) {
                            SMGovCS.LOG.debug("not accepted response: " + response);
                            // The rejected response is still added to the list, so the last entry
                            // shows which status word stopped the sequence.
                            responseList.add(response);
                            throwable = new InternalError(
                                    "transmission aborted, not accepted response: " + HexUtil.hexify(response.sw()));
                            break;
                        }
                    }
                    responseList.add(response);
                } catch (Throwable t) {
                    throwable = t;
                    break;
                }
            }
        } finally {
            cardChannelManager.destroy();
            // The transaction is ended only when the parameter asks for it, and then also when it
            // was begun elsewhere and is still open on this terminal.
            if ((transactionStarted || CardTerminalManager.isTransactionStarted(this.ctReference))
                    && parameter.isEndTransaction()) {
                CardTerminalManager.endTransaction(this.ctReference, true);
            }
        }
        return new TransmitResult(responseList, throwable);
    }

    /**
     * Reads the serial number from file 2f02 below the master file. It reads 20 bytes and drops
     * the first two; for example a 12-byte answer gives 10 serial bytes. When the read yields no
     * data or an unexpected status, Card.NO_ICCSN is returned.
     */
    @Override
    public final byte[] getICCSN() throws CardTerminalException, ResponseCodeException {
        byte[] result = Card.NO_ICCSN;

        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            // The channel state is cleared so that the selects start without any state kept on the
            // channel.
            channel.setState(null);

            this.selectMasterFile(channel);
            this.selectFile(channel, new FileReference(SELECT_P1_CHILD_FILE, "2f02"));
            CommandAPDU command = this.createReadBinaryCommand(0, 20);
            ResponseAPDU response = this.sendCommandAPDU(channel, command);
            // END_OF_FILE is accepted because the file may be shorter than the 20 bytes requested;
            // the shorter data is then used.
            if ((response.sw() == NO_ERROR || response.sw() == END_OF_FILE)
                    && response.data() != null && response.data().length > 0) {
                result = response.data();
                byte[] tmp = new byte[result.length - 2]; // remove first 2 bytes
                System.arraycopy(result, 2, tmp, 0, tmp.length);
                result = tmp;
            }
        } catch (InvalidCardChannelException e) {
            throw e;
        } finally {
            cardChannelManager.destroy();
        }
        return result;
    }

    /**
     * Opens its own channel, sends the get-random command and returns the response data unchecked.
     * Any failure is logged at debug level and gives null.
     */
    @Override
    public synchronized byte[] getRandom() {
        byte[] random = null;
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel cardChannel = cardChannelManager.init(this);
            CommandAPDU getRND = this.createGetRandomCommand();
            ResponseAPDU res = this.sendCommandAPDU(cardChannel, getRND);
            random = res.data();
        } catch (Throwable ex) {
            SMGovCS.LOG.debug("", ex);
            return random;
        } finally {
            cardChannelManager.destroy();
        }
        return random;
    }

    /**
     * Reads a whole elementary file through the channel-less send path. The file is selected by
     * fid, its first eight bytes are read to find the total length, and then the file is read
     * again from offset 0 in blocks of 208 bytes. The status words are only logged, not checked,
     * so a failed read surfaces as missing or short data.
     */
    protected byte[] readFileRaw(final String fid, final String filenameText) throws IOException {
        int blockSize = 0xd0;

        SMGovCS.LOG.debug("Read " + filenameText);
        CommandAPDU selectEF = EPAUtil.commandFromString("00a4020c", fid, null);
        // getEncodedLength turns the first 8 bytes into the byte count fileLength that drives the
        // loop below.
        CommandAPDU readCommand = EPAUtil.commandFromString("00b00000", null, "08");
        ResponseAPDU response = this.sendCommandAPDU(selectEF);
        EPAUtil.logCommand(SMGovCS.LOG, "Select " + filenameText, selectEF, response);
        response = this.sendCommandAPDU(readCommand);
        EPAUtil.logCommand(SMGovCS.LOG, "Read length of " + filenameText, readCommand, response);
        // The length comes from the ASN.1 length field, so the file must start with a DER tag and
        // length within those eight bytes.
        long fileLength = ASN1Util.getEncodedLength(response.data()).longValue();
        SMGovCS.LOG.info("Length determined as " + fileLength + " bytes.");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The offset i goes into P1/P2 as high and low byte, in blocks of 0xd0 = 208 bytes.
        // Example: fileLength = 500 reads 208 bytes at 0000, 208 at 00D0, then 84 at 01A0.
        for (int i = 0; i < fileLength; i += blockSize) {
            int chunkSize = blockSize;
            if (fileLength - i < blockSize) {
                chunkSize = (int) (fileLength - i);
            }
            readCommand = EPAUtil
                    .commandFromString("00b0" + HexUtil.hexify((byte) (i / 256)) + HexUtil.hexify((byte) (i % 256))
                            + HexUtil.hexify((byte) chunkSize));
            response = this.sendCommandAPDU(readCommand);
            EPAUtil.logCommand(SMGovCS.LOG, "Read " + filenameText, readCommand, response);
            // Each block's data is appended in order, so the returned array is the file content
            // from offset 0 up to fileLength.
            baos.write(response.data());
        }
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    /*
     * Returns the PC/SC reader if it supports PACE with the given capability,
     * otherwise null.
     */

    protected PCSCCardTerminal getReader(final PaceConstants.PaceCapabilityEnum capability) {

        PCSCCardTerminal pcscCT = null;
        Pcsc20Features features = null;

        // Only PC/SC terminals expose the reader features needed here; any other terminal type
        // gives null.
        if (!(this.ctReference instanceof PCSCCardTerminal)) {
            return null;
        }

        pcscCT = (PCSCCardTerminal) this.ctReference;
        features = pcscCT.getPcsc20Features();
        // The reader must report FEATURE_EXECUTE_PACE before its PACE capabilities are read.
        if (!features.isFeatureSupported(FEATURE_EXECUTE_PACE)) {
            return null;
        }

        PaceCapabilities pc = features.getPaceCapabilities();
        if (pc == null) {
            return null;
        }

        // The reader is returned only when its reported capability list contains the requested
        // capability; an empty or missing list gives null.
        List<PaceConstants.PaceCapabilityEnum> pcList = pc.getCapabilitiesList();
        if (pcList == null || pcList.isEmpty() || !pcList.contains(capability)) {

        } else {
            return pcscCT;
        }
        return null;
    }
}
