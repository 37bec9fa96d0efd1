/*
 * Finds out which version an EPO card application reports, using only the given card channel.
 * getVersion first tries the select commands in LIST_SELECT_AIDS in order and stops at the first
 * answered with status 9000. It then tries the read commands in LIST_READ_VERSION in order and
 * returns the first response that decodes as ASN.1 text. Channel errors, bad status words and
 * parse failures are logged and skipped, and the method returns null when nothing succeeds.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epo;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class EPOVersionAnalyzer {

    private static final Log LOG = LogFactory.getLog(EPOVersionAnalyzer.class);

    private static final String CMD_SELECT_AID_A = "00a404000ca0000000180a000001634200";

    private static final String CMD_SELECT_AID_C = "00a404000ca0000000180c000001634200";

    /**
     * Tried in list order, so the C variant is sent before the A variant, and the first one
     * answered with 9000 ends the search.
     */
    private static final List<String> LIST_SELECT_AIDS = Collections.unmodifiableList(Arrays.asList(CMD_SELECT_AID_C, CMD_SELECT_AID_A));

    private static final String CMD_VERSION_STRING_V3_03 = "00cadf3008";

    private static final String CMD_VERSION_STRING_V1_11 = "80cadf0308";

    /**
     * Read commands are tried in this order, so a usable answer to the V3_03 form wins over the
     * V1_11 form.
     */
    private static final List<String> LIST_READ_VERSION = Collections.unmodifiableList(Arrays.asList(CMD_VERSION_STRING_V3_03, CMD_VERSION_STRING_V1_11));

    private EPOVersionAnalyzer() {
        // NOP
    }

    /**
     * Returns null when no select gets 9000, and also when every read command fails or fails to
     * decode.
     */
    public static String getVersion(CardChannel cardChannel) {
        if (!selectApplication(cardChannel)) {
            return null;
        }
        return readVersion(cardChannel);
    }

    private static String readVersion(CardChannel cardChannel) {
        for (String cmdReadVersionString : LIST_READ_VERSION) {
            CommandAPDU cmdReadVersion = new CommandAPDU(HexUtil.parse(cmdReadVersionString));
            LOG.debug("CMD EPO READ VERSION: " + HexUtil.hexify(cmdReadVersion.getBuffer()));

            ResponseAPDU resVersion = null;
            try {
                resVersion = cardChannel.sendCommandAPDU(cmdReadVersion);
            } catch (Throwable e) {
                LOG.debug("RES EPO READ VERSION: " + e.getMessage());
            }

            // More than one data byte is needed because the first byte is skipped before parsing,
            // so a one-byte answer counts as no response.
            if ((resVersion == null) || (resVersion.sw() != 0x9000) || (resVersion.data() == null) || (resVersion.data().length <= 1)) {
                LOG.debug("RES EPO READ VERSION: no response received");
                continue;
            }

            try {
                // The first data byte is dropped before the remainder is parsed as ASN.1. Any
                // failure in parsing falls through to the next read command.
                ASN1 asn1 = new ASN1(ByteUtil.subbytes(resVersion.data(), 1));
                // The ASN.1 value bytes become text through the platform default charset.
                String version = new String(asn1.getValue());
                LOG.debug("RES EPO READ VERSION: " + version);
                return version;
            } catch (Throwable e) {
                LOG.debug("failed to analyze version: " + e.getMessage());
            }

        }

        return null;
    }

    private static boolean selectApplication(CardChannel cardChannel) {
        for (String cmdSelectString : LIST_SELECT_AIDS) {
            CommandAPDU cmdSelect = new CommandAPDU(HexUtil.parse(cmdSelectString));
            LOG.debug("CMD EPO SELECT: " + HexUtil.hexify(cmdSelect.getBuffer()));
            ResponseAPDU resSelect = null;
            try {
                resSelect = cardChannel.sendCommandAPDU(cmdSelect);
            } catch (Throwable e) {
                // Exceptions are logged and swallowed so that the next select command is still
                // tried.
                LOG.debug("RES EPO SELECT: " + e.getMessage());
            }
            if (resSelect == null) {
                continue;
            }
            LOG.debug("RES EPO VERSION: " + HexUtil.hexify(resSelect.getBuffer()));
            // Any status other than 9000 falls through to the next AID, and false is returned only
            // after every entry has failed.
            if ((resSelect != null) && (resSelect.sw() == 0x9000)) {
                return true;
            }
        }
        return false;
    }

}
