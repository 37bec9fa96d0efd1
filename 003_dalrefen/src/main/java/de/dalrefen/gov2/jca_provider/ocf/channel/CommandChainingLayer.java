/*
 * Channel layer whose layer data is a CommandChainingState.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

public interface CommandChainingLayer extends CardChannelLayer<CommandChainingState>
{
}
