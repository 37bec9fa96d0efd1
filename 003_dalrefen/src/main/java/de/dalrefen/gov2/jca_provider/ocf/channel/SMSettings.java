/*
 * Settings that expose their byte settings, typed by an SMByteSettings subtype.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

public interface SMSettings<T extends SMByteSettings>
{
	public T getByteSettings();
}
