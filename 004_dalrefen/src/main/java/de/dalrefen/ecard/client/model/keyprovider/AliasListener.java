package de.dalrefen.ecard.client.model.keyprovider;

import java.util.EventListener;

/**
 * Told when a key provider has keys to choose from.
 */
public interface AliasListener extends EventListener
{
	void selectAlias(AbstractKeyProvider keyProvider);
}
