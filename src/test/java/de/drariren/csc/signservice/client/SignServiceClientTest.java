/*
 * Runs the sign service clients against a token issuer and a sign service started fresh for each
 * test, with one RSA and one EC test key registered as k1 and k2. start() builds both servers, the
 * two PKIs, an authentication client for the registered user and an HTTP client, and stop() closes
 * them after each test. The helpers build raw detached requests with RSA-SHA256 over a SHA-256
 * hash computed here, and verify returned values with the JDK against the signer certificates. The
 * last test checks URIBuilder on its own.
 */
package de.drariren.csc.signservice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csc.config.xml.sign.SignOptionsType;
import de.drariren.csc.config.xml.sign.SignParametersType;
import de.drariren.csc.signservice.model.RawSignBatchRequest;
import de.drariren.csc.signservice.model.RawSignBatchResponse;
import de.drariren.csc.signservice.model.SignRequest;
import de.drariren.csc.signservice.model.SignResponse;
import de.drariren.csc.standin.KeycloakStandIn;
import de.drariren.csc.standin.SignServiceStandIn;
import de.drariren.csc.utils.rest.client.URIBuilder;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.transport.ApacheHttpClient;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.TestPki;
import de.drariren.csl.transport.exception.ResponseException;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.docs.StreamDocument;
import de.drariren.csl.uom.res.PrivateKeyResourceReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignServiceClientTest
{
  /**
   * Algorithm URIs in the XML signature style, as the sign parameters and batch requests take
   * them.
   */
  private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

  private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

  private KeycloakStandIn keycloak;

  private SignServiceStandIn signService;

  private TestPki rsa;

  private TestPki ec;

  private URI base;

  private KeycloakAuthClient auth;

  private HttpClient http;

  @BeforeEach
  void start() throws Exception
  {
    keycloak = new KeycloakStandIn("signer", "signer-client");
    keycloak.addUser("bob", "pw");
    rsa = new TestPki("RSA", "Bob RSA");
    ec = new TestPki("EC", "Bob EC");
    // The sign service gets the issuer's public key, so it can check the tokens the authenticated
    // client presents.
    signService = new SignServiceStandIn(keycloak.getPublicKey());
    signService.addKey("k1", "RSA key", rsa.keyPair.getPrivate(), rsa.certificate);
    signService.addKey("k2", "EC key", ec.keyPair.getPrivate(), ec.certificate);
    // start() returns the service's base URI as a string.
    base = URI.create(signService.start());
    // Logs in with the user and password registered above, against the deployment built for the
    // signer / signer-client pair.
    auth = new KeycloakAuthClient(new AuthService(keycloak.start(), "signer", "signer-client").getKeycloakDeployment(),
        "bob", "pw");
    http = ApacheHttpClient.builder().build();
  }

  @AfterEach
  void stop() throws Exception
  {
    http.close();
    keycloak.close();
    signService.close();
  }

  /**
   * Only the digest is sent, so verification below can feed the plain text to the JDK and still
   * match a signature made over this hash.
   */
  private static byte[] sha256(String s) throws Exception
  {
    return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The JDK hashes the data itself, so a match shows the service signed exactly the SHA-256 digest
   * of the same text.
   */
  private static boolean verifies(String alg, X509Certificate cert, String data, byte[] value) throws Exception
  {
    Signature sig = Signature.getInstance(alg);
    sig.initVerify(cert);
    sig.update(data.getBytes(StandardCharsets.UTF_8));
    return sig.verify(value);
  }

  /**
   * One hash, DETACHED, RAW output, RSA-SHA256 over SHA-256, with no key named; the tests verify
   * the result with the RSA certificate.
   */
  private static SignRequest rawRequest(byte[] hash)
  {
    SignRequest request = new SignRequest();
    request.getDataToBeSigned().add(hash);
    SignParametersType params = new SignParametersType();
    params.setSignatureType("DETACHED");
    params.setOutputFormat("RAW");
    params.setSignatureAlgorithmURI(RSA_SHA256);
    params.setDigestAlgorithmURI(SHA256);
    SignOptionsType options = new SignOptionsType();
    options.setSignParameters(params);
    request.setSignOptions(options);
    return request;
  }

  @Test
  void authenticatedClientUsesEveryEndpoint() throws Exception
  {
    AuthenticatedSignServiceClient client = new AuthenticatedSignServiceClient(base, http, auth);

    // Index 1 is expected to be k2, the second key registered, with EC as its algorithm.
    PrivateKeyResourceReference ref = (PrivateKeyResourceReference) client.getResourceRefs().getResourceReferences().get(1);
    assertEquals("k2", ref.getId());
    assertEquals("EC", ref.getAlgorithm());

    SignResponse response = client.handleComplex(rawRequest(sha256("complex")));
    assertTrue(verifies("SHA256withRSA", rsa.certificate, "complex", response.getSignedData()));

    // The profile call signs the document content with the EC key k2, and the returned document
    // holds the raw signature value.
    Document signature = client.handleProfile(new StreamDocument("1", "doc",
        new ByteArrayInputStream("profile".getBytes(StandardCharsets.UTF_8)), "text/plain"), "k2");
    try (InputStream is = signature.getInputStream())
    {
      assertTrue(verifies("SHA256withECDSA", ec.certificate, "profile", is.readAllBytes()));
    }

    RawSignBatchRequest batch = new RawSignBatchRequest();
    batch.setSignatureAlgorithmURI(RSA_SHA256);
    batch.setDigestAlgorithmURI(SHA256);
    // Two entries keyed a and b; each signature must come back under the same key.
    batch.getToBeSignedMap().put("a", sha256("first"));
    batch.getToBeSignedMap().put("b", sha256("second"));
    RawSignBatchResponse signed = client.handleRawSignBatch(batch, "k1");
    assertTrue(verifies("SHA256withRSA", rsa.certificate, "first", signed.getSignatureValueMap().get("a")));
    assertTrue(verifies("SHA256withRSA", rsa.certificate, "second", signed.getSignatureValueMap().get("b")));
  }

  @Test
  void rawSignBatchSignsInFirst() throws Exception
  {
    RawSignBatchRequest batch = new RawSignBatchRequest();
    batch.setSignatureAlgorithmURI(RSA_SHA256);
    batch.setDigestAlgorithmURI(SHA256);
    // A batch with a single entry, signed with the RSA key k1.
    batch.getToBeSignedMap().put("a", sha256("alone"));
    RawSignBatchResponse signed = new AuthenticatedSignServiceClient(base, http, auth).handleRawSignBatch(batch, "k1");
    assertTrue(verifies("SHA256withRSA", rsa.certificate, "alone", signed.getSignatureValueMap().get("a")));
  }

  @Test
  void expiredTokenIsRenewedAndRefusalsAreReported() throws Exception
  {
    // Tokens last 2 seconds, so after the 3100 ms sleep the token fetched for getResourceRefs has
    // expired when handleComplex runs.
    keycloak.setTokenLifetime(2);
    AuthenticatedSignServiceClient client = new AuthenticatedSignServiceClient(base, http, auth);
    client.getResourceRefs();
    Thread.sleep(3100);
    // the key addressed as the remote signature does it, with a token renewed on the way
    SignResponse response = client.handleComplex(rawRequest(sha256("late")), "keyid/k1");
    assertTrue(verifies("SHA256withRSA", rsa.certificate, "late", response.getSignedData()));

    // A plain client sends no token, so the service answers 401 and the status appears in the
    // exception message.
    ResponseException e = assertThrows(ResponseException.class,
        () -> new SignServiceClient(base, ApacheHttpClient.builder().build()).getResourceRefs());
    assertTrue(e.getMessage().contains("status: 401"), e.getMessage());
    // An empty batch for the unregistered key k9 must come back as 404.
    e = assertThrows(ResponseException.class, () -> client.handleRawSignBatch(new RawSignBatchRequest(), "k9"));
    assertTrue(e.getMessage().contains("status: 404"), e.getMessage());
  }

  @Test
  void encodedSeparatorsInTheQueryStay()
  {
    // %26 and %3D must stay encoded, because decoding them would turn one query value into extra
    // parameters.
    URI withQuery = URI.create("http://localhost/api?name=a%26b%3Dc");
    assertEquals("http://localhost/api/complex?name=a%26b%3Dc",
        new URIBuilder(withQuery).path("complex").build().toString());
    // query appends its pair after the existing query with an ampersand.
    assertEquals("http://localhost/api?name=a%26b%3Dc&k=v", new URIBuilder(withQuery).query("k=v").build().toString());
  }
}
