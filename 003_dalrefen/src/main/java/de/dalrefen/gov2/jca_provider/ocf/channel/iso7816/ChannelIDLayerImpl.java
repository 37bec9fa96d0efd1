package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.ChannelIDLayer;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.AbstractCardChannelLayer;

import java.util.Arrays;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CommandAPDU;

/**
 * implementation of an ISO/IEC 7816-4 encoded channel ID, CLA byte related
 * channel ID usage, and update CLA bytes accordingly, only one channel ID can be
 * used, the first set is the golden law
 * 
 */
public class ChannelIDLayerImpl extends
        AbstractCardChannelLayer<Integer> implements ChannelIDLayer {

    private ChannelIDEncodingEnum channelIDEncoding = null;

    /**
     * CLA bits for the configured channel, ORed into the CLA of each outgoing command.
     */
    private byte claMask = 0;

    /**
     * create new channel ID layer implementation with channel ID not set, use
     * default channel until any layer is intrduced before that can be applied
     */
    public ChannelIDLayerImpl() {
        super(true);
    }

    /**
     * create channel ID layer with channel ID already set
     * 
     * @param layerData
     *            channelID ID used and set, must be inside the possible range
     *            0..19
     * @throws IllegalArgumentException
     *             if layerData/channel ID value is outside the allowed range
     */
    public ChannelIDLayerImpl(final Integer layerData) {
        super(layerData);
        final int channelID = layerData.intValue();
        // Throws IllegalArgumentException for ids outside 0..19.
        update(channelID);
    }

    /**
     * Encoding and mask are assigned only after getClaByte succeeds, so a rejected id leaves the
     * previous state in place.
     */
    private void update(final int channelID) throws IllegalArgumentException {
        final ChannelIDEncodingEnum channelIDEncoding = ChannelIDEncodingEnum
                .getEncoding(channelID);
        if (channelIDEncoding == null) {
            throw new IllegalArgumentException("channel ID " + channelID
                    + " must be encodable with known in range "
                    + Arrays.asList(ChannelIDEncodingEnum.values()));
        }
        final byte claMask = channelIDEncoding.getClaByte(channelID);
        this.channelIDEncoding = channelIDEncoding;
        this.claMask = claMask;
    }

    /**
     * Responses pass through unchanged.
     */
    @Override
    protected void fromCardInt(final CardCommunication cardCommunication) {

    }

    @Override
    protected void toCardInt(final CardCommunication cardCommunication) {
        final CommandAPDU[] apduArray = cardCommunication.getCommands();
        if (apduArray.length == 0) {
            // nothing to do right
            return;
        }
        // Channel 0 leaves the commands untouched.
        if (this.layerData.intValue() != ChannelIDEncodingConstants.DEFAULT_CHANNEL_ID) {
            // only set if channel ID not at default value
            for (int i = 0; i < apduArray.length; i++) {
                final CommandAPDU apdu = apduArray[i];
                // check shortnum channel encoding if channel is already set
                int claByte = apdu.getByte(0);
                int id = -1;
				try {
					// An unrecognised CLA finishes the communication with the error, and the
					// remaining commands are not processed.
					id = ChannelIDEncodingEnum
					.getChannelID((byte) claByte);
				} catch (IllegalArgumentException e) {
					// CLA byte encoding not recognized
					cardCommunication.setFinished(true);
					cardCommunication.setPhase(1);
					cardCommunication.setThrowable(e);
					return;
				}
                // A CLA that already names a non-zero channel is rejected; only CLAs for channel 0
                // receive the mask.
                if (id != ChannelIDEncodingConstants.DEFAULT_CHANNEL_ID) {
                    cardCommunication.setFinished(true);
                    cardCommunication
                            .setPhase(1);
                    cardCommunication
                            .setThrowable(new IllegalArgumentException(
                                    "channel already set, not accepting"));
                    return;
                }

                // no short encoding established until now, so set channels
                apdu.setByte(0, claByte |= this.claMask);
            }

            cardCommunication.setCommands(apduArray);
        }
    }

    @Override
    protected void toCardVerifiedInt(final CardCommunication cardCommunication,
            final CHVControl control, final CHVDialog dialog) {
        toCardInt(cardCommunication);
    }

    @Override
    protected void checkLayerDataValid(final Integer layerData)
            throws IllegalArgumentException {
        // Validation also recomputes the encoding and the CLA mask, so this check is where that
        // state is set.
        update(layerData);
    }

}
