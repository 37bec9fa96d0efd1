/*
 * Obtains HSM services from the registry's factory and takes each through a full key lifecycle:
 * generate a key pair under an alias, check that the alias is listed, sign fixed data through the
 * service, verify that signature locally against the returned public key, then delete the key and
 * confirm it is gone. The eID HSM needs init with host, slot name and two credential pairs before
 * any key operation, while the simulated HSM is used straight from the factory. BouncyCastle is
 * registered once before all tests because both verifiers are requested from it by provider name.
 */
package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.hsm.HSMServiceFactory;

/**
 * The HSM services generate, list, sign with and delete keys (eID HSM over the vendor API
 * stand-in, and the simulated HSM).
 */
class HSMServiceTest
{
	/**
	 * The HSM signs these ASCII bytes and the local verifier gets the same bytes unchanged, so
	 * both sides hash identical input.
	 */
	private static final byte[] DATA = "terminal authentication".getBytes(StandardCharsets.US_ASCII);

	@BeforeAll
	static void addBouncyCastle()
	{
		// Adds BouncyCastle only when no provider named BC is present, so a provider already added
		// in the same VM is not added twice.
		if (Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	@Test
	void eidHsmGeneratesSignsAndDeletesEcKey() throws Exception
	{
		final HSMService hsm = ServiceRegistry.Util.getServiceRegistry().getService(HSMServiceFactory.class)
				.getHSMService(HSMService.UTIMACO_EID_HSM);
		hsm.init(new HSMConfiguration("localhost", "TEST", new HSMCredentials("keymanager", "secret"),
				new HSMCredentials("user", "secret")));

		// The returned pair supplies the public key for local verification below, while the
		// private key stays addressed by the alias.
		final KeyPair keyPair = hsm.generateKeyPair("EC", ECNamedCurveTable.getParameterSpec("brainpoolP256r1"), "ta-key", false);
		assertTrue(hsm.getAliases().contains("ta-key"));

		final byte[] signature = hsm.sign("ta-key", OIDConstants.OID_TA_ECDSA_SHA_256, DATA);
		// Verification succeeds only if the HSM returns the plain concatenated r and s form that
		// SHA256withPLAIN-ECDSA expects, not a DER-encoded signature.
		final Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		verifier.initVerify(keyPair.getPublic());
		verifier.update(DATA);
		assertTrue(verifier.verify(signature));

		hsm.deleteKey("ta-key");
		assertFalse(hsm.containsKey("ta-key"));
	}

	@Test
	void simulatedHsmGeneratesSignsAndDeletesRsaKey() throws Exception
	{
		final HSMService hsm = ServiceRegistry.Util.getServiceRegistry().getService(HSMServiceFactory.class)
				.getHSMService(HSMService.NO_HSM);

		final KeyPair keyPair = hsm.generateKeyPair("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), "rsa-key", false);
		assertTrue(hsm.getAliases().contains("rsa-key"));
		// Generating again under an alias that already exists must throw HSMException instead of
		// replacing the key.
		assertThrows(HSMException.class, () -> hsm.generateKeyPair("RSA",
				new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), "rsa-key", false));

		// The RSA v1.5 SHA-256 OID must give a signature that standard SHA256withRSA verification
		// accepts.
		final byte[] signature = hsm.sign("rsa-key", OIDConstants.OID_TA_RSA_v1_5_SHA_256, DATA);
		final Signature verifier = Signature.getInstance("SHA256withRSA", "BC");
		verifier.initVerify(keyPair.getPublic());
		verifier.update(DATA);
		assertTrue(verifier.verify(signature));

		hsm.deleteKey("rsa-key");
		assertFalse(hsm.getAliases().contains("rsa-key"));
		// Once the alias is deleted, signing with it must raise HSMException.
		assertThrows(HSMException.class, () -> hsm.sign("rsa-key", OIDConstants.OID_TA_RSA_v1_5_SHA_256, DATA));
	}
}
