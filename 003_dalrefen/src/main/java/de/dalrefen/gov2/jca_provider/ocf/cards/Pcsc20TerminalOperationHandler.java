/*
 * Carries out PIN verification and PIN change on a PC/SC 2.0 reader, and passes other reader
 * control commands through. update stores the terminal, its feature set and its name, and every
 * later call reads these fields, so update must run first. verifyPassword and modifyPassword take
 * PIN length bounds from the PinInformationProvider and build parameters with BaseCardUtil. A
 * JPCSCCardTerminal receives those parameters through pinOperation; any other terminal gets a
 * structure encoded by a handler chosen by terminal name, which is sent through
 * TerminalOperationHandler.Util. sendTerminalCommand forwards any supported control code except
 * the PIN verify and modify codes.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.pin.PinModifyParameters;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.basecard.terminal.pcsc.handler.Pcsc20PinStructureHandler;
import de.dalrefen.basecard.terminal.pcsc.handler.impl.Pcsc20PinStructureHandlerFactory;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPinStructure;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.BaseCardUtil;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminal;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles verification and modification operations of terminals supporting the
 * PCSC/CCID v2.0 standard
 */
public class Pcsc20TerminalOperationHandler implements TerminalOperationHandler {

    private static final Log log = LogFactory.
            getLog(Pcsc20TerminalOperationHandler.class);
    public static final String EMPTY_STRING = "";
    public static final String OS_NAME_LINUX = "linux";
    public static final String OS_NAME_MAC = "mac";
    public static final String SYSTEM_PROPERTY_KEY_OS_NAME = "os.name";
    /**
     * Stays null until update runs, so isStructureForFeatureValid and sendTerminalCommand fail
     * with a NullPointerException if called before update.
     */
    private Pcsc20Features pcsc20Features = null;
    private String terminalName = null;
    private CardTerminal cardTerminal = null;

    @Override
    public void update(CardTerminal cardTerminal,
            Pcsc20Features pcsc20features,
            String terminalName) {
        // A PCSCCardTerminal reports its own features, and these take precedence over the passed
        // pcsc20features.
        this.pcsc20Features = PCSCCardTerminal.class.isInstance(cardTerminal)
                ? ((PCSCCardTerminal) cardTerminal).getPcsc20Features()
                : pcsc20features;
        this.terminalName = terminalName;
        this.cardTerminal = cardTerminal;
    }

    @Override
    public ResponseAPDU verifyPassword(OCFCertificateInfo info,
            GovCHVDialog chvDialog,
            PinInformationProvider pip)
            throws CardTerminalException, IllegalArgumentException {

        // Computed again on every call from the current OS name and the card's terminal name.
        boolean usesCCID = usesCCID(info);

        // The handler is picked from the terminalName stored by update, but it is used only in the
        // non-JPCSC branch below.
        Pcsc20PinStructureHandler handler = Pcsc20PinStructureHandlerFactory.getHandler(
                terminalName);
        log.debug("verifyPassword Pcsc20PinStructureHandler: " + handler.
                getClass().
                getSimpleName());

        int maxL = pip.getMaxPINLength(info);
        PinEncoder pinEncoder = pip.getPinEncoder(info);

        // A maximum of 0 from the provider is replaced for known encoders: T50 gets 255, and
        // format 1 or 2 PIN blocks and BCD get 12. Any other encoder keeps 0.
        if (maxL == 0 && PinEncoder.ENCODER_T50 == pinEncoder) {
            maxL = 255;
        } else if (maxL == 0 && (PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK
                == pinEncoder
                || PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK == pinEncoder
                || PinEncoder.ENCODER_BCD == pinEncoder)) {
            maxL = 12;
        }

        ResponseAPDU res = null;

        PinVerifyParameters pvp = BaseCardUtil.
                createVerifyParameters(info, pip, usesCCID, maxL);
        // On a JPCSCCardTerminal, the bytes returned by pinOperation become the response. A
        // BTerminalException is rethrown as a CardTerminalException with a fixed message.
        if (cardTerminal instanceof JPCSCCardTerminal) {
            try {
                res = new ResponseAPDU(((JPCSCCardTerminal) cardTerminal)
                        .pinOperation(chvDialog, pvp));
            } catch (BTerminalException e) {
                throw new CardTerminalException("verification failed");
            }
        } else {
            // On other terminals, the handler encodes the parameters into a command APDU. The true
            // argument marks this as a verification, and the feature set is read again from a
            // PCSCCardTerminal, or else the stored one is used.
            AbstractPinStructure pvs = handler.buildPinOperationStructure(pvp);
            CommandAPDU cmd = new CommandAPDU(pvs.getEncoded());
            res = TerminalOperationHandler.Util.sendTerminalCMD(cardTerminal,
                            cmd,
                            chvDialog,
                            true,
                            pip,
                            PCSCCardTerminal.class.isInstance(cardTerminal)
                                    ? ((PCSCCardTerminal) cardTerminal)
                            .getPcsc20Features()
                                    : pcsc20Features);
        }

        return res;
    }

