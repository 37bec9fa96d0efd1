/*
 * Adapts the SC 3.0 multicard to TCOS 3.0 SC 2.0 cards by replacing the historical bytes, display
 * name, card type and hash list. It also replaces issuer detection with a check of EF 2F00.
 * readMulticardIssuer is static and package-visible, so TCOS30SC20MRFID calls the same check.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;

/**
 * The multicard of TCOS 3.0 SC 2.0: the SC 3.0 multicard with the SC 2.0 historical bytes, hash
 * list and EF 2F00 layout (42 bytes, 'M' at index 22, which TCOS30SC20 leaves to this card).
 */
public class TCOS30SC20M extends TCOS30SC30M {

    protected static final String TELESEC_TCOS_30_SC_20_M = "TCOS 3.0 SC 2.0 M";

    @Override
    protected byte[] getHistoricals() {
        return TCOS30SC20.HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] historicals) {
        return Arrays.equals(TCOS30SC20.HISTORICALS, historicals);
    }

    @Override
    public String getDisplayName() {
        return TELESEC_TCOS_30_SC_20_M;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TCOS30_SC20M;
    }

    @Override
    protected String readIssuerFromATR(CardChannel channel, int bytes) {
        // The bytes argument is not read; the issuer comes only from the EF 2F00 check.
        return readMulticardIssuer(channel, getIssuerConstant());
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        // A new mutable list is built on every call, so a caller that changes it does not affect
        // other calls.
        return new ArrayList<>(List.of("SHA256"));
    }

    /** The issuer when EF 2F00 is that of an SC 2.0 multicard, else null. */
    static String readMulticardIssuer(CardChannel channel, String issuer) {
        try {
            // Selects EF 2F00 as a child file without asking for file control data; any status
            // other than NO_ERROR ends the check with null.
            ResponseAPDU res = channel.sendCommandAPDU(APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("2f00"), GENERAL_LC_UNUSED));
            if (res.sw() != NO_ERROR) {
                return null;
            }
            res = channel.sendCommandAPDU(APDUCommands.createReadBinaryCommand(0, 0));
            byte[] data = res.data();
            // Example: 42 data bytes with 'M' at index 22 return the issuer; 41 bytes, or another
            // byte at index 22, return null.
            return res.sw() == NO_ERROR && data != null && data.length == 42 && data[22] == 'M' ? issuer : null;
        } catch (CardTerminalException e) {
            // A terminal failure is reported as no match (null) instead of being thrown.
            return null;
        }
    }
}
