/*
 * Starts a token server and a sign service before each test and points the signer's configuration
 * at them through system properties of SignerValidationProcessor. The sign service is built with
 * the token server's public key, so the token server must exist first. The test puts the user's
 * name and password on the processor's AuthService and lets a SignServiceKey select the
 * "signer_signservice" reader for a key step of a process named "sign". It then checks that the
 * one remote key is offered, that it is named by its certificate serial number and that the step
 * takes it. Because Config was initialised without a licence, the step stays incomplete.
 */
package de.dalrefen.ecard.client.model.keyprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csc.standin.KeycloakStandIn;
import de.drariren.csc.standin.SignServiceStandIn;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.transport.TestPki;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sign-service key provider of the sign process: Keycloak log-in through the signer's HTTP
 * client, the remote keys listed and offered to the key step, which without a licence does not
 * take them.
 */
class SignServiceKeyTest
{
	KeycloakStandIn keycloak;

	SignServiceStandIn signService;

	@BeforeEach
	void start() throws Exception
	{
		keycloak = new KeycloakStandIn("signer", "signer-client");
		keycloak.addUser("alice", "pw");
		signService = new SignServiceStandIn(keycloak.getPublicKey());
		// start returns the address the token server listens on, which becomes the auth-service
		// URL, and realm and client repeat the values given to the server's constructor.
		System.setProperty(SignerValidationProcessor.AUTH_SERVICE_URL, keycloak.start());
		System.setProperty(SignerValidationProcessor.AUTH_SERVICE_REALM, "signer");
		System.setProperty(SignerValidationProcessor.AUTH_SERVICE_CLIENT, "signer-client");
		System.setProperty(SignerValidationProcessor.SIGN_SERVICE_URL, signService.start());
	}

	@AfterEach
	void stop()
	{
		keycloak.close();
		signService.close();
		System.clearProperty(SignerValidationProcessor.AUTH_SERVICE_URL);
		System.clearProperty(SignerValidationProcessor.SIGN_SERVICE_URL);
	}

	@Test
	void remoteKeysAreListedButTheStepStaysIncompleteWithoutLicence() throws Exception
	{
		TestPki pki = new TestPki("RSA", "Alice RSA");
		signService.addKey("k1", "RSA key", pki.keyPair.getPrivate(), pki.certificate);
		// The licence property is removed before Config.init, so the configuration holds no
		// licence, which is why the step is not complete at the end.
		System.clearProperty(Config.LICENCE_PROPERTY);
		Config.init(null, false);
		// The processor's single instance holds the AuthService, which here gets the name and
		// password added to the token server.
		AuthService auth = SignerValidationProcessor.getInstance().getAuthService();
		auth.setUsername("alice");
		auth.setPassword("pw");

		// The empty braces create an anonymous subclass of KeyProviderStep that overrides nothing.
		KeyProviderStep step = new KeyProviderStep(StepName.selectkeys, KeyUsage.SIGNATURE)
		{
		};
		// The parent is a lambda that returns a process named "sign", so the step belongs to the
		// sign process.
		ProcessName sign = () -> "sign";
		step.setParent(() -> sign);
		step.setDefaults(new XMLProperties());
		step.setProcessFormular(new SelectKeysFormular(StepName.selectkeys));
		List<AbstractKeyProvider> offered = new ArrayList<>();
		// The provider hands itself over through offered::add, so the list records every offer it
		// makes.
		SignServiceKey key = new SignServiceKey(offered::add, step, KeyUsage.SIGNATURE);

		// After the reader is selected, the provider has been offered exactly once, and its only
		// alias is the decimal serial number of the certificate added to the sign service.
		key.ifdSelected("signer_signservice");

		assertEquals(List.of(key), offered);
		assertEquals(List.of(pki.certificate.getSerialNumber().toString()), key.getAllAliases());
		assertEquals(pki.certificate, key.getCertificate(key.getSelectedAlias()));
		// For the RSA key the provider names the XML signature URI for SHA-256 RSA with MGF1
		// padding.
		assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", key.getSignatureAlgorithm());
		assertEquals(List.of(key), step.getKeyProviderToUse());
		assertFalse(step.isStateComplete(), "no licence: the sign-service key provider is off");
	}
}
