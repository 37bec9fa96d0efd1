package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.util.Arrays;

/**
 * DRV SigG V3 cards on CardOS 6.0: the DRV V2 layout with the historical bytes, name and fallback
 * card type of CardOS 6.0.
 */
public class CardOS60DRV3 extends CardOS50DRV2 {

	public CardOS60DRV3(String displayName, String issuerConstant,
			boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType,
			boolean issuerReadRequired) {
		super(displayName, issuerConstant, stapleSign, multiSign,
				cardType == null ? Card.CardTypeEnum.UNKNOWN_CARDOS60 : cardType, issuerReadRequired);
	}

	@Override
	protected byte[] getHistoricals() {
		return CardOS60.HISTORICALS;
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		return Arrays.equals(CardOS60.HISTORICALS, _historicals);
	}

	@Override
	protected String getOSName() {
		return CardOS60.OS_NAME;
	}
}
