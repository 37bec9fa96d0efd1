/*
 * Recognises a NetKey 3.0 as a multicard by reading EF 2F00 after the parent class has accepted
 * the card. It reports an issuer and issuer constant with the multicard suffix, so both match. It
 * also declares multi-signing, and staple signing as far as GovCS allows.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NetKey 3.0 multicard: a NetKey 3.0 whose EF 2F00 carries the multicard identifier. It signs more
 * than once per PIN entry.
 */
public class NetKey30M extends NetKey30 {

    private static final Log LOG = LogFactory.getLog(NetKey30M.class);

    private static final String MULTICARD = "-multicard";

    @Override
    public String getDisplayName() {
        return "TeleSec NetKey 3.0 M";
    }

    @Override
    protected String getIssuerConstant() {
        return super.getIssuerConstant() + MULTICARD;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TELESEC_NETKEY30M;
    }

    @Override
    protected String readIssuerFromATR(CardChannel channel) {
        // A card the parent class rejects cannot be this variant.
        String issuer = super.readIssuerFromATR(channel);
        if (issuer == null) {
            return null;
        }
        try {
            // Selects EF 2F00 as a child of the current DF, then reads it from offset 0.
            CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("2f00"), GENERAL_LC_UNUSED);
            ResponseAPDU res = channel.sendCommandAPDU(cmd);
            if (res.sw() == NO_ERROR) {
                res = channel.sendCommandAPDU(APDUCommands.createReadBinaryCommand(0x00, 0x00));
                byte[] data = res.data();
                // the same multicard identifier as on the TCOS 3.0 signature cards
                if (res.sw() == NO_ERROR && data != null && data.length == 256 && data[21] == '-') {
                    return issuer + MULTICARD;
                }
            }
        } catch (Exception ex) {
            // Any exception during the probe only means this class does not claim the card.
            LOG.debug("not identifiable as multicard", ex);
        }
        // A plain NetKey 3.0 ends here with null, so this class does not claim it.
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

    @Override
    public Integer getStapleSignCounter() {
        // The maximum count applies only when staple signing is active; otherwise the counter is
        // null.
        return isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }
}
