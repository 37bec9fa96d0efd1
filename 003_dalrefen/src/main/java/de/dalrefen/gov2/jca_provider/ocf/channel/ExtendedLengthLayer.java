/*
 * Channel layer whose layer data is an ExtendedLengthState.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

public interface ExtendedLengthLayer extends CardChannelLayer<ExtendedLengthState>
{
}
