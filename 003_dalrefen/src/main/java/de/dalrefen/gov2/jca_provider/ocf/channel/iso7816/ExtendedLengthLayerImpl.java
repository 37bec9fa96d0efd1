package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDUUtil;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.ExtendedLengthLayer;
import de.dalrefen.gov2.jca_provider.ocf.channel.ExtendedLengthState;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.AbstractCardChannelLayer;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CommandAPDU;

/**
 * Converts between extended length and short length encoding where possible
 * and decides phase to card or phase from card
 */
public class ExtendedLengthLayerImpl
	extends AbstractCardChannelLayer<ExtendedLengthState> implements ExtendedLengthLayer
{

	/**
	 * default constructor
	 * @param layerData the layer data
	 */
	public ExtendedLengthLayerImpl(ExtendedLengthState layerData)
	{
		super(layerData);
	}

	/**
	 * @param layerData layer data to check
	 * @throws IllegalArgumentException if the layer data supports
	 * 	lengths exceeding the maximum extended length or negative lengths
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.impl.AbstractCardChannelLayer#checkLayerDataValid(de.dalrefen.gov2.jca_provider.ocf.channel.CardChannelLayerData)
	 */
	@Override
	public void checkLayerDataValid(ExtendedLengthState layerData) throws IllegalArgumentException
	{
		// Probes take command length first and Le second, as in toCardInt. Layer data accepting a
		// 65536-byte command or an Le of 65537 is rejected.
		if (layerData.isSupported(65536, 1)  ||
				layerData.isSupported(1, 65536+1)) // one additional byte for encoding
			throw new IllegalArgumentException("cannot support length > MAX_EXTENDED_LENGTH");
		// Layer data that accepts any negative command length or Le is rejected.
		if (layerData.isSupported(-1, 1) ||
				layerData.isSupported(1, -1) || layerData.isSupported(-1, -1))
			throw new IllegalArgumentException("cannot support negative length");
	}


	/**
	 * Do not modify result, do nothing
	 *
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.CardChannelLayer#fromCard(CardCommunication)
	 */
	@Override
	protected void fromCardInt(CardCommunication cardCommunication)
	{
	}

	/**
	 * Re-encodes extended length commands whose lengths fit into short length encoding
	 * as short length commands and short length commands with le 0 as extended length
	 * commands if supported according to {@link #layerData}, then decides the phase.
	 * If the le value is not supported, a throwable is set.
	 *
	 * @param cardCommunication {@link CardCommunication}
	 */
	@Override
	protected void toCardInt(CardCommunication cardCommunication)
	{
		CommandAPDU[] apduArray = cardCommunication.getCommands();
		CommandAPDU[] modifiedArray = new CommandAPDU[apduArray.length];
		// Finished and phase are overwritten for each command, so with several commands the last
		// one decides them. A throwable set for an earlier command is never cleared.
		for (int n=0; n<apduArray.length; n++)
		{
			CommandAPDU apdu = apduArray[n];
			Integer le = GISOCommandAPDUUtil.getLE(apdu);
			Integer lc = GISOCommandAPDUUtil.getLC(apdu);
			int apduLength = apdu.getLength();

			if (GISOCommandAPDUUtil.isExtended(apdu))
			{
				// Only Le 1 to 255 and Lc up to 255 are re-encoded. Le 0 and Le 256 keep extended
				// encoding.
				if ((((le == GISOCommandConstants.NO_LE) || (le < 256 && le > 0))) && ((lc == GISOCommandConstants.NO_LC) || (lc < 256)))
				{ // extended length encoding, but values fit into short length encoding
					byte[] header = GISOCommandAPDUUtil.getHeader(apdu);
					// The extended Lc field is three bytes, 00 followed by two length bytes, so
					// dropping the first two leaves the short Lc. Example: 00 00 20 becomes 20.
					if (lc != GISOCommandConstants.NO_LC)
						header = ByteUtil.combine(ByteUtil.combine(header, ByteUtil.subbytes(GISOCommandAPDUUtil.getLCBytes(apdu), 2)), GISOCommandAPDUUtil.getData(apdu));
					// Without Lc, extended Le is three bytes and two are dropped. After Lc it is
					// two bytes and one is dropped.
					if ((le != GISOCommandConstants.NO_LE) && (lc == GISOCommandConstants.NO_LC))
						header = ByteUtil.combine(header, ByteUtil.subbytes(GISOCommandAPDUUtil.getLEBytes(apdu), 2));
					else if (le != GISOCommandConstants.NO_LE) // le and lc present
						header = ByteUtil.combine(header, ByteUtil.subbytes(GISOCommandAPDUUtil.getLEBytes(apdu), 1));
					apdu = new CommandAPDU(header);
					apduLength = apdu.getLength();
				}
				// The check uses the re-encoded length. If Le is accepted only with command length
				// 0, finished becomes false and phase 0.
				if (layerData.isSupported(apduLength, le)) //supported
				{
					cardCommunication.setFinished(true);
					cardCommunication.setPhase(1); // to card
				}
				else if (layerData.isSupported(0, le))
				{
					cardCommunication.setFinished(false);
					cardCommunication.setPhase(0); // from card
				}
				else
				{
					cardCommunication.setFinished(true);
					cardCommunication.setPhase(1); // to card
					cardCommunication.setThrowable(new IllegalArgumentException("value of le not accepted"));
				}
			} else // short length command
			if ((le == 0) && layerData.isSupported(apduLength + 4/* extended length le field */, le))
			{ // encode le 0 as extended length command
				byte[] header = ByteUtil.combine(GISOCommandAPDUUtil.getHeader(apdu), new byte[]{0});
				// The 00 already appended is the extended marker. A further 00 before the one-byte
				// short Lc makes the two-byte extended Lc.
				if (lc != GISOCommandConstants.NO_LC)
					header = ByteUtil.combine(ByteUtil.combine(header, ByteUtil.combine(new byte[]{0}, GISOCommandAPDUUtil.getLCBytes(apdu))), GISOCommandAPDUUtil.getData(apdu));
				// Two zero Le bytes denote an expected length of 65536 in extended encoding.
				// Without Lc they follow the marker byte to form the three-byte extended Le.
				header = ByteUtil.combine(header, new byte[]{0,0}); /* extended length lengths value for encoding 0 */
				apdu = new CommandAPDU(header);
				apduLength = apdu.getLength();
				cardCommunication.setFinished(true);
				cardCommunication.setPhase(1); // to card
			}
			else if (layerData.isSupported(apduLength, le))
			{
				cardCommunication.setFinished(true);
				cardCommunication.setPhase(1); // to card
			}
			else if (layerData.isSupported(0, le))
			{
				cardCommunication.setFinished(false);
				cardCommunication.setPhase(0); // from card
			}
			else
			{
				cardCommunication.setFinished(true);
				cardCommunication.setPhase(1); // to card
				cardCommunication.setThrowable(new IllegalArgumentException("value of le not accepted"));
			}

			// Unchanged commands pass through as they are, so the array keeps the original order
			// and length.
			modifiedArray[n] = apdu;
		}
		cardCommunication.setCommands(modifiedArray);
	}


	/**
	 * Calls toCard with the card communication
	 *
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.CardChannelLayer#fromCardVerified(CardCommunication)
	 */
	@Override
	protected void toCardVerifiedInt(CardCommunication cardCommunication, CHVControl control, CHVDialog dialog)
	{
		// Unlike toCardInt, this goes through toCard, and control and dialog are not passed on.
		toCard(cardCommunication);
	}

}
