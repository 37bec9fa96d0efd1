package de.dalrefen.gov2.jca_provider.ocf.channel;

/**
 * Marker type with no methods; it only bounds the SMSettings generics.
 */
public interface SMByteSettings {
}
