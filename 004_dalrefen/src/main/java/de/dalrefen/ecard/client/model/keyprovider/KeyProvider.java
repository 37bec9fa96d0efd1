package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.model.error.SignerException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A source of keys (card, key store file, sign service); aliases name its keys.
 */
public interface KeyProvider
{
	String getIFDName();

	String getSelectedAlias();

	void setSelectedAlias(String alias);

	List<String> getAllAliases();

	String getDisplayName(String alias);

	X509Certificate getCertificate();

	X509Certificate getCertificate(String alias);

	/**
	 * Opens the key device (IFD) the user chose.
	 */
	void ifdSelected(String ifdTag) throws SignerException;
}
