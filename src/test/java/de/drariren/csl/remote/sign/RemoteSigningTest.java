/*
 * Runs remote signing end to end against a local Keycloak server and sign service that are started
 * for each test and published through system properties, which SignerValidationProcessor reads.
 * start registers one user and two keys, RSA and EC, each with its certificate, and stop closes
 * both servers. login writes credentials into the processor's shared AuthService and builds a
 * KeycloakAuthClient from it. One test signs a SHA-256 digest with each listed key and verifies
 * the value locally against the key's certificate. The other forces each failure in turn and
 * checks which RemoteSigningFailure kind is reported.
 */
package de.drariren.csl.remote.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csc.standin.KeycloakStandIn;
import de.drariren.csc.standin.SignServiceStandIn;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.remote.sign.exception.RemoteSigningException;
import de.drariren.csl.remote.sign.exception.RemoteSigningException.RemoteSigningFailure;
import de.drariren.csl.remote.sign.util.AlgorithmUtil;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.transport.TestPki;
import de.drariren.csl.uom.jce.remote.RemoteSignaturePrivateKey;
import de.drariren.csl.uom.res.KeyFunction;
import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.res.impl.PrivateKeyResourceReferenceImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.jose.jws.JWSInputException;

class RemoteSigningTest
{
  /**
   * Both sides hash this input: the remote key receives only its SHA-256 digest, while local
   * verification feeds the raw bytes to a Signature that hashes them again.
   */
  private static final byte[] DATA = "data to be signed".getBytes(StandardCharsets.UTF_8);

  private KeycloakStandIn keycloak;

  private SignServiceStandIn signService;

  private TestPki rsa;

  private TestPki ec;

