package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.gov2.jca_provider.ocf.channel.SMKeyMaterial;

/**
 * key material for secure messaging without implementation
 */
public class SMKeyMaterialImpl implements SMKeyMaterial
{
}
