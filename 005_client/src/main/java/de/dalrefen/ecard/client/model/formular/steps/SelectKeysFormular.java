/*
 * Keeps, for each key usage, the key providers chosen in the key step, and notifies the form's
 * listeners after each add, remove or alias choice. The map is used only while holding the
 * object's lock, and listeners are called after that lock is released.
 */
package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The key providers chosen for each key usage.
 */
public class SelectKeysFormular extends StepFormular
{
	/**
	 * EnumMap keyed by usage; each usage gets its list only when it is first looked up.
	 */
	private final Map<KeyUsage, List<KeyProvider>> keyProviders = new EnumMap<>(KeyUsage.class);

	public SelectKeysFormular(StepFactory.StepName stepName)
	{
		super(stepName);
	}

	public synchronized List<KeyProvider> getKeyProvider(KeyUsage keyUsage)
	{
		// Returns a copy, so callers can iterate or change it without the lock and without
		// touching the stored list; an unknown usage stores and returns an empty list.
		return new ArrayList<>(keyProviders.computeIfAbsent(keyUsage, k -> new ArrayList<>()));
	}

	/**
	 * @return whether the provider was added (false if already chosen)
	 */
	public boolean addKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage)
	{
		synchronized (this)
		{
			List<KeyProvider> list = keyProviders.computeIfAbsent(keyUsage, k -> new ArrayList<>());
			// A provider already chosen for this usage is not added twice, and no change is fired.
			if (list.contains(keyProvider))
			{
				return false;
			}
			list.add(keyProvider);
		}
		// Fired outside the synchronized block, so listener code never runs while holding the
		// form's lock.
		fireFormularChanged();
		return true;
	}

	public void removeKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage)
	{
		synchronized (this)
		{
			keyProviders.computeIfAbsent(keyUsage, k -> new ArrayList<>()).remove(keyProvider);
		}
		// Fired even when the provider was not in the list.
		fireFormularChanged();
	}

	public void setSelectedAlias(KeyProvider keyProvider, String alias, KeyUsage keyUsage)
	{
		keyProvider.setSelectedAlias(alias);
		addKeyProvider(keyProvider, keyUsage);
		// Listeners are notified here even when addKeyProvider returned false for a provider
		// already chosen, so a new alias on a known provider still reaches them.
		fireFormularChanged();
	}
}
