package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;

/**
 * The contactless multicard of TCOS 3.0 SC 2.0: the contactless SC 3.0 multicard (PACE before
 * every operation) with the SC 2.0 contactless historical bytes and the SC 2.0 multicard rules.
 */
public class TCOS30SC20MRFID extends TCOS30SC30MRFID {

    @Override
    protected byte[] getHistoricals() {
        return TCOS30SC20RFID.HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] h) {
        // as TCOS30SC20RFID: the constant at the start, or after one leading byte
        return h != null && h.length >= 2 && (Arrays.equals(TCOS30SC20RFID.HISTORICALS, ByteUtil.subbytes(h, 0, h.length - 2))
                || Arrays.equals(TCOS30SC20RFID.HISTORICALS, ByteUtil.subbytes(h, 1, h.length - 1)));
    }

    @Override
    public String getDisplayName() {
        return TCOS30SC20M.TELESEC_TCOS_30_SC_20_M + " (contactless)";
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TCOS30_SC20M_RFID;
    }

    @Override
    protected String readIssuerFromATR(CardChannel channel, int bytes) {
        return TCOS30SC20M.readMulticardIssuer(channel, getIssuerConstant());
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo info) {
        return new ArrayList<>(List.of("SHA256"));
    }
}
