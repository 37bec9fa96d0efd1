package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.model.KeyUsage;

/**
 * Base of the keys of the BNotK service; licensed apart from the other providers.
 */
public abstract class BNotKServiceKey extends AbstractKeyProvider
{
	protected BNotKServiceKey(KeyProviderStep step, KeyUsage keyUsage)
	{
		super(null, step, KeyProviderSource.BNOTK, keyUsage);
	}
}
