/*
 * Empty type that bounds the key material parameter of the secure messaging types.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

public interface SMKeyMaterial
{
}
