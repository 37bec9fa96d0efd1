package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * DGN service card 4.0 on StarCOS 3.7 without SSEC value and with an image ID outside the release list, as on test cards.
 */
public class StarCOS37DGN40Test extends StarCOS37DGNService {

    public StarCOS37DGN40Test() {
        super("DGN 4.0 Test", ISSUER_CONSTANT_W3, ISSUER_CONSTANT_W3 + " ff", false, false, Card.CardTypeEnum.DGN4, true);
    }
}
