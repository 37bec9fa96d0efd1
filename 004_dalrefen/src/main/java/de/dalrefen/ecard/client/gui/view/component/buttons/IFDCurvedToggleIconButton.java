/*
 * Swing toggle button that carries, besides its label, the message key it was built from, the key
 * provider entry it stands for and the device name, so that selection handlers can read back which
 * provider was chosen.
 */
package de.dalrefen.ecard.client.gui.view.component.buttons;

import de.dalrefen.ecard.client.model.keyprovider.KeyProviderEntry;

import javax.swing.JToggleButton;

/**
 * Toggle button choosing one key device (IFD) of a key provider.
 */
public class IFDCurvedToggleIconButton extends JToggleButton
{
	private static final long serialVersionUID = 1L;

	private final String buttonKey;

	/**
	 * Transient, so it is left out when the button is serialized and is null after
	 * deserialization.
	 */
	private final transient KeyProviderEntry entry;

	private final String ifdName;

	public IFDCurvedToggleIconButton(String buttonKey, String text, KeyProviderEntry entry, String ifdName)
	{
		super(text);
		this.buttonKey = buttonKey;
		this.entry = entry;
		this.ifdName = ifdName;
	}

	public String getButtonKey()
	{
		return buttonKey;
	}

	public KeyProviderEntry getEntry()
	{
		return entry;
	}

	public String getIfdName()
	{
		return ifdName;
	}
}
