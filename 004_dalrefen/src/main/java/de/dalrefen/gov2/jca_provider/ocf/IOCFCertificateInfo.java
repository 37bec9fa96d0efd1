/*
 * Contract for the data kept about one certificate on a card. It covers the X.509 certificate, its
 * attribute certificates both parsed and as raw bytes, the alias it is listed under and its usage
 * classes. It also holds the directory, file, key ID and PIN ID that locate it on the card.
 * Implementations link it to the card, key, PIN and certificate-file model objects and to a
 * certificate bag, and a name can be set once through initName.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

/**
 * A certificate on a card with the key, PIN and files it belongs to.
 */
public interface IOCFCertificateInfo
{
	void setX509Certificate(X509Certificate certificate);

	X509Certificate getX509Certificate();

	void setUsages(boolean[] keyUsageFlags);

	void setAttributeCertificates(Certificate[] attributeCertificates);

	Certificate[] getAttributeCertificates();

	void setAttributeCertificatesByteArrays(byte[][] attributeCertificatesByteArrays);

	byte[][] getAttributeCertificatesByteArrays();

	FileEntry[] getAttributeCertificateFileEntries();

	void setAlias(String alias);

	String getAlias();

	FileReference getDirectory();

	FileReference getFile();

	KeyID getKeyID();

	byte getPinID();

	OCFCertificateInfo.ChainEntry getChainEntry();

	OCFCertificateInfo.Usage getUsage();

	OCFCertificateInfo.QualifiedUsage getQualifiedUsage();

	@Deprecated
	int getCardUsage();

	@Deprecated
	OCFPrivateKey getPrivateKey();

	void setCertificateBag(OCFCertificateBag certificateBag);

	OCFCertificateBag getCertificateBag();

	void init();

	CardPin getPin();

	CardKey getKey();

	CardFile getCerFile();

	Card getCard();

	String getName();

	void initName(String name);
}
