package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.util.Arrays;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

/**
 * Gemeinsame Implementation für alle Basiskarten, die CardOS in Version 6.0 benutzen: wie CardOS 5.4,
 * mit den historischen Bytes, dem Namen und dem Ersatz-Kartentyp von CardOS 6.0.
 */
public abstract class CardOS60 extends CardOS54 {
	static final byte[] HISTORICALS = HexString.parseHexString("CB 01");
	static final String OS_NAME = "CardOS 6.0";

	protected ResponseAPDU sendCommandAPDU(CardChannel _channel, CommandAPDU _cmd) throws InvalidCardChannelException, CardTerminalException {
		return _channel.sendCommandAPDU(_cmd);
	}

	public CardOS60(Card.CardTypeEnum cardType, boolean isRsa) {
		// A null card type falls back to UNKNOWN_CARDOS60, so cardType is never null.
		super(cardType == null ? Card.CardTypeEnum.UNKNOWN_CARDOS60 : cardType, isRsa);
	}

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS;
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		return Arrays.equals(HISTORICALS, _historicals);
	}

	@Override
	protected String getOSName() {
		return OS_NAME;
	}
}
