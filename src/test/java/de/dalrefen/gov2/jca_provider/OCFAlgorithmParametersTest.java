/*
 * Registers Bouncy Castle and the OCF provider, then checks that the OCFSIGN, OCFDECRYPTRSA and
 * OCFDECRYPTEC AlgorithmParameters of "OCF" each accept their card-execution spec. check
 * initialises a new parameters object with a spec and reads it back. The info-holder spec must
 * list the spec class, the same spec object must come back, the encoding must equal the spec's
 * AlgorithmIdentifier, and a second init must fail. A fresh OCFSIGN object refuses a
 * CardUserSignAuthenticateParameterSpec.
 */
package de.dalrefen.gov2.jca_provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameters;
import java.security.Security;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptECParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.CardUserSignAuthenticateParameterSpec;

/**
 * AlgorithmParameters OCFSIGN / OCFDECRYPTRSA / OCFDECRYPTEC of the provider "OCF" carry the
 * card-execution parameter specs.
 */
class OCFAlgorithmParametersTest {

	@BeforeAll
	static void providers() {
		Security.addProvider(new BouncyCastleProvider());
		// The OCF provider is added only when none of that name is registered yet, and the
		// registration stays in the JVM for other classes.
		if (Security.getProvider("OCF") == null) {
			Security.addProvider(new OCFProvider());
		}
	}

	private static void check(String name, Class<? extends CardExecutionParameterSpec> cls, CardExecutionParameterSpec spec) throws Exception {
		AlgorithmParameters p = AlgorithmParameters.getInstance(name, "OCF");
		p.init(spec);
		assertTrue(p.getParameterSpec(OCFInfoHolderParameterSpec.class).getSupportedAlgorithmParameterSpecClasses().contains(cls));
		// assertSame requires the very spec object passed to init, not an equal one.
		assertSame(spec, p.getParameterSpec(cls));
		// For OCFSIGN the expected bytes are the DER encoding of sha256WithRSAEncryption with NULL
		// parameters.
		assertArrayEquals(spec.getAlgorithmIdentifier().getEncoded(), p.getEncoded());
		// the parameters are set once
		assertThrows(InvalidParameterSpecException.class, () -> p.init(spec));
	}

	@Test
	void parametersCarryTheCardExecutionSpecs() throws Exception {
		check("OCFSIGN", CardExecutionSignAuthenticateParameterSpec.class, new CardExecutionSignAuthenticateParameterSpec("SHA256withRSA",
				new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), null, null, null));
		check("OCFDECRYPTRSA", CardExecutionDecryptRSAParameterSpec.class, new CardExecutionDecryptRSAParameterSpec("RSA/ECB/PKCS1Padding",
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), null, null));
		check("OCFDECRYPTEC", CardExecutionDecryptECParameterSpec.class, new CardExecutionDecryptECParameterSpec("ECDH",
				new AlgorithmIdentifier(X9ObjectIdentifiers.dhSinglePass_stdDH_sha1kdf_scheme), null, null, null));
		AlgorithmParameters p = AlgorithmParameters.getInstance("OCFSIGN", "OCF");
		// The object is fresh, so this refusal comes from the spec type and not from the set-once
		// rule checked in check.
		assertThrows(InvalidParameterSpecException.class, () -> p.init(new CardUserSignAuthenticateParameterSpec()));
	}
}
