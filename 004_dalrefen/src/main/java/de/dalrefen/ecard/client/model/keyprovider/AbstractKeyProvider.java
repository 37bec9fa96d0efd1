package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.gui.view.component.buttons.IFDCurvedToggleIconButton;
import de.dalrefen.ecard.client.model.KeyUsage;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the key providers: the step they serve, their source and key usage, their buttons.
 */
public abstract class AbstractKeyProvider implements KeyProvider
{
	protected static final Logger LOG = LogManager.getLogger(AbstractKeyProvider.class);

	protected final KeyProviderStep step;

	protected final KeyProviderSource keyProviderType;

	protected final KeyUsage keyUsage;

	protected AbstractKeyProvider(File fileToLoad, KeyProviderStep step, KeyProviderSource keyProviderType, KeyUsage keyUsage)
	{
		this.step = step;
		this.keyProviderType = keyProviderType;
		this.keyUsage = keyUsage;
		if (fileToLoad != null)
		{
			setFileToLoad(fileToLoad);
		}
	}

	public abstract void setFileToLoad(File file);

	/**
	 * @return the buttons choosing this provider's key devices
	 */
	public abstract List<IFDCurvedToggleIconButton> getIFDCurvedToggleIconButton();

	protected String getButtonKeyForKeyProviders(KeyProviderSource source)
	{
		return "keyprovider." + source.name().toLowerCase() + ".button";
	}

	protected String getButtonText(String buttonKey, String ifdName)
	{
		String text = Messages.getString(buttonKey);
		return text.equals(buttonKey) ? ifdName : text;
	}

	/**
	 * Makes the provider one the step uses.
	 */
	protected void addKeyProviderToStep(AbstractKeyProvider keyProvider)
	{
		step.addKeyProviderToUse(keyProvider);
	}

	/**
	 * @return the first alias, null if there is none
	 */
	protected String getDefaultAlias()
	{
		List<String> aliases = getAllAliases();
		return aliases.isEmpty() ? null : aliases.get(0);
	}

	@Override
	public String getDisplayName(String alias)
	{
		return alias;
	}

	@Override
	public String toString()
	{
		return getIFDName();
	}
}
