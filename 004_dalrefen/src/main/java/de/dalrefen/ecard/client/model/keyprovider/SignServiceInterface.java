package de.dalrefen.ecard.client.model.keyprovider;

import de.drariren.csl.uom.res.PrivateKeyResource;

/**
 * A key provider whose keys sign remotely.
 */
public interface SignServiceInterface
{
	PrivateKeyResource getPrivateKeyResourceImpl();

	String getSignatureAlgorithm();
}
