/*
 * Channel layer whose layer data is itself a SecureMessaging instance with matching type
 * parameters.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

public interface SecureMessagingLayer<Q extends SMKeyMaterial, R extends SMByteSettings, S extends SMSettings<R>, T extends SecureMessaging<Q, R, S>>
	extends CardChannelLayer<T>
{
}
