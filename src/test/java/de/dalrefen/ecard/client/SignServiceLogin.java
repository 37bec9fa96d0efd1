package de.dalrefen.ecard.client;

import de.drariren.csc.standin.KeycloakStandIn;
import de.drariren.csc.standin.SignServiceStandIn;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.transport.TestPki;

/**
 * Test fixture: the sign service stand-in holding the RSA key "k1" of alice behind a Keycloak stand-in,
 * the signer's settings pointed at both and its auth service given alice's login. Closing stops both
 * and clears the settings.
 */
public final class SignServiceLogin implements AutoCloseable
{
	public final TestPki pki = new TestPki("RSA", "Alice remote");

	private final KeycloakStandIn keycloak = new KeycloakStandIn("signer", "signer-client");

	private final SignServiceStandIn signService;

	public SignServiceLogin() throws Exception
	{
		keycloak.addUser("alice", "pw");
		signService = new SignServiceStandIn(keycloak.getPublicKey());
		signService.addKey("k1", "RSA key", pki.keyPair.getPrivate(), pki.certificate);
		System.setProperty(SignerValidationProcessor.AUTH_SERVICE_URL, keycloak.start());
		System.setProperty(SignerValidationProcessor.AUTH_SERVICE_REALM, "signer");
		System.setProperty(SignerValidationProcessor.AUTH_SERVICE_CLIENT, "signer-client");
		System.setProperty(SignerValidationProcessor.SIGN_SERVICE_URL, signService.start());
		AuthService auth = SignerValidationProcessor.getInstance().getAuthService();
		auth.setUsername("alice");
		auth.setPassword("pw");
	}

	@Override
	public void close() throws Exception
	{
		keycloak.close();
		signService.close();
		System.clearProperty(SignerValidationProcessor.AUTH_SERVICE_URL);
		System.clearProperty(SignerValidationProcessor.SIGN_SERVICE_URL);
	}
}
