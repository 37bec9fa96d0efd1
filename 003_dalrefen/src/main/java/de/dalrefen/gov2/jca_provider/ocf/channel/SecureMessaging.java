/*
 * Channel layer holding key material as layer data and exposing typed settings.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

public interface SecureMessaging<R extends SMKeyMaterial, S extends SMByteSettings, T extends SMSettings<S>>
	extends CardChannelLayer<R>
{
	public T getSettings();
}