  @BeforeEach
  void start() throws Exception
  {
    // The realm and client id must equal the values published below as AUTH_SERVICE_REALM and
    // AUTH_SERVICE_CLIENT, so that token requests made through the processor reach this realm and
    // client.
    keycloak = new KeycloakStandIn("signer", "signer-client");
    keycloak.addUser("alice", "pw");
    rsa = new TestPki("RSA", "Alice RSA");
    ec = new TestPki("EC", "Alice EC");
    signService = new SignServiceStandIn(keycloak.getPublicKey());
    // The first test expects the RSA key at index 0 and the EC key at index 1, which is the order
    // of registration here.
    signService.addKey("k1", "RSA key", rsa.keyPair.getPrivate(), rsa.certificate);
    signService.addKey("k2", "EC key", ec.keyPair.getPrivate(), ec.certificate);
    // Each start() returns the base URL its server listens on; the tests read these settings back
    // through the processor's getAuthService and getSignService.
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

  /**
   * The AuthService comes from the singleton, so each call replaces whatever user and password an
   * earlier login left there.
   */
  private KeycloakAuthClient login(String user, String password)
  {
    AuthService auth = SignerValidationProcessor.getInstance().getAuthService();
    auth.setUsername(user);
    auth.setPassword(password);
    return new KeycloakAuthClient(auth.getKeycloakDeployment(), auth.getUsername(), auth.getPassword());
  }

  @Test
  void remoteKeysSignHashesThatVerifyWithTheirCertificates() throws Exception
  {
    SignerValidationProcessor svp = SignerValidationProcessor.getInstance();
    // This client is built with an auth client, while the error test also uses the form that takes
    // a plain token string.
    ClientRemoteSignature remote = new ClientRemoteSignature(svp.getHttpClient(), svp.getSignService().getUrl(),
        login("alice", "pw"));
    List<PrivateKeyResource> keys = remote.getPrivateKeyResources();
    assertEquals(2, keys.size());
    assertEquals("RSA key", keys.get(0).getName());
    assertEquals(rsa.certificate, keys.get(0).getCertificate().certificate());

    // RSA: the recommended algorithm is RSASSA-PSS
    String sigAlg = AlgorithmUtil.getRecommendSignatureAlgorithm(keys.get(0).supportedAlgorithms().get(KeyFunction.SIGN));
    assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", sigAlg);
    // The digest algorithm is derived from the chosen signature algorithm; for the PSS choice it
    // is SHA-256, which matches the MessageDigest used on the next call.
    String digestAlg = AlgorithmUtil.getRecommendDigestAlgorithm(sigAlg);
    assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", digestAlg);
    byte[] value = ((RemoteSignaturePrivateKey) keys.get(0).getPrivateKey()).sign(sigAlg, digestAlg,
        MessageDigest.getInstance("SHA-256").digest(DATA), null);
    Signature pss = Signature.getInstance("RSASSA-PSS");
    // A salt length of 32 equals the SHA-256 output size, and trailer field 1 is the standard
    // value; if these differ from what the service used, verify returns false.
    pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    pss.initVerify(rsa.certificate);
    pss.update(DATA);
    assertTrue(pss.verify(value));

    // EC key
    PrivateKeyResource ecKey = keys.get(1);
    // For the EC key the recommended choice is ECDSA with SHA-256, so the same SHA-256 digest can
    // be sent.
    sigAlg = AlgorithmUtil.getRecommendSignatureAlgorithm(ecKey.supportedAlgorithms().get(KeyFunction.SIGN));
    assertEquals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", sigAlg);
    value = ((RemoteSignaturePrivateKey) ecKey.getPrivateKey()).sign(sigAlg,
        AlgorithmUtil.getRecommendDigestAlgorithm(sigAlg), MessageDigest.getInstance("SHA-256").digest(DATA), null);
    // The JCA SHA256withECDSA verifier expects a DER-encoded signature, so the service's value
    // must come in that form for verify to pass.
    Signature ecdsa = Signature.getInstance("SHA256withECDSA");
    ecdsa.initVerify(ec.certificate);
    ecdsa.update(DATA);
    assertTrue(ecdsa.verify(value));
  }

  @Test
  void failuresAreReportedByKind() throws Exception
  {
    SignerValidationProcessor svp = SignerValidationProcessor.getInstance();
    String url = svp.getSignService().getUrl();

    // wrong password: Keycloak refuses
    JWSInputException login = assertThrows(JWSInputException.class, () -> login("alice", "wrong").getAccessToken());
    assertTrue(login.getMessage().contains("401"), login.getMessage());

    // unknown key
    String token = login("alice", "pw").getAccessToken();
    // The reference holds only an id the service does not know, and the key is built straight from
    // it without listing keys first.
    PrivateKeyResourceReferenceImpl ref = new PrivateKeyResourceReferenceImpl();
    ref.setId("unknown");
    ClientRemoteSignaturePrivateKey key = new ClientRemoteSignaturePrivateKey(ref,
        new ClientRemoteSignature(svp.getHttpClient(), url, token).signServiceClient);
    // A 32-byte zero array has the length of a SHA-256 digest; the failure kind is expected to
    // reflect the service's 404 for the unknown id.
    RemoteSigningException e = assertThrows(RemoteSigningException.class, () -> key.sign(
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2001/04/xmlenc#sha256", new byte[32], null));
    assertEquals(RemoteSigningFailure.SIGNSERVICE_RESOURCES_NOT_FOUND_404, e.getFailure());

    // no token
    e = assertThrows(RemoteSigningException.class,
        () -> new ClientRemoteSignature(svp.getHttpClient(), url, "not-a-token").getPrivateKeyResource());
    // A string that is not a token is rejected by the service and reported as the 401 kind.
    assertEquals(RemoteSigningFailure.SIGNSERVICE_UNAUTHORIZED_401, e.getFailure());

    // nothing listens there
    int port;
    // Binding port 0 lets the system pick a free loopback port; the socket closes at the end of
    // the block, so nothing listens there when the client connects.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      port = free.getLocalPort();
    }
    // The connection itself fails, so the error is reported as not reachable rather than as an
    // HTTP status.
    e = assertThrows(RemoteSigningException.class, () -> new ClientRemoteSignature(svp.getHttpClient(),
        "http://127.0.0.1:" + port + "/signservice", token).getPrivateKeyResources());
    assertEquals(RemoteSigningFailure.SIGNSERVICE_NOT_REACHABLE, e.getFailure());

    // the sign-in server is gone
    keycloak.close();
    e = assertThrows(RemoteSigningException.class,
        () -> new ClientRemoteSignature(svp.getHttpClient(), url, login("alice", "pw")).getPrivateKeyResources());
    assertEquals(RemoteSigningFailure.AUTHSERVER_NOT_REACHABLE, e.getFailure());
  }
}
