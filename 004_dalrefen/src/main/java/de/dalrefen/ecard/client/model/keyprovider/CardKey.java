package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.gui.view.component.buttons.IFDCurvedToggleIconButton;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keys of the smart cards, read through the key store "OCF" of the card provider
 * ({@link Config#getCardKeyStore()}); the aliases are those of the key entries whose certificate fits the key usage.
 */
public class CardKey extends AbstractKeyProvider
{
	private KeyStore keyStore;

	private String selectedAlias;

	public CardKey(KeyProviderStep step, KeyUsage keyUsage)
	{
		super(null, step, KeyProviderSource.CARD, keyUsage);
	}

	@Override
	public void setFileToLoad(File file)
	{
		throw new IllegalArgumentException("try to load file for card keys");
	}

	@Override
	public List<IFDCurvedToggleIconButton> getIFDCurvedToggleIconButton()
	{
		String buttonKey = getButtonKeyForKeyProviders(keyProviderType);
		IFDCurvedToggleIconButton button = new IFDCurvedToggleIconButton(buttonKey, getButtonText(buttonKey, getIFDName()),
			new KeyProviderEntry(keyProviderType, keyUsage), getIFDName());
		button.addActionListener(Document.getInstance().getActionFactory().createIFDSelectionAction(this, getIFDName()));
		return Collections.singletonList(button);
	}

	@Override
	public String getIFDName()
	{
		return "card" + keyUsage;
	}

	@Override
	public void ifdSelected(String ifdTag) throws SignerException
	{
		try
		{
			keyStore = Config.getCardKeyStore();
		}
		catch (GeneralSecurityException | java.io.IOException e)
		{
			throw new SignerException(ErrorCode.PROCESS_FAILED, "card key store", e);
		}
		if (selectedAlias == null)
		{
			selectedAlias = getDefaultAlias();
		}
		addKeyProviderToStep(this);
	}

	/**
	 * @return the card's private key of the selected alias; the PIN goes to the card
	 */
	public PrivateKey getPrivateKey(char[] pin) throws SignerException
	{
		try
		{
			Key key = keyStore == null || selectedAlias == null ? null : keyStore.getKey(selectedAlias, pin);
			if (!(key instanceof PrivateKey))
			{
				throw new SignerException(ErrorCode.PROCESS_FAILED, "no card key " + selectedAlias, null);
			}
			return (PrivateKey) key;
		}
		catch (GeneralSecurityException e)
		{
			throw new SignerException(ErrorCode.PROCESS_FAILED, "card key " + selectedAlias, e);
		}
	}

	/**
	 * @return the serial number (ICCSN, hex) of the card holding the selected key, "" if there is none
	 */
	public String getSerialnumberForselectedAlias()
	{
		try
		{
			Key key = keyStore == null || selectedAlias == null ? null : keyStore.getKey(selectedAlias, null);
			return key instanceof OCFPrivateKey ? ((OCFPrivateKey) key).getCardService().getCardObject().getICCSNAsHexString() : "";
		}
		catch (GeneralSecurityException e)
		{
			LOG.error("", e);
			return "";
		}
	}

	/**
	 * @return the selected alias, "" while there is none (the step stores it as it is)
	 */
	@Override
	public String getSelectedAlias()
	{
		return selectedAlias == null ? "" : selectedAlias;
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
		if (keyStore != null)
		{
			try
			{
				for (String alias : Collections.list(keyStore.aliases()))
				{
					if (keyStore.isKeyEntry(alias) && fitsKeyUsage((X509Certificate) keyStore.getCertificate(alias)))
					{
						result.add(alias);
					}
				}
			}
			catch (GeneralSecurityException e)
			{
				LOG.error("", e);
			}
		}
		return result;
	}

	/**
	 * @return whether the certificate's key usage (if it names one) allows this provider's use
	 */
	private boolean fitsKeyUsage(X509Certificate certificate)
	{
		boolean[] bits = certificate == null ? null : certificate.getKeyUsage();
		if (bits == null)
		{
			return certificate != null;
		}
		// digitalSignature, nonRepudiation / keyEncipherment, dataEncipherment, keyAgreement
		return keyUsage == KeyUsage.SIGNATURE ? bits[0] || bits[1] : bits[2] || bits[3] || bits[4];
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
}
