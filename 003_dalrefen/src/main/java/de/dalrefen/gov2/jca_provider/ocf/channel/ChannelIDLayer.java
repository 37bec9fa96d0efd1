/*
 * Channel layer carrying an Integer as layer data, and inheriting the channel ID and CLA encoding
 * constants.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.ChannelIDEncodingConstants;
import de.dalrefen.gov2.jca_provider.ocf.channel.iso7816.ClaEncodingConstants;

public interface ChannelIDLayer extends CardChannelLayer<Integer>, ChannelIDEncodingConstants, ClaEncodingConstants
{
}