    /**
     * Returns true only when the OS name, lowercased, contains "linux" or "mac" and the card's
     * terminal name starts with "*". For example, "Mac OS X" becomes "mac os x" and matches. A
     * missing os.name property gives an empty string, so the result is false and the terminal
     * chain is never read.
     */
    private boolean usesCCID(OCFCertificateInfo info) {
        String systemNameLower = System.getProperty(SYSTEM_PROPERTY_KEY_OS_NAME, EMPTY_STRING).
                toLowerCase();

        boolean usesCCID = (systemNameLower.contains(OS_NAME_LINUX)
                || systemNameLower.contains(OS_NAME_MAC))
                && info.getPrivateKey()
                        .getCardService()
                .getCardTerminal()
                        .getName()
                .startsWith("*");

        return usesCCID;
    }

    @Override
    public ResponseAPDU modifyPassword(OCFCertificateInfo info,
            GovCHVDialog chvDialog,
            PinInformationProvider pip,
            byte[] firstPin,
            boolean init)
            throws CardTerminalException, IllegalArgumentException {

        boolean usesCCID = usesCCID(info);

        Pcsc20PinStructureHandler handler = Pcsc20PinStructureHandlerFactory.getHandler(
                terminalName);
        log.debug("modifyPassword Pcsc20PinStructureHandler: " + handler.
                getClass().
                getSimpleName());

        // The minimum is raised to at least 4, and a reported maximum of 0 becomes 12. For
        // example, provider values 6 and 0 give min 6 and max 12.
        int min = Math.max(pip.getMinPINLength(info), 4);
        int max = pip.getMaxPINLength(info) == 0 ? 12 : pip.getMaxPINLength(info);

        // In init mode, when both init bounds are present, the bounds are widened. For example,
        // min 6, minInit 5, max 12 and maxInit 8 give min max(min(6,5),4)=5 and max max(12,8)=12.
        if (init && pip.getMaxPINLengthInit(info) != null && pip.
                getMinPINLengthInit(info) != null) {
            min = Math.max(Math.min(pip.getMinPINLength(info), pip.
                            getMinPINLengthInit(info).intValue()),
                    4);
            max = Math.max(max, pip.getMaxPINLengthInit(info).intValue());
        }

        ResponseAPDU res = null;

        PinModifyParameters pmp = BaseCardUtil.
                createPinModifyParameters(info, pip, firstPin, usesCCID, min, max);

        if (cardTerminal instanceof JPCSCCardTerminal) {
            try {
                res = new ResponseAPDU(((JPCSCCardTerminal) cardTerminal)
                        .pinOperation(chvDialog, pmp));
            } catch (BTerminalException e) {
                throw new CardTerminalException("modification failed");
            }
        } else {
            AbstractPinStructure pms = handler.buildPinOperationStructure(pmp);
            CommandAPDU cmd = new CommandAPDU(pms.getEncoded());
            // Here false marks the command as a modification, whereas verifyPassword passes true.
            res = TerminalOperationHandler.Util.sendTerminalCMD(cardTerminal,
                            cmd,
                            chvDialog,
                            false,
                            pip,
                            PCSCCardTerminal.class.isInstance(cardTerminal)
                                    ? ((PCSCCardTerminal) cardTerminal)
                            .getPcsc20Features()
                                    : pcsc20Features);
        }
        return res;
    }

    @Override
    public boolean isStructureForFeatureValid(int controlCode,
            byte[] controlStructure)
            throws IllegalArgumentException {
        // The method either throws or returns true, so a feature the reader does not list is
        // reported as an exception, not as false.
        if (!pcsc20Features.isFeatureSupported(controlCode)) {
            throw new IllegalArgumentException("feature not supported: "
                    + controlCode);
        }
        // the structure itself is not checked
        return true;
    }

    @Override
    public byte[] sendTerminalCommand(int controlCode,
            byte[] controlStructure)
            throws IllegalArgumentException, CardTerminalException {
        if (!isStructureForFeatureValid(controlCode, controlStructure)) {
            throw new IllegalArgumentException("invalid structure for feature");
        }

        // modify PIN start, finish and direct
        if (controlCode == 3
                || controlCode == 4
                || controlCode == 7) {
            throw new IllegalArgumentException(
                    "modification supported by special method");
        }

        // verify PIN start, finish and direct
        if (controlCode == 1
                || controlCode == 2
                || controlCode == 6) {
            throw new IllegalArgumentException(
                    "verification supported by special method");
        }

        // Only supported codes outside 1, 2, 3, 4, 6 and 7 reach this point, and their raw
        // structure is forwarded unchanged.
        return TerminalOperationHandler.Util.sendTerminalCMD(cardTerminal, controlCode, controlStructure);
    }
}
