/*
 * Key provider for a PKCS#12 key store file. The file is set at construction or by setFileToLoad,
 * which also drops any loaded store and selection. After that, load opens the file with a
 * password, and only then do the alias, certificate and private-key methods see any keys.
 * ifdSelected requires a loaded store, picks the first key alias when none is chosen and registers
 * the provider with its step. The PIN-cache flag is only stored here.
 */
package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.gui.view.component.buttons.IFDCurvedToggleIconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keys of a PKCS#12 key store file.
 */
public class SoftwareKey extends AbstractKeyProvider
{
	private File keyFile;

	private KeyStore keyStore;

	private String selectedAlias;

	private boolean usePinCache;

	public SoftwareKey(File keyFile, KeyProviderStep step, KeyUsage keyUsage)
	{
		super(keyFile, step, KeyProviderSource.SOFTWARE, keyUsage);
	}

	@Override
	public void setFileToLoad(File file)
	{
		// Changing the file invalidates the store and alias of the previous file, so load must run
		// again before ifdSelected.
		keyFile = file;
		keyStore = null;
		selectedAlias = null;
	}

	public File getProviderKeyFile()
	{
		return keyFile;
	}

	public boolean isUsePinCache()
	{
		return usePinCache;
	}

	public void setUsePinCache(boolean usePinCache)
	{
		this.usePinCache = usePinCache;
	}

	/**
	 * Opens the key store file with its password.
	 */
	public void load(char[] password) throws SignerException
	{
		try (InputStream is = new FileInputStream(keyFile))
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(is, password);
			// The field is set only after a successful load, so a wrong password leaves any
			// earlier store in place.
			keyStore = ks;
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new SignerException(ErrorCode.FILE_ERROR, keyFile.getPath(), e);
		}
	}

	/**
	 * @return the private key of the selected alias; the key store must have been loaded
	 */
	public PrivateKey getPrivateKey(char[] password) throws SignerException
	{
		try
		{
			// getKey returns null for an unknown alias, which the check below turns into
			// FILE_ERROR; a wrong password throws and is reported by the catch.
			PrivateKey key = keyStore == null || selectedAlias == null ? null : (PrivateKey) keyStore.getKey(selectedAlias, password);
			if (key == null)
			{
				throw new SignerException(ErrorCode.FILE_ERROR, keyFile.getPath() + ": no key " + selectedAlias, null);
			}
			return key;
		}
		catch (GeneralSecurityException e)
		{
			throw new SignerException(ErrorCode.FILE_ERROR, keyFile.getPath(), e);
		}
	}

	@Override
	public List<IFDCurvedToggleIconButton> getIFDCurvedToggleIconButton()
	{
		// Builds one button, keyed by the source, e.g. "keyprovider.software.button"; its text
		// falls back to the device name when the message lookup returns the key unchanged.
		String buttonKey = getButtonKeyForKeyProviders(keyProviderType);
		IFDCurvedToggleIconButton button = new IFDCurvedToggleIconButton(buttonKey, getButtonText(buttonKey, getIFDName()),
			new KeyProviderEntry(keyProviderType, keyUsage), getIFDName());
		button.addActionListener(Document.getInstance().getActionFactory().createIFDSelectionAction(this, getIFDName()));
		return Collections.singletonList(button);
	}

	@Override
	public String getIFDName()
	{
		// Without a file the name is "software"; otherwise it is the bare file name, e.g.
		// /keys/signer.p12 gives signer.p12.
		return keyFile == null ? "software" : keyFile.getName();
	}

	@Override
	public String getSelectedAlias()
	{
		return selectedAlias;
	}

	@Override
	public void setSelectedAlias(String alias)
	{
		selectedAlias = alias;
	}

	@Override
	public List<String> getAllAliases()
	{
		List<String> result = new ArrayList<>();
		if (keyStore == null)
		{
			return result;
		}
		try
		{
			for (String alias : Collections.list(keyStore.aliases()))
			{
				// Only key entries count, so trusted-certificate entries are skipped; on a key
				// store error the aliases gathered so far are returned.
				if (keyStore.isKeyEntry(alias))
				{
					result.add(alias);
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			LOG.error("", e);
		}
		return result;
	}

	@Override
	public X509Certificate getCertificate()
	{
		return getCertificate(selectedAlias);
	}

	@Override
	public X509Certificate getCertificate(String alias)
	{
		if (keyStore == null || alias == null)
		{
			return null;
		}
		try
		{
			return (X509Certificate) keyStore.getCertificate(alias);
		}
		catch (GeneralSecurityException e)
		{
			LOG.error("", e);
			return null;
		}
	}

	/**
	 * The key store must have been loaded; its first key becomes the selected one.
	 */
	@Override
	public void ifdSelected(String ifdTag) throws SignerException
	{
		if (keyStore == null)
		{
			throw new SignerException(ErrorCode.FILE_ERROR, "key store not loaded: " + ifdTag, null);
		}
		// A selection made earlier, e.g. through setSelectedAlias, is kept; otherwise the first
		// key alias is used, or null for a store without keys.
		if (selectedAlias == null)
		{
			selectedAlias = getDefaultAlias();
		}
		addKeyProviderToStep(this);
	}
}
