package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import java.util.Arrays;

import de.dalrefen.gov2.jca_provider.ocf.model.Card.CardTypeEnum;
import opencard.core.util.HexString;

/**
 * Card service for StarCOS 3.0 signature cards. They carry the same MF PIN, ESIGN and QSIGN
 * layout as StarCOS 3.2 and differ in their historical bytes.
 */
public class StarCOS30 extends StarCOS32 {

    private static final byte[] HISTORICALS = HexString.parseHexString("80 67 04 12 b0 03 03 00 00 81 05");

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(HISTORICALS, _historicals);
    }

    @Override
    protected CardTypeEnum getCardTypeEnum() {
        return CardTypeEnum.UNKNOWN_STARCOS30;
    }

    @Override
    protected String getOSName() {
        return "StarCOS 3.0";
    }

    @Override
    public String getDisplayName() {
        return "StarCOS 3.0 ";
    }
}
